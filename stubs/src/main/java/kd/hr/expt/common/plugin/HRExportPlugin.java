// Stand-in for the platform's HRExportPlugin: the hook of an export plugin, called by standin.Exports.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    /** Before the template rows are written: the plugin may change the cells' values. */
    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}

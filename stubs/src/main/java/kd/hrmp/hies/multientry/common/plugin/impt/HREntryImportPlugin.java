// Stand-in for the platform's HREntryImportPlugin: the hooks of an entry-import plugin, called by
// standin.Imports.
package kd.hrmp.hies.multientry.common.plugin.impt;

public interface HREntryImportPlugin {

    /** Before the rows a reference cell names are looked up: the plugin may change the filters. */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    /** After the look-up: the plugin may change the rows found. */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    /** Before the validators run: the plugin may add its own. */
    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    /** After the rows without errors were filled into the entry of the form. */
    default void afterBackFillData(AfterBackFillDataEventArgs args) {
    }
}

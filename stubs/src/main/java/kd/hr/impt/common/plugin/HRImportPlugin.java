// Stand-in for the platform's HRImportPlugin: the hooks of a bill-import plugin, called by standin.Imports.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {

    /** Before the import templates are listed: filters on the templates (field number). */
    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }

    /** After the rows a reference cell names were looked up. */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    /** Before the validators run: the plugin may add its own. */
    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    /** Before the bills without errors are saved. */
    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}

// Stand-in for the platform's FilterColumn: a field of a list's filter panel.
package kd.bos.filter;

import standin.FormView;

public class FilterColumn {

    private final FormView view;
    private final String fieldName;

    public FilterColumn(FormView view, String fieldName) {
        this.view = view;
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        view.record("filter " + fieldName, "default", defaultValue);
    }
}

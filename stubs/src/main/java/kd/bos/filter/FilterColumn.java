// Stand-in for the platform's FilterColumn: a field of a list's filter panel; its default values filter the
// list's rows.
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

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

    public String getFilterFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        view.record("filter " + fieldName, "default", defaultValue);
    }

    public void setDefaultValues(Object... defaultValues) {
        setDefaultValues(Arrays.asList(defaultValues));
    }

    public void setDefaultValues(List<?> defaultValues) {
        view.record("filter " + fieldName, "default", defaultValues);
    }
}

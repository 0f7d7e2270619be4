// Stand-in for the platform's FilterGrid: a grid where the user builds a filter condition over the fields of
// an entity. The runner's "set" step on the grid's key gives it the user's condition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterCondition;
import standin.FormView;
import standin.Meta;

public class FilterGrid extends Control {

    private List<Map<String, Object>> filterColumns;

    public FilterGrid(FormView view, String key) {
        super(view, key);
    }

    public void setEntityNumber(String entityNumber) {
        view.record(getKey(), "entityNumber", entityNumber);
        filterColumns = null;
    }

    /** The fields the user may filter on: {"fieldName", "caption"} of each header field of the entity. */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            for (DynamicProperty property : Meta.type((String) view.state(getKey(), "entityNumber")).properties()) {
                if (property.getEntryType() == null && !"id".equals(property.getName())) {
                    Map<String, Object> column = new LinkedHashMap<>();
                    column.put("fieldName", property.getName());
                    column.put("caption", property.getDisplayName().getLocaleValue());
                    filterColumns.add(column);
                }
            }
        }
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        view.record(getKey(), "condition", condition);
    }

    public FilterGridState getFilterGridState() {
        Object condition = view.state(getKey(), "condition");
        return new FilterGridState(condition == null ? new FilterCondition() : (FilterCondition) condition);
    }

    /** The state of the grid: the condition the user built. */
    public static class FilterGridState {

        private final FilterCondition filterCondition;

        FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}

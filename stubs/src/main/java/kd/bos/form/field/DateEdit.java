// Stand-in for the platform's DateEdit: the editor of a date field; a click on it (runner step "click") asks
// its date-click listeners for the range offered.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.field.events.DateClickListener;
import standin.FormView;

public class DateEdit extends FieldEdit {

    public DateEdit(FormView view, String key) {
        super(view, key);
    }

    public void addDateClickListener(DateClickListener listener) {
        view.listen("dateclick", getKey(), listener);
    }

    public void setMinDate(Date date) {
        view.record(getKey(), "minDate", date);
    }
}

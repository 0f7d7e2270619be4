// Stand-in for the platform's DateClickListener: hears clicks on a date field, to set the dates offered.
package kd.bos.form.field.events;

public interface DateClickListener {

    void resetDateFilter(ResetDateFilterEvent event);
}

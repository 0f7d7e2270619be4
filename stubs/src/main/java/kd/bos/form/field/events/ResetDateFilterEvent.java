// Stand-in for the platform's ResetDateFilterEvent: a date field was clicked; its source is the editor.
package kd.bos.form.field.events;

import java.util.EventObject;

public class ResetDateFilterEvent extends EventObject {

    public ResetDateFilterEvent(Object source) {
        super(source);
    }
}

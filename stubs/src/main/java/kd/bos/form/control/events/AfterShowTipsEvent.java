// Stand-in for the platform's AfterShowTipsEvent: a control's tips were shown.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterShowTipsEvent extends EventObject {

    public AfterShowTipsEvent(Object source) {
        super(source);
    }
}

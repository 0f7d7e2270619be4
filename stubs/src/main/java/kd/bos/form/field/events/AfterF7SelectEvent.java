// Stand-in for the platform's AfterF7SelectEvent: rows were picked in a basedata field's F7 list; its source
// is the field's editor.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}

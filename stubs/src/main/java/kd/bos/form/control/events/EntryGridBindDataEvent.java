// Stand-in for the platform's EntryGridBindDataEvent: an entry grid was bound to its rows; its source is the grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}

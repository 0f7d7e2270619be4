// Stand-in for the platform's EntryGridBindDataListener: hears each binding of an entry grid.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    default void entryGridBindData(EntryGridBindDataEvent event) {
    }
}

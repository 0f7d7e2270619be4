// Stand-in for the platform's ListRowClickListener: hears row clicks of a list it is registered on.
package kd.bos.list.events;

public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent event) {
    }
}

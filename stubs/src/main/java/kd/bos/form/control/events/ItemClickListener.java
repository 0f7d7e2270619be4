// Stand-in for the platform's ItemClickListener: hears clicks on the items of a toolbar, menu or tab;
// beforeItemClick may cancel the click.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent event) {
    }

    default void itemClick(ItemClickEvent event) {
    }
}

// Stand-in for the platform's ClickListener: hears clicks on a control; beforeClick may cancel the click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent event) {
    }

    default void click(EventObject event) {
    }
}

// Stand-in for the platform's HyperLinkClickListener: hears hyperlink clicks of an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}

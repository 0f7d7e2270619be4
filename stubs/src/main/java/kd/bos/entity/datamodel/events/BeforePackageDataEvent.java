// Stand-in for the platform's BeforePackageDataEvent: a list is about to format the rows of a page.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforePackageDataEvent extends EventObject {

    public BeforePackageDataEvent(Object source) {
        super(source);
    }
}

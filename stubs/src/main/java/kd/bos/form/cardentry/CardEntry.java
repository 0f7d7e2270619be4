// Stand-in for the platform's CardEntry: an entry shown as cards; it works as an entry grid.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import standin.FormView;

public class CardEntry extends EntryGrid {

    public CardEntry(FormView view, String key) {
        super(view, key);
    }
}

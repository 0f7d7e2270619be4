// Stand-in for the platform's PreOpenFormEventArgs: its source is the form's show parameter.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }
}

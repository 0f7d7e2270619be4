// Stand-in for the platform's BeforeShowTipsEvent: a control's tips are about to show; a listener may give
// the form shown in them.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowTipsEvent extends EventObject {

    private FormShowParameter formshowParameter;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public FormShowParameter getFormshowParameter() {
        return formshowParameter;
    }

    public void setFormshowParameter(FormShowParameter formshowParameter) {
        this.formshowParameter = formshowParameter;
    }
}

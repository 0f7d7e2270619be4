// Stand-in for the platform's ClientViewProxy: what a plugin sends to the client is kept by the view.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;
import standin.FormView;

public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.record(key, property, value);
    }
}

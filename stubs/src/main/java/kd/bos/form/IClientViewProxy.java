// Stand-in for the platform's IClientViewProxy: the view's channel to the client, asked for by getService.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}

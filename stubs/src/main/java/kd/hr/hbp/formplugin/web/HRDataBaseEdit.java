// Stand-in for the platform's HRDataBaseEdit: the HR base of edit-form plugins.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    public Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    public String getModelValStr(String key) {
        Object value = getModel().getValue(key);
        return value == null ? null : String.valueOf(value);
    }

    public void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}

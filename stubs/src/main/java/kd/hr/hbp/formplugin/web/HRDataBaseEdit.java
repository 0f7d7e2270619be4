// Stand-in for the platform's HRDataBaseEdit: the HR base of edit-form plugins.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}

// Stand-in for the platform's BatchConfirmPlugin: the base of batch-confirm dialog plugins.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class BatchConfirmPlugin extends HRDynamicFormBasePlugin {
}

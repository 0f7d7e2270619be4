// Stand-in for the platform's IBillView: the view of a bill; standin.FormView implements it.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}

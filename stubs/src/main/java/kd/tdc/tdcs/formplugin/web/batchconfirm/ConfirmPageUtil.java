// Stand-in for the platform's ConfirmPageUtil: builds the parameter of the batch-confirm dialog
// (form tdcs_batchconfirm), which shows the counts and texts and lets the user export the rows skipped.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public final class ConfirmPageUtil {

    private ConfirmPageUtil() {
    }

    /**
     * The dialog's parameter: the texts go to its labels lbl_allnum, lbl_fitnum, lbl_fit, lbl_nofitnum,
     * lbl_nofit and lbl_final; the export rows and their head under exportData, exportHead and excelName.
     */
    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
                                                        String noFitNumLbl, String noFitLbl, String finalLbl,
                                                        String excelName, List<Map<String, Object>> exportData,
                                                        List<HRExportHeadObject> exportHead) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tdcs_batchconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("lbl_allnum", allNumLbl);
        parameter.setCustomParam("lbl_fitnum", fitNumLbl);
        parameter.setCustomParam("lbl_fit", fitLbl);
        parameter.setCustomParam("lbl_nofitnum", noFitNumLbl);
        parameter.setCustomParam("lbl_nofit", noFitLbl);
        parameter.setCustomParam("lbl_final", finalLbl);
        parameter.setCustomParam("excelName", excelName);
        parameter.setCustomParam("exportData", exportData);
        parameter.setCustomParam("exportHead", exportHead);
        return parameter;
    }
}

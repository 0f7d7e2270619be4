// Stand-in for the platform's HRCertCommonHelper: builds the show parameter of the licence notice form
// (hbp_certnotice), a modal dialog with custom params "noticetype" and "message".
package kd.hr.hbp.bussiness.cert;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class HRCertCommonHelper {

    private HRCertCommonHelper() {
    }

    public static FormShowParameter getFormShowParameter(String noticeType, Map<String, Object> customParams, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_certnotice");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setCustomParam("noticetype", noticeType);
        parameter.setCustomParam("message", message);
        return parameter;
    }
}

/*
 * Binds the confirm flow to list termination and adds a details parameter to whichever confirm
 * page opens.
 */
package kd.tdc.tjga.business.application.formservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 评定结果列表终止（terminate_list）确认服务：可终止的是列表缓存 applyPassIds 中的申请单，
 * 确认页填写终止原因（details），列表在关闭回调 batchTermination 中终止
 */
public class TerminateFlowFormService extends BaseBatchConfirmFormService {

    public TerminateFlowFormService() {
        super("applyPassIds", null, "tjga_allreasonwithexp", "tjga_sigreasonconfirm", "batchTermination");
    }

    @Override
    protected Map<String, Object> pageParams() {
        Map<String, Object> params = new HashMap<>(1);
        // pageParams is merged last in the base class, so this text reaches both the all-eligible
        // and some-fail pages. BatchChangeGradeLevelFormService.showTerminatePage sends the same
        // text.
        params.put("details", ResManager.loadKDString("终止原因", "TerminateFlowFormService_0", "tdc-tjga-business"));
        return params;
    }
}

/*
 * Binds two on/off switches on this form to stored configuration parameters. Before binding, it
 * reads each parameter and ticks its box only when the stored text is "1". Whenever either box
 * changes, it writes "1" or "0" back. Each event creates its own CommCfgParamApplicationService,
 * and the form keeps no state between events.
 */
package kd.tdc.tjga.formplugin.web.config;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

/**
 * @Desc AI配置插件
 */
public final class TjgaAIConfigFormPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(final EventObject evt) {
        super.beforeBindData(evt);
        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
        String isAssistant = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.TJGA_AICONFIG_ISASSISTANT.getNumber());
        String isAiResolution = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.TJGA_AICONFIG_ISAIRESOLUTION.getNumber());
        // A missing parameter, or any value other than "1", leaves the box unticked.
        getModel().setValue("isassistant",HRStringUtils.equals(isAssistant,"1"));
        getModel().setValue("isairesolution",HRStringUtils.equals(isAiResolution,"1"));
    }
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();

        // 修改后的新值
        ChangeData[] changeSet = args.getChangeSet();
        // With an empty change set, newValue stays false, so the parameter is written as "0".
        boolean newValue = false;
        if (HRArrayUtils.isNotEmpty(changeSet)) {
            newValue = (Boolean) changeSet[0].getNewValue();
        }

        // number stays empty for any property other than the two switches, and the guard below
        // then skips the write.
        String number = "";
        switch (name) {
            case "isassistant":
                number = CommCfgParamEnum.TJGA_AICONFIG_ISASSISTANT.getNumber();
                break;
            case "isairesolution":
                number = CommCfgParamEnum.TJGA_AICONFIG_ISAIRESOLUTION.getNumber();
                break;
            default:
                break;
        }
        if (HRStringUtils.isNotEmpty(number)) {
            paramApplicationService.setConfigParam(number, newValue ? "1" : "0");
        }
    }
}

/*
 * Reads the two AI process ids used by grade assessment from common configuration parameters. Both
 * getters turn the stored text into a long through one shared parser.
 */
package kd.tdc.tjga.business.application.external;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

/**
 * AI配置服务：读取职级评定AI助手所用的流程id
 */
public class AIConfigService {

    private final CommCfgParamApplicationService paramService = new CommCfgParamApplicationService();

    /**
     * 个人总结AI流程id
     *
     * @return 流程id，未配置时为 0
     */
    public long getSummarizeProcessId() {
        return getProcessId(CommCfgParamEnum.TJGA_AICONFIG_SUMMARIZEPROCESS.getNumber());
    }

    /**
     * 结果决议AI流程id
     *
     * @return 流程id，未配置时为 0
     */
    public long getResolutionProcessId() {
        return getProcessId(CommCfgParamEnum.TJGA_AICONFIG_RESOLUTIONPROCESS.getNumber());
    }

    private long getProcessId(String paramNumber) {
        String value = paramService.getConfigParamByNumber(paramNumber);
        // A null or empty value gives 0. Surrounding spaces are trimmed, so " 123 " gives 123, but
        // any other non-numeric text makes Long.parseLong throw NumberFormatException.
        return HRStringUtils.isEmpty(value) ? 0L : Long.parseLong(value.trim());
    }
}

// Stand-in for the platform's CommCfgParamEnum: the numbers of the stored configuration parameters.
package kd.tdc.tdcs.enums.cfgparam;

public enum CommCfgParamEnum {
    /** AI assistant for self-assessment summaries, "1" on */
    TJGA_AICONFIG_ISASSISTANT("tjga_aiconfig_isassistant"),
    /** AI help for resolutions, "1" on */
    TJGA_AICONFIG_ISAIRESOLUTION("tjga_aiconfig_isairesolution"),
    /** id of the AI assistant process that summarizes a self-assessment */
    TJGA_AICONFIG_SUMMARIZEPROCESS("tjga_aiconfig_summarizeprocess"),
    /** id of the AI assistant process that helps with a resolution */
    TJGA_AICONFIG_RESOLUTIONPROCESS("tjga_aiconfig_resolutionprocess");

    private final String number;

    CommCfgParamEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

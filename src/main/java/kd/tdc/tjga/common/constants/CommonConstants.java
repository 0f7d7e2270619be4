package kd.tdc.tjga.common.constants;

/**
 * 公共常量
 */
public interface CommonConstants {

    /**
     * 人员卡片头部字段：卡片表单的控件标识，与打开卡片时传入的自定义参数同名
     */
    String[] HEAD_PERSON_FIELDS = {"imageap", "name", "number", "gender", "age", "entservicelen", "gradeage",
            "servicelen", "currjob", "currjobgrade", "diploma", "company", "adminorg", "position", "org",
            "affiliateadminorg", "plan", "range"};
}

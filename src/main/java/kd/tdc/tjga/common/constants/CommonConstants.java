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

    /**
     * 评估人分录 reviewevaluateentry 从申请单复制到评估单据的字段
     */
    String[] EXAM_FIELDS_ARR = {"employeeid", "exammem", "examsysuser", "examstatus", "examres", "examoverall",
            "endtime"};

    /**
     * 自评分录 selfassentry 从申请单复制到评估单据的字段
     */
    String[] SELF_FIELDS_ARR = {"abilityitemid", "abilityrankid", "selfassres", "selfassresvalue", "selfsummary",
            "attachmentfield"};

    /**
     * 申请材料分录 applymaterialentry 从申请单复制到评估单据的字段
     */
    String[] MATERIAL_FIELDS_ARR = {"materialscmid", "description"};
}

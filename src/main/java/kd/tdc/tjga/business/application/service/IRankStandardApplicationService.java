package kd.tdc.tjga.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 职级标准应用服务（实体 tjga_rankstandardinfo）
 */
public interface IRankStandardApplicationService {

    static IRankStandardApplicationService getInstance() {
        return new RankStandardApplicationServiceImpl();
    }

    /**
     * “编码”、“创建组织”是否与其他当前版本的职级标准重复
     *
     * @param rankStd 职级标准
     * @return 重复时为 true
     */
    boolean checkIfDuplicateByNumber(DynamicObject rankStd);

    /**
     * 职位是否已被其他当前版本的职级标准使用
     *
     * @param rankStd 职级标准
     * @return 已被使用时为 true
     */
    boolean checkIfDuplicateByJob(DynamicObject rankStd);

    /**
     * 缓存当前用户评估方案预览（tjga_evaluation）的参数
     *
     * @param json 预览参数 JSON
     */
    void putCacheForPreviewEvalScm(String json);

    /**
     * 更新职级标准是否存在异常标识
     */
    void updateRankStandardIsExistException();

    /**
     * 职级标准中比当前职等高一级的职等
     *
     * @param rankStandardId  职级标准id
     * @param currJobGradeId  当前职等id
     * @return 下一职等，没有时为 null
     */
    DynamicObject getNextJobGrade(long rankStandardId, long currJobGradeId);

    /**
     * 职级标准中比当前职级高一级的职级
     *
     * @param rankStandardId 职级标准id
     * @param currJobLevelId 当前职级id
     * @return 下一职级，没有时为 null
     */
    DynamicObject getNextJobLevel(long rankStandardId, long currJobLevelId);
}

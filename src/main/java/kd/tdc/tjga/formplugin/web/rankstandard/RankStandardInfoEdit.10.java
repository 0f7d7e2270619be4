/*
 * Detects whether data the rank standard page refers to has changed since it was saved: the job's
 * level or grade range, the eligibility version, and the capacity item versions in the ability
 * entry. Each check method takes the shared dialogTipMsg list and the current basis code (level or
 * grade). When it finds a change it adds a localized message and returns true, so a caller can
 * gather every message into one prompt. Follow-up work is passed through the page cache under the
 * keys capacityItemIdMap, jobrefdimrefitem and eligilibityChangeType. buildCurrBaseOn resolves the
 * basis, and initRankstdrEntry prunes the standard detail rows and sets their defaults.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.business.domain.baseconfig.HbssRepository;
import kd.tdc.tjga.business.domain.baseconfig.RankStandardRepository;
import kd.tdc.tjga.business.domain.baseconfig.service.IEligibilityDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.EmployeeEvalWayEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 检查能力素质项是否发生变更，变更时缓存变更信息并添加提示
     */
    private boolean checkIfChangeCapacityItem(List<String> dialogTipMsg, String currBaseOn) {
        DynamicObjectCollection entityData = getModel().getEntryEntity("rankstdablentry");
        DynamicObjectCollection rankstdrentry = getModel().getEntryEntity("rankstdrentry");

        // When either entry is empty, the ability rows are rebuilt from the grade tab. A current
        // version whose stored basis differs from the system parameter returns false with no
        // message instead. If no current version exists (dyns is empty), the rebuild still goes
        // ahead.
        if (CollectionUtils.isEmpty(entityData) || CollectionUtils.isEmpty(rankstdrentry)) {
            String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject[] dyns = RankStandardRepository.queryRankStandards("basedon",
                    new QFilter[] { new QFilter("number", "=", dataEntity.get("number")),
                            new QFilter("iscurrentversion", "=", "1") });
            if (dyns.length != 0 && !StringUtils.pathEquals(dyns[0].getString("basedon"), basedon)) {
                return false;
            }

            // 重新构建明细以初始化数据
            this.buildRankStdEntryByGradeTab(currBaseOn);
            // The entry is read again because the rebuild replaces the model's rows; if it is
            // still empty there is nothing to compare.
            entityData = getModel().getEntryEntity("rankstdablentry");

            if (CollectionUtils.isEmpty(entityData)) {
                return false;
            }
        }

        // 根据能力项Boid，获取能力项最新版本id
        List<Long> itemBoids = entityData.stream().map(rowData -> rowData.getDynamicObject("capitemv").getLong("boid")).collect(Collectors.toList());
        DynamicObject[] capacityItemsLast = HbssRepository.queryCapacityItems(itemBoids);
        // Maps each capacity item boid to the sourcevid of its latest record. On a duplicate boid
        // the later record wins, so the last one returned by queryCapacityItems decides.
        Map<Long, Long> capacityItemIdMap = Arrays.stream(capacityItemsLast).collect(Collectors.toMap(item -> item.getLong("boid"), item -> item.getLong("sourcevid"), (oldValue, newValue) -> newValue));

        Map<Long, Map<Long, List<Long>>> jobrefdimrefitem = new HashMap<>(8);
        // 获取页面上的能力项
        for (int i = 0; i < entityData.size(); i++) {
            DynamicObject rowData = entityData.get(i);
            DynamicObject joblevelgrade;

            // 根据基准取职级或职等，为空的行跳过
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = rowData.getDynamicObject("joblevel");
            } else {
                joblevelgrade = rowData.getDynamicObject("jobgrade");
            }
            if (null == joblevelgrade) {
                continue;
            }
            Long joblevelgradeid = joblevelgrade.getLong("id");

            DynamicObject rootgroup = rowData.getDynamicObject("rootgroup");
            Long rootgroupid = rootgroup.getLong("id");

            DynamicObject capacityItemPage = rowData.getDynamicObject("capitemv");
            // A row pointing at the current-version record compares by its sourcevid, otherwise by
            // its own id, so both sides are version ids; e.g. a historical record with id 501
            // compares 501 against the latest sourcevid.
            long capItemVidPage = capacityItemPage.getBoolean("iscurrentversion") ? capacityItemPage.getLong("sourcevid") : capacityItemPage.getLong("id");

            // 查看页面能力项与最新版本是否一致
            Long capItemVidLast = capacityItemIdMap.get(capacityItemPage.getLong("boid"));
            // A boid with no latest record, or with the same version, is not a change;
            // capItemVidLast is unboxed here for the comparison with the primitive long.
            if (capItemVidLast == null || capItemVidLast == capItemVidPage) {
                continue;
            }

            // 记录变更的能力项：职级/职等ID -> 维度大类ID -> 页面能力项版本ID集合
            if (jobrefdimrefitem.containsKey(joblevelgradeid)) {
                Map<Long, List<Long>> dimrefitem = jobrefdimrefitem.get(joblevelgradeid);
                if (dimrefitem.containsKey(rootgroupid)) {
                    List<Long> itemids = dimrefitem.get(rootgroupid);
                    itemids.add(capItemVidPage);
                } else {
                    List<Long> itemids = new ArrayList<>(8);
                    itemids.add(capItemVidPage);
                    dimrefitem.put(rootgroupid, itemids);
                }
            } else {
                Map<Long, List<Long>> dimrefitem = new HashMap<>(16);
                List<Long> itemids = new ArrayList<>(8);
                itemids.add(capItemVidPage);
                dimrefitem.put(rootgroupid, itemids);
                jobrefdimrefitem.put(joblevelgradeid, dimrefitem);
            }
        }

        // Both maps are stored Base64-serialized in the page cache so a later step on this page
        // can apply the update after the user confirms; capacityItemIdMap also holds items that
        // did not change.
        if (!CollectionUtils.isEmpty(jobrefdimrefitem)) {
            this.getView().getPageCache().put("capacityItemIdMap", SerializationUtils.serializeToBase64(capacityItemIdMap));
            this.getView().getPageCache().put("jobrefdimrefitem", SerializationUtils.serializeToBase64(jobrefdimrefitem));
            dialogTipMsg.add(ResManager.loadKDString("检测到“能力素质项”发生变更，将会更新发生变化的能力素质项，请重新确认能力素质项配置信息。", "RankStandardInfoEdit_12", "tdc-tjga-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * 检查申请资格是否变更
     */
    private Boolean checkIfChangeEligibility(List<String> dialogTipMsg, String currBaseOn) {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // With no eligibility selected there is nothing to compare, so no message is added.
        if (TjgaObjectUtils.isEmpty(eligibilityPage)) {
            return false;
        }

        // Here iscurrentversion is read as a string and compared with "1"; the same
        // sourcevid-or-id rule as for capacity items picks the page's version id.
        long sourcevidPage = HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "1") ?
                eligibilityPage.getLong("sourcevid") : eligibilityPage.getLong("id");

        // Only the fields needed for the chosen basis are loaded: the sourcevid plus each
        // eligibility entry's level or grade version.
        String properties;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            properties = "sourcevid,joblevelscmhr,eligibilityentry,eligibilityentry.joblevelvid";
        } else {
            properties = "sourcevid,jobgradescmhr,eligibilityentry,eligibilityentry.jobgradevid";
        }
        DynamicObject eligibilityLast = IEligibilityDomainService.getInstance().queryEligibilityByBoId(properties, eligibilityPage.getLong("boid"));
        // 版本不符
        if (sourcevidPage != eligibilityLast.getLong("sourcevid")) {

            DynamicObjectCollection eligibilityentry = eligibilityLast.getDynamicObjectCollection("eligibilityentry");
            // The latest levels or grades, with nulls dropped and sorted ascending by sequence, so
            // they line up by position with the page's indexed map; a missing entry collection
            // gives an empty list.
            List<DynamicObject> levelGradesLastest;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                levelGradesLastest = eligibilityentry == null ? new ArrayList<>() :
                        eligibilityentry.stream().map(dy -> dy.getDynamicObject("joblevelvid"))
                                .filter(Objects::nonNull)
                                .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt("joblevelseq")))
                                .collect(Collectors.toList());
            } else {
                levelGradesLastest = eligibilityentry == null ? new ArrayList<>() :
                        eligibilityentry.stream().map(dy -> dy.getDynamicObject("jobgradevid"))
                                .filter(Objects::nonNull)
                                .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt("jobgradeseq")))
                                .collect(Collectors.toList());
            }

            // Index-keyed levels or grades for the page, read back through
            // getJobLevelGradeIndexMapFromCache.
            Map<Integer, DynamicObject> jobLevelGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();

            // A false result means the page range still fits the latest eligibility, so the change
            // type is cached as new. A true result caches delete, and the message tells the user
            // the selected eligibility will be removed.
            if (!this.ifRangeSameWithJobAndEligibility(jobLevelGradeIndexMap, levelGradesLastest)) {
                // 范围未变，更新申请资格
                this.getView().getPageCache().put("eligilibityChangeType", "new");
                dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，将会更新申请资格配置信息。", "RankStandardInfoEdit_13", "tdc-tjga-formplugin", new Object[0]));
            } else {
                this.getView().getPageCache().put("eligilibityChangeType", "delete");
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，和当前职位的职级范围不一致，将会删除所选的申请资格，请重新调整申请资格配置信息。", "RankStandardInfoEdit_42", "tdc-tjga-formplugin", new Object[0]));
                } else {
                    dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，和当前职位的职等范围不一致，将会删除所选的申请资格，请重新调整申请资格配置信息。", "RankStandardInfoEdit_14", "tdc-tjga-formplugin", new Object[0]));
                }
            }

            // Any version mismatch returns true, whichever change type was cached.
            return true;
        }
        return false;
    }

    /**
     * 初始化明细：移除没有职级/职等的行，并设置默认评价方式
     */
    private void initRankstdrEntry() {
        DynamicObjectCollection rankstdrEntry = this.getModel().getEntryEntity("rankstdrentry");

        // Rows missing the level or grade version for the current basis are removed before the
        // loop, so rowIndex matches the remaining rows when cells are disabled.
        String currBaseOn = this.buildCurrBaseOn();
        List<DynamicObject> errorDatas;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            errorDatas = rankstdrEntry.stream().filter(rowData -> rowData.getDynamicObject("joblevelv") == null).collect(Collectors.toList());
        } else {
            errorDatas = rankstdrEntry.stream().filter(rowData -> rowData.getDynamicObject("jobgradev") == null).collect(Collectors.toList());
        }

        rankstdrEntry.removeAll(errorDatas);

        for (int rowIndex = 0; rowIndex < rankstdrEntry.size(); rowIndex++) {
            DynamicObject rowData = rankstdrEntry.get(rowIndex);

            DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
            // A review form marked as not scoring disables the issumscore cell of that row; rows
            // with scoring forms keep the cell as it is.
            if (reviewformv != null && HRStringUtils.equals(reviewformv.getString("isscore"), ReviewFormIsScoreEnum.NO_SCORE.getValue())) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"issumscore"});
            }
            // Every kept row gets the evaluation-only-item way, replacing any earlier value.
            rowData.set("employeeevalway", EmployeeEvalWayEnum.EVALUATION_ONLY_ITEM.getValue());
        }

    }

    /**
     * Returns the form's basedon. When it is blank, the tjga system parameter is fetched, written
     * to the model and returned, so later calls read the stored value.
     */
    private String buildCurrBaseOn() {
        // 未设置基准时，取系统参数中的基准
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String currBaseOn = dataEntity.getString("basedon");

        if (StringUtils.isEmpty(currBaseOn)) {
            String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
            this.getModel().setValue("basedon", basedon);
            currBaseOn = basedon;
        }
        return currBaseOn;
    }

    /**
     * 检查职位的职级范围或职等范围是否发生变化，变化时添加提示信息
     */
    private boolean checkIfChangeJobLevelGradeScmAndRange(List<String> dialogTipMsg, String currBaseOn) {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        // Without a job there is no range to check, so no message is added.
        if (job == null) {
            return false;
        }

        // The range is built with the basis from buildCurrBaseOn, while field names and messages
        // below follow the currBaseOn argument. An empty result blocks configuration: a message is
        // added and true is returned.
        List<Map<String, Object>> levelGradeRangeLastest = this.buildLatestJobLevelGradeRangesNew(this.buildCurrBaseOn());
        if (CollectionUtils.isEmpty(levelGradeRangeLastest)) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                dialogTipMsg.add(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
            } else {
                dialogTipMsg.add(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
            }
            return true;
        }

        DynamicObjectCollection rankstdrentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("rankstdrentry");
        // A different row count alone counts as a change, e.g. 5 latest entries against 4 rows.
        // Otherwise the rows are compared in order, each latest map against the row at the same
        // index.
        boolean rangeChanged = levelGradeRangeLastest.size() != rankstdrentry.size();//最新的数据的行数和之前标准数据的行数
        if (!rangeChanged) {
            for (int i = 0; i < rankstdrentry.size(); i++) {//遍历标准明细中的数据
                Map<String, Object> jobLevelGradeLast = levelGradeRangeLastest.get(i);//最新的职级配置
                DynamicObject row = rankstdrentry.get(i);
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {

                    DynamicObject jobLevelGradePage = row.getDynamicObject("joblevelv");
                    // 最新的版本，和页面展示的版本，职级ID以及seq不一样，视为范围变更
                    if ((Long) jobLevelGradeLast.get("jobLevelId") != jobLevelGradePage.getLong("id") ||
                            (Integer) jobLevelGradeLast.get("jobLevelSeq") != jobLevelGradePage.getInt("joblevelseq")) {
                        rangeChanged = true;
                        break;
                    }
                } else {
                    DynamicObject jobLevelGradePage =
                            row.getDynamicObject("jobgradev");
                    if ((Long) jobLevelGradeLast.get("jobGradeId") != jobLevelGradePage.getLong("id") ||
                            (Integer) jobLevelGradeLast.get("jobGradeSeq") != jobLevelGradePage.getInt("jobgradeseq")) {
                        rangeChanged = true;
                        break;
                    }

                }
            }
        }

        // One message per basis covers both the count difference and the positional mismatch.
        if (rangeChanged) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                dialogTipMsg.add(ResManager.loadKDString("检测到当前职位对应的“职级范围”发生变更，将会清空您已录入的部分信息，请重新确认标准配置及申请资格信息。", "RankStandardInfoEdit_40", "tdc-tjga-formplugin", new Object[0]));
            } else {
                dialogTipMsg.add(ResManager.loadKDString("检测到当前职位对应的“职等范围”发生变更，将会清空您已录入的部分信息，请重新确认标准配置及申请资格信息。", "RankStandardInfoEdit_7", "tdc-tjga-formplugin", new Object[0]));
            }
        }

        return rangeChanged;
    }

    /**
     * 比较最新职级/职等范围和标准/申请资格中的职级/职等范围是否一致，不一致时返回true
     */
    private boolean ifRangeSameWithJobAndEligibility(Map<Integer, DynamicObject> jobLevelGradeIndexMap, List<DynamicObject> levelGradesLastest) {
        // The map is keyed by position from 0, since the loop below reads it with get(i). The
        // result is true when the ranges differ.
        int jobLevelGradeNum = jobLevelGradeIndexMap.size();
        // 页面职位绑定的职等，超过版本获取的职等
        boolean rangeChanged = jobLevelGradeNum > levelGradesLastest.size();

        if (!rangeChanged) {
            // An empty page map returns true and is treated as a change.
            if (jobLevelGradeNum == 0) {
                return true;
            }
            // Latest entries whose id appears on the page are kept in latest order. Fewer hits
            // than page entries means some page level or grade has left the latest range.
            Set<Long> jobLevelGradeIds = jobLevelGradeIndexMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            List<DynamicObject> gradeRangeEli = new ArrayList<>();
            for (DynamicObject dynamicObject : levelGradesLastest) {
                if (jobLevelGradeIds.contains(dynamicObject.getLong("id"))) {
                    gradeRangeEli.add(dynamicObject);
                }
            }

            //标准页面的职级或职等不在最新的范围内，返回true变更职级/职等范围
            if (gradeRangeEli.size() < jobLevelGradeNum) {
                return true;
            }

            // The sequence field follows the resolved basis, which can write the system parameter
            // into the model if basedon is blank.
            String currBaseOn = this.buildCurrBaseOn();
            String seqFlag = "";
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                seqFlag = "joblevelseq";
            } else {
                seqFlag = "jobgradeseq";
            }

            // The filtered latest list and the page map are compared by position on id and
            // sequence; e.g. page {0: A, 1: B} against filtered [B, A] differs at index 0 and
            // returns true. Extra latest entries not on the page are ignored.
            for (int i = 0; i < jobLevelGradeNum; i++) {
                DynamicObject jobGradeLast = gradeRangeEli.get(i);
                DynamicObject jobGradePage = jobLevelGradeIndexMap.get(i);
                // 最新的版本，和页面展示的版本，职级ID以及seq不一样，视为范围变更
                if (jobGradeLast.getLong("id") != jobGradePage.getLong("id") ||
                        jobGradeLast.getInt(seqFlag) != jobGradePage.getInt(seqFlag)) {
                    rangeChanged = true;
                    break;
                }
            }
        }
        // False only when every page entry is found in the latest range in the same order with the
        // same sequence.
        return rangeChanged;
    }

}

/*
 * Adds five read-only labels to a form container describing one application's review arrangement.
 * Mode, venue and time come from the arrangement record; the examiners and the deciding person
 * come from the application bill. Each person's name is the first non-blank of several alternative
 * fields, and any empty value shows as a dash.
 */
package kd.tdc.tjga.business.application.formservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;

/**
 * 评审安排表单服务
 */
public class ExamArrangeFormService {

    /**
     * 在容器中显示申请单的评审安排：评审方式、地点、时间、评审评委、结果决议人；没有评审安排时不显示
     *
     * @param plugin        表单插件
     * @param assessApplyId 申请单id
     * @param flexKey       容器标识
     */
    public void showArrangeReviewInfo(AbstractFormPlugin plugin, long assessApplyId, String flexKey) {
        DynamicObject arrange = ExamArrangeRepository.queryExamArrangeByAssessApplyId(assessApplyId,
                "id,reviewmode,reviewvenue,reviewtime");
        if (arrange == null) {
            return;
        }
        // If the bill is missing, examiners and decider stay empty and later display as dashes.
        DynamicObject apply = ApplyBillRepository.queryApplyBillById("", assessApplyId);
        // Each examiner row uses its typed name, else the linked system user's name, else the
        // employee's name. Rows with none of these are dropped, and the rest are joined with 、.
        String examiners = apply == null ? "" : apply.getDynamicObjectCollection("reviewevaluateentry").stream()
                .map(row -> firstNonBlank(row.getString("examername"), row.getString("examsysuser.name"),
                        row.getString("employeeid.name")))
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.joining("、"));
        // The decider is taken from resoluteperson first, then resolutemem, then resoluteuser.
        String decider = apply == null ? "" : firstNonBlank(apply.getString("resoluteperson.name"),
                apply.getString("resolutemem.name"), apply.getString("resoluteuser.name"));

        // Keys are flexKey plus a fixed suffix, such as flex_mode, so each container gets its own
        // set of label keys.
        List<Map<String, Object>> labels = new ArrayList<>(5);
        labels.add(label(flexKey + "_mode", ResManager.loadKDString("评审方式：{0}", "ExamArrangeFormService_0",
                "tdc-tjga-business", text(arrange.getString("reviewmode.name")))));
        labels.add(label(flexKey + "_venue", ResManager.loadKDString("评审地点：{0}", "ExamArrangeFormService_1",
                "tdc-tjga-business", text(arrange.getString("reviewvenue")))));
        labels.add(label(flexKey + "_time", ResManager.loadKDString("评审时间：{0}", "ExamArrangeFormService_2",
                "tdc-tjga-business", text(arrange.getString("reviewtime")))));
        labels.add(label(flexKey + "_examiner", ResManager.loadKDString("评审评委：{0}", "ExamArrangeFormService_3",
                "tdc-tjga-business", text(examiners))));
        labels.add(label(flexKey + "_decider", ResManager.loadKDString("结果决议人：{0}", "ExamArrangeFormService_4",
                "tdc-tjga-business", text(decider))));
        Container container = plugin.getView().getControl(flexKey);
        container.addControls(labels);
    }

    private static Map<String, Object> label(String key, String text) {
        LabelAp label = new LabelAp();
        label.setKey(key);
        label.setName(new LocaleString(text));
        label.setLineHeight("1.7");
        // Returns the control map built from the label metadata, which is the form that
        // Container.addControls takes.
        return label.createControl();
    }

    private static String firstNonBlank(String... names) {
        for (String name : names) {
            // Going through text() skips null, empty and whitespace-only names alike, while the
            // original untrimmed name is returned.
            if (!text(name).equals("-")) {
                return name;
            }
        }
        return "";
    }

    private static String text(String value) {
        // Null, "" and "  " all give "-", while " A " is returned untrimmed as " A ".
        return HRStringUtils.isEmpty(value) || value.trim().isEmpty() ? "-" : value;
    }
}

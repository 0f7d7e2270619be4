/*
 * Before data is bound, trims the eligibility entry rows to those matching the job level or job
 * grade passed in by the caller, and can hide two condition panels. The custom param currbasedon
 * chooses the field to compare: the level field when it equals the LEVEL code, the grade field
 * otherwise. currjoblevelgradeid gives the id of the rows to keep; without it no rows are removed.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.BasedOnEnum;

public final class EligibilityFlexShowEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(EligibilityFlexShowEdit.class);

    /**
     * 触发于绑定数据之前
     * 按当前职级或职等过滤任职资格分录
     *
     * @param eventObject 事件
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Without an entry collection there is nothing to filter or hide, so the method returns
        // before the panel check too.
        DynamicObjectCollection eligibilityentry = this.getModel().getEntryEntity("eligibilityentry");
        if (eligibilityentry == null) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        //对应的职级或者职等
        Object currjoblevelgradeidobj = customParams.get("currjoblevelgradeid");
        //对应的基于
        Object currbasedonobj = customParams.get("currbasedon");
        // A missing currbasedon becomes the text "null" here; any value other than the LEVEL code
        // selects the grade field.
        String basedOn = String.valueOf(currbasedonobj);
        //此处也可以采用过滤的方式，不好过滤，采用循环排除, 初始化只展示目标职级的
        if (null != currjoblevelgradeidobj) {
            // Rows are gathered first and removed in one call after the loop, so the indexed loop
            // is not disturbed by removal.
            List<DynamicObject> removeItems = new ArrayList<>(eligibilityentry.size());
            DynamicObject entry;
            for (int i = 0; i < eligibilityentry.size(); i++) {
                entry = eligibilityentry.get(i);
                DynamicObject joblevelgrade ;
                if (BasedOnEnum.LEVEL.getCode().equals(basedOn)) {
                    joblevelgrade = entry.getDynamicObject("joblevelvid");
                } else {
                    joblevelgrade = entry.getDynamicObject("jobgradevid");
                }
                String joblevelgradeid = joblevelgrade == null ? null : joblevelgrade.getString("id");
                // Ids are compared as strings, so a param of Long 10 matches a reference whose id
                // string is "10".
                if (!String.valueOf(currjoblevelgradeidobj).equals(joblevelgradeid)) {
                    removeItems.add(entry);
                }
            }
            eligibilityentry.removeAll(removeItems);
        }
        // Only the presence of ignoreRankStdEvalSch matters, not its value; even Boolean false
        // hides both panels.
        if (null != customParams.get("ignoreRankStdEvalSch")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"conditionlap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"greenconditionlap"});
        }
    }
}

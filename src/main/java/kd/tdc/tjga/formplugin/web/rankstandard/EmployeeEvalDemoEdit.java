/*
 * Fills the demo form's entryentity grid with two fixed sample evaluation rows each time data is
 * about to be bound, so the page shows example content without loading records. Texts come from
 * ResManager with Chinese defaults, and the two rows differ only in seq.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * <p>
 * 功能描述：员工考评信息记录演示页面
 * </p>
 */
public final class EmployeeEvalDemoEdit extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The base handler runs before the demo rows are added.
        super.beforeBindData(eventObject);
        initEntry();
    }

    /**
     * 初始化演示数据
     */
    private void initEntry() {
        IDataModel iDataModel = this.getModel();
        // Nothing is added when the model is not an AbstractFormDataModel, since batch row
        // creation is called on that type.
        if (iDataModel instanceof AbstractFormDataModel) {
            // Fields are registered in the order each Object[] row fills them, so reordering
            // either side shifts values into the wrong columns; rankdescription and
            // evalselfdescription get empty strings.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("seq");
            vs.addField("group");
            vs.addField("item");
            vs.addField("rank");
            vs.addField("rankdescription");
            vs.addField("evalselfresult");
            vs.addField("evalselfdescription");
            vs.addRow(new Object[]{
                    1, ResManager.loadKDString("通用能力", "EmployeeEvalDemoEdit_0", "tdc-tjga-formplugin"),
                    ResManager.loadKDString("学习能力", "EmployeeEvalDemoEdit_1", "tdc-tjga-formplugin"),
                    ResManager.loadKDString("1级", "EmployeeEvalDemoEdit_2", "tdc-tjga-formplugin"),
                    "", ResManager.loadKDString("符合", "EmployeeEvalDemoEdit_3", "tdc-tjga-formplugin"), "",});
            vs.addRow(new Object[]{2,
                    ResManager.loadKDString("通用能力", "EmployeeEvalDemoEdit_0", "tdc-tjga-formplugin"),
                    ResManager.loadKDString("学习能力", "EmployeeEvalDemoEdit_1", "tdc-tjga-formplugin"),
                    ResManager.loadKDString("1级", "EmployeeEvalDemoEdit_2", "tdc-tjga-formplugin"),
                    "", ResManager.loadKDString("符合", "EmployeeEvalDemoEdit_3", "tdc-tjga-formplugin"), "",});
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are created between beginInit and endInit, and updateView then redraws the grid
            // so they appear.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            getView().updateView("entryentity");
        }
    }
}

/*
 * Keeps a multi-select basic-data field and an entry listing the same basic data in step, in
 * either direction. entryToMulBaseEdit rebuilds the field from the entry rows, and
 * mulBaseEditToEntry adds entry rows for selections the entry lacks. Both write while the model is
 * in init mode, so no value-change events fire, and then refresh the view.
 */
package kd.tdc.tjga.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 控件数据同步：多选基础资料字段与分录之间互相同步
 */
public class ControlDataSyn {

    /**
     * 用分录各行引用的数据设置多选基础资料字段（不触发值改变事件）
     *
     * @param plugin        表单插件
     * @param mulBaseField  多选基础资料字段标识
     * @param entryKey      分录标识
     * @param entryRefField 分录中引用同一基础资料的字段标识
     */
    public void entryToMulBaseEdit(AbstractFormPlugin plugin, String mulBaseField, String entryKey,
                                   String entryRefField) {
        IDataModel model = plugin.getView().getModel();
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            // Rows with an empty reference read as id 0 and are skipped; the linked set drops
            // duplicates and keeps first-seen order, so rows referencing 5, 0, 7, 5 set the field
            // to 5 and 7.
            long id = row.getLong(entryRefField + ".id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        ControlUtil.setValueNoChangedEvent(plugin.getView(), mulBaseField, ids.toArray());
    }

    /**
     * 把多选基础资料字段中分录还没有的数据各新增一行分录（不触发值改变事件），已有的行保持不变
     *
     * @param plugin       表单插件
     * @param mulBaseField 多选基础资料字段标识
     * @param srcProps     从所选数据取值的属性，第一个为其 id
     * @param entryKey     分录标识
     * @param targetFields 分录中对应的字段，第一个引用所选数据
     * @return 新增行所引用数据的 id
     */
    public Set<Long> mulBaseEditToEntry(AbstractFormPlugin plugin, String mulBaseField, String[] srcProps,
                                        String entryKey, String[] targetFields) {
        IDataModel model = plugin.getView().getModel();
        Set<Long> existIds = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            existIds.add(row.getLong(targetFields[0] + ".id"));
        }
        Set<Long> newIds = new LinkedHashSet<>();
        DynamicObjectCollection selected = (DynamicObjectCollection) model.getValue(mulBaseField);
        // Init mode covers the whole batch, so row creation and setValue fire no change events;
        // endInit must follow, and updateView then shows the new rows.
        model.beginInit();
        for (DynamicObject selectedRow : selected) {
            DynamicObject data = selectedRow.getDynamicObject("fbasedataid");
            long id = TjgaObjectUtils.getLongValOfObject(data.get(srcProps[0]));
            // Skips ids already in the entry and ids added earlier in this loop, so a repeated
            // selection makes one row and existing rows are never changed or removed.
            if (existIds.contains(id) || newIds.contains(id)) {
                continue;
            }
            newIds.add(id);
            int rowIndex = model.createNewEntryRow(entryKey);
            for (int i = 0; i < srcProps.length; i++) {
                // srcProps and targetFields are paired by index, so targetFields must be at least
                // as long as srcProps.
                model.setValue(targetFields[i], data.get(srcProps[i]), rowIndex);
            }
        }
        model.endInit();
        plugin.getView().updateView(entryKey);
        return newIds;
    }
}

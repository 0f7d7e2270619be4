/*
 * Static form helpers built on the view's data model: silent field assignment, marking whether a
 * field counts as a business change, opening or closing a drawer preview tied to the current page,
 * and mandatory checks for header fields and entry rows. The two validators only build a localized
 * message and return it in an Optional that is empty when everything is filled, so the caller
 * decides whether to show it or block.
 */
package kd.tdc.tjga.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 控件工具：不触发值改变事件的赋值、侧滑预览表单、必录校验
 */
public final class ControlUtil {

    private ControlUtil() {
    }

    /**
     * 给字段赋值而不触发值改变事件，并刷新该字段
     *
     * @param view  表单视图
     * @param key   字段标识
     * @param value 值；基础资料可为主键，多选基础资料可为主键数组
     */
    public static void setValueNoChangedEvent(IFormView view, String key, Object value) {
        IDataModel model = view.getModel();
        // beginInit suppresses value-change events while setValue runs and endInit ends that mode;
        // updateView then refreshes just this field on the client.
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    /**
     * 设置字段的修改是否算作业务修改：不算时关闭表单不再提示保存
     *
     * @param view       表单视图
     * @param key        字段标识
     * @param bizChanged 是否算作业务修改
     */
    public static void setKeyBizChanged(IFormView view, String key, boolean bizChanged) {
        // Passing true flags the whole model as changed, not just this key; passing false goes
        // through FormCommonService to leave only this property out of change tracking.
        if (bizChanged) {
            view.getModel().setDataChanged(true);
        } else {
            new FormCommonService().setPropertyNotDataChanged(view.getModel(), key);
        }
    }

    /**
     * 侧滑预览表单：先关闭本页面已打开的同一预览，需要显示时再带参数打开
     *
     * @param view         表单视图
     * @param formId       预览表单标识
     * @param customParams 自定义参数，不显示时可为 null
     * @param show         是否显示；false 只关闭
     */
    public static void slidePreviewForm(IFormView view, String formId, Map<String, Object> customParams,
                                        boolean show) {
        // The page id joins the preview form id with this page's id, so each host page has at most
        // one preview of a form and a second call finds and closes the first; for example form f
        // on page p1 uses f_p1.
        String pageId = formId + "_" + view.getPageId();
        IFormView previewView = view.getView(pageId);
        if (previewView != null) {
            previewView.close();
        }
        // With show false the call only closes an open preview, and does nothing if none is open.
        if (!show) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(pageId);
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Drawer);
        view.showForm(parameter);
    }

    /**
     * 校验表头字段必录
     *
     * @param view      表单视图
     * @param fieldKeys 必录字段标识
     * @return 未填字段的提示，都已填写时为空
     */
    public static Optional<String> validateFieldMandatory(IFormView view, List<String> fieldKeys) {
        IDataModel model = view.getModel();
        List<String> emptyNames = new ArrayList<>(fieldKeys.size());
        for (String fieldKey : fieldKeys) {
            // TjgaObjectUtils.isEmpty decides emptiness, and each empty field adds its localized
            // display name in the order of fieldKeys.
            if (TjgaObjectUtils.isEmpty(model.getValue(fieldKey))) {
                emptyNames.add(model.getDataEntityType().getProperty(fieldKey).getDisplayName().getLocaleValue());
            }
        }
        if (emptyNames.isEmpty()) {
            return Optional.empty();
        }
        // The names are joined with the Chinese quote-and-comma separator, so for empty fields A
        // and B the message asks to fill “A”、“B”; an empty key list returns empty.
        return Optional.of(ResManager.loadKDString("请填写“{0}”。", "ControlUtil_0", "tdc-tjga-common",
                String.join("”、“", emptyNames)));
    }

    /**
     * 校验分录各行的必录列（元数据标为必录的字段）
     *
     * @param view     表单视图
     * @param entryKey 分录标识，为 null 时不校验
     * @return 各行未填列的提示（每行一条），都已填写时为空
     */
    public static Optional<String> validateEntryFieldMandatory(IFormView view, String entryKey) {
        if (entryKey == null) {
            return Optional.empty();
        }
        IDataModel model = view.getModel();
        String entryName = model.getDataEntityType().getProperty(entryKey).getDisplayName().getLocaleValue();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<DynamicProperty> mustInputProps = new ArrayList<>();
        // Must-input columns are read once from the entry's row-type metadata rather than per row,
        // so every row is checked against the same set; properties that are not DynamicProperty
        // are ignored.
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).isMustInput()) {
                mustInputProps.add((DynamicProperty) property);
            }
        }
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<String> emptyNames = new ArrayList<>();
            for (DynamicProperty property : mustInputProps) {
                if (TjgaObjectUtils.isEmpty(row.get(property.getName()))) {
                    emptyNames.add(property.getDisplayName().getLocaleValue());
                }
            }
            if (!emptyNames.isEmpty()) {
                // Row numbers in the message are 1-based, so index 2 reports as row 3; a row with
                // every required column filled adds nothing.
                messages.add(ResManager.loadKDString("“{0}”第{1}行：请填写“{2}”。", "ControlUtil_1",
                        "tdc-tjga-common", entryName, i + 1, String.join("”、“", emptyNames)));
            }
        }
        // Failing rows are joined with the system line separator, and an entry with no rows also
        // yields empty.
        return messages.isEmpty() ? Optional.empty() : Optional.of(String.join(System.lineSeparator(), messages));
    }
}

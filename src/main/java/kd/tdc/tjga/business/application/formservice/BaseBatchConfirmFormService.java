/*
 * Runs a two-pass confirmation for list operations. On the first run the operation is cancelled,
 * its option variables are saved to the page cache, and a modal page shows how many selected rows
 * are eligible. When that page closes, the callback method takes the page's return data, rebuilds
 * the options from the cache, adds reason and details, sets isopcancel and invokes the operation
 * again. The eligible ids come from a page-cache entry that the list must fill before the
 * operation runs. Subclasses supply only the cache key, page ids and close action, and may add
 * page parameters.
 */
package kd.tdc.tjga.business.application.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 列表批量操作确认服务：第一次执行时取消操作，按列表插件缓存的可操作数据弹出确认页（可填写原因、说明），
 * 确认后把原因、说明放入操作参数并再次执行操作（isopcancel = "0"）
 */
public abstract class BaseBatchConfirmFormService {

    /**
     * The cached value is read as List.toString text such as [1, 2, 3]. A missing entry counts as
     * zero eligible rows.
     */
    private final String fitIdsCacheKey;
    private final String entityNumber;
    private final String allPassFormId;
    private final String someFailFormId;
    private final String closeActionId;

    /**
     * @param fitIdsCacheKey 列表页面缓存中可操作数据id（List.toString 格式）的键
     * @param entityNumber   确认页按实体显示的附加内容，可为 null
     * @param allPassFormId  全部可操作时的确认页
     * @param someFailFormId 部分或全部不可操作时的确认页（带数量标签）
     * @param closeActionId  确认页关闭回调标识
     */
    protected BaseBatchConfirmFormService(String fitIdsCacheKey, String entityNumber, String allPassFormId,
                                String someFailFormId, String closeActionId) {
        this.fitIdsCacheKey = fitIdsCacheKey;
        this.entityNumber = entityNumber;
        this.allPassFormId = allPassFormId;
        this.someFailFormId = someFailFormId;
        this.closeActionId = closeActionId;
    }

    /**
     * 第一次执行操作时取消操作并弹出确认页；再次执行（isopcancel 有值）时不处理
     *
     * @param args       操作执行前事件
     * @param operateKey 操作标识
     * @param plugin     列表插件
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin plugin) {
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        // Acts only on the configured operation and only on the first pass. Without the isopcancel
        // check, the re-invoked operation would be cancelled again and reopen the page.
        if (!operateKey.equals(operate.getOperateKey()) || HRStringUtils.isNotEmpty(option.getVariableValue("isopcancel", null))) {
            return;
        }
        args.setCancel(true);
        IListView listView = (IListView) plugin.getView();
        // Stored under operateKey_optionVariable so the second run keeps the options the first run
        // carried. doOperationClosedCallBack reads the same key.
        listView.getPageCache().put(operateKey + "_optionVariable", SerializationUtils.toJsonString(option.getVariables()));
        int allSize = listView.getSelectedRows().size();
        // Eligibility is judged by counts only. With 5 selected and 3 cached ids, someFailFormId
        // opens showing 3 fit and 2 skipped; with 5 and 5, allPassFormId opens. Any mismatch
        // selects someFailFormId.
        int fitSize = parseIds(listView.getPageCache().get(fitIdsCacheKey)).size();
        String opName = operate.getOperateName().getLocaleValue();
        FormShowParameter confirmPage = new FormShowParameter();
        confirmPage.setFormId(fitSize == allSize ? allPassFormId : someFailFormId);
        Map<String, Object> customParams = new HashMap<>(16);
        // These two parameters are sent only for the all-eligible page.
        if (fitSize == allSize) {
            customParams.put("showType", "dateResultForAllSuccess");
            customParams.put("listSelectedSize", allSize);
        }
        customParams.put("lbl_allnum", ResManager.loadKDString("共选中数据：{0}", "BaseBatchConfirmFormService_0", "tdc-tjga-business", allSize));
        customParams.put("lbl_fitnum", String.valueOf(fitSize));
        customParams.put("lbl_fit", ResManager.loadKDString("符合条件，可{0}的数据：", "BaseBatchConfirmFormService_1", "tdc-tjga-business", opName));
        customParams.put("lbl_nofitnum", String.valueOf(allSize - fitSize));
        customParams.put("lbl_nofit", ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BaseBatchConfirmFormService_2", "tdc-tjga-business"));
        customParams.put("lbl_final", ResManager.loadKDString("{0}选中的数据，确定要继续吗？", "BaseBatchConfirmFormService_3", "tdc-tjga-business", opName));
        if (entityNumber != null) {
            customParams.put("entityNumber", entityNumber);
        }
        // Subclass parameters are added last, so they replace any key of the same name set above.
        customParams.putAll(pageParams());
        confirmPage.setCustomParams(customParams);
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BaseBatchConfirmFormService_4", "tdc-tjga-business"));
        confirmPage.getOpenStyle().setShowType(ShowType.Modal);
        // The close action id lets the list plugin recognise this page on close and route its data
        // to doOperationClosedCallBack.
        confirmPage.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        plugin.getView().showForm(confirmPage);
    }

    /**
     * 确认页确认后，恢复第一次执行时的操作参数，带上确认页填写的原因（reason）、说明（details）再次执行操作
     *
     * @param returnData 确认页返回数据
     * @param opKey      操作标识
     * @param plugin     列表插件
     */
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin plugin) {
        // Expects a non-null map from a confirmed close; the cast is unchecked.
        Map<String, Object> result = (Map<String, Object>) returnData;
        IListView listView = (IListView) plugin.getView();
        // A fresh option is built instead of reusing the cancelled one, which is why the saved
        // variables are copied back from the cache.
        OperateOption option = OperateOption.create();
        String optionVariables = listView.getPageCache().get(opKey + "_optionVariable");
        if (HRStringUtils.isNotEmpty(optionVariables)) {
            Map<String, String> variables = SerializationUtils.fromJsonString(optionVariables, Map.class);
            variables.forEach(option::setVariableValue);
        }
        // Only non-null reason and details are added, as strings, and they replace saved variables
        // of the same name.
        for (String key : new String[]{"reason", "details"}) {
            Object value = result.get(key);
            if (value != null) {
                option.setVariableValue(key, value.toString());
            }
        }
        // Setting isopcancel makes callValidatorBeforeDoOperation skip this second run, so
        // invokeOperation actually carries out the operation.
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation(opKey, option);
    }

    /**
     * 确认页的其他参数（如字段标题），默认没有
     */
    protected Map<String, Object> pageParams() {
        return new HashMap<>(0);
    }

    /**
     * 解析 List.toString 格式的id，空值、"[]" 为空集合
     */
    private static List<Long> parseIds(String idsText) {
        // Strips brackets from both ends, then splits on commas, so "[3, 7]" gives 3 and 7. Null,
        // "" or "[]" give an empty list, and a non-numeric part throws NumberFormatException.
        String ids = StringUtils.strip(idsText, "[]");
        if (StringUtils.isBlank(ids)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(ids.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .map(Long::parseLong).collect(Collectors.toList());
    }
}

package kd.tdc.tjga.formplugin.web.common;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列表批量操作表单服务：预校验、确认弹窗回调后再次执行操作
 */
public interface IBatchOpFormService {

    /**
     * 操作执行前预校验，按校验结果直接执行、提示错误或弹出确认页
     *
     * @param args       操作执行前事件
     * @param operateKey 操作标识
     * @param formPlugin 列表插件
     */
    void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin formPlugin);

    /**
     * 确认页关闭回调，确认后再次执行操作
     *
     * @param returnData 确认页返回数据
     * @param opKey      操作标识
     * @param formPlugin 列表插件
     */
    void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin);

    /**
     * 确认页关闭回调，确认后以给定的操作参数再次执行操作
     *
     * @param returnData 确认页返回数据
     * @param opKey      操作标识
     * @param formPlugin 列表插件
     * @param option     操作参数
     */
    void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin, OperateOption option);

    /**
     * 操作成功后刷新
     *
     * @param args       操作执行后事件
     * @param formPlugin 列表插件
     */
    void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin);

    /**
     * 确认框回调
     *
     * @param formPlugin 列表插件
     */
    void doOperationConfirmCallBack(AbstractFormPlugin formPlugin);
}

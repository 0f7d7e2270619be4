/*
 * Opens the rank standard referenced by the current bill's promotion entry as a read-only bill in
 * a new main tab, or shows a tip when the bill references none.
 */
package kd.tdc.tjga.business.application.service;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 职级标准服务
 */
public final class RankStdService {

    /**
     * Holds only static methods and cannot be instantiated.
     */
    private RankStdService() {
    }

    /**
     * 查看当前单据晋升信息（promoentry）引用的职级标准
     *
     * @param view 单据视图
     */
    public static void viewRankStdInfo(IFormView view) {
        DynamicObject rankStd = view.getModel().getDataEntity().getDynamicObject("promoentry.rankstd");
        if (rankStd == null) {
            view.showTipNotification(ResManager.loadKDString("未找到对应的职级标准。", "RankStdService_0", "tdc-tjga-business"));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tjga_rankstandardinfo");
        parameter.setPkId(rankStd.getLong("id"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The standard's name is substituted into the {0} placeholder of the localized caption.
        parameter.setCaption(ResManager.loadKDString("职级标准-{0}", "RankStdService_1", "tdc-tjga-business",
                rankStd.getString("name")));
        view.showForm(parameter);
    }
}

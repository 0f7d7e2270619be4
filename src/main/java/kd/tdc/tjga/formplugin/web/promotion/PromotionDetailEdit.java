/*
 * Shows one promotion nomination record. Before opening, it sets the window caption to a fixed
 * prefix joined to the record's name. After binding, it uses the record's prostatus and its plan's
 * basedon value to swap the nominator's suggestion fields for placeholder labels.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.domain.assessplan.service.IPromotionDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * 晋升提名-晋升提名明细
 **/
public final class PromotionDetailEdit extends HRDataBaseEdit {

    private static final String EMPTYLABEL = "emptylabel";

    private static final String SUP_ADVICE_EMPTY = "supadviceempty";

    private static final String SUP_JOB_EMPTY = "supjobempty";



    private static final String SUP_JOBGRADE_EMPTY = "supjobgradeempty";

    private static final String SUP_REASON_EMPTY = "supreasonempty";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        final FormShowParameter showParameter = (FormShowParameter) args.getSource();
        //根据pkid查询晋升提名，并使用其名称设置标题
        long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter) showParameter).getPkId());
        if (id != 0L) {
            //查询名称,设置标题
            DynamicObject promotionDy = IPromotionDomainService.getInstance().queryById(id,"name");
            String prefix = ResManager.loadKDString("晋升提名明细", "PromotionDetailEdit_0",
                "tdc-tjga-formplugin");
            showParameter.setCaption(prefix + '-' + promotionDy.getString("name"));
        }

    }


    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        //判断当前活动类型是职等or职级
        String proStatus = (String) this.getModel().getValue("prostatus");
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        // Any basedon value other than the LEVEL code counts as grade mode.
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // With prostatus "10", the real suggestion fields are hidden and placeholders show in
        // their place. Either the grade set or the level set of placeholders appears, depending on
        // mode. The real fields are never set visible here.
        if (HRStringUtils.equals(proStatus, "10")) {
            this.getView().setVisible(Boolean.FALSE, "suppronum", "supadvice", "supjob", "supjobgrade", "supjoblevel",
                    "supreason");
            if (isBasedOnGrade) {
                this.getView().setVisible(Boolean.TRUE, new String[]{SUP_ADVICE_EMPTY, SUP_JOBGRADE_EMPTY});
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"supjoblevelempty", SUP_ADVICE_EMPTY+"_level"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{SUP_ADVICE_EMPTY, SUP_JOBGRADE_EMPTY});
                this.getView().setVisible(Boolean.TRUE, new String[]{"supjoblevelempty", SUP_ADVICE_EMPTY+"_level"});
            }

        } else {
            // With any other status, all placeholders are hidden and the real fields keep their
            // visibility from the form.
            this.getView().setVisible(Boolean.FALSE, EMPTYLABEL, SUP_ADVICE_EMPTY, SUP_JOB_EMPTY,
                    SUP_JOBGRADE_EMPTY, "supjoblevelempty", SUP_ADVICE_EMPTY+"_level", SUP_REASON_EMPTY);
        }
    }



}

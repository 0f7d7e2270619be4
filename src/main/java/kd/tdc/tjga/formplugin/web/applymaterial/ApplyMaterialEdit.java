/*
 * Sets the page caption from a stored record's name before the page opens, and drives the
 * "requirement" combo from the "form" field. On a plain add the requirement combo is emptied and
 * locked until a form value is chosen. Each change of "form" then unlocks the combo, rebuilds its
 * options and clears its value. afterBindData also writes a skipValidateVersionChange flag into
 * the page cache.
 */
package kd.tdc.tjga.formplugin.web.applymaterial;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.domain.baseconfig.ApplyMaterialRepository;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

public final class ApplyMaterialEdit extends HRDataBaseEdit {

    /**
     * A new record with no boid keeps the default caption and no lookup happens. Otherwise the
     * record is looked up by its primary key, falling back to boid when the key is 0; for example,
     * an add opened with boid 7 and no key shows record 7's name.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        OperationStatus status = showParameter.getStatus();
        long boid = TjgaObjectUtils.getLongValOfObject(showParameter.getCustomParam("boid"));
        // The cast means the page must be opened with a BillShowParameter.
        long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter) showParameter).getPkId());
        if (OperationStatus.ADDNEW.equals(status) && boid == 0L) {
            return;
        }
        if (id == 0L) {
            id = boid;
        }

        // Only the name field is queried; the caption becomes the localized prefix, a hyphen, then
        // that name.
        DynamicObject applyMaterialDy = ApplyMaterialRepository.queryApplyMaterialById("name", id);
        String prefix = ResManager.loadKDString("申报材料", "ApplyMaterialEdit_2", "tdc-tjga-formplugin");
        showParameter.setCaption(prefix + "-" + applyMaterialDy.getString("name"));
    }

    @Override
    public void afterBindData(final EventObject evt) {
        super.afterBindData(evt);
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        // This applies only to a plain add. It is skipped when the page was opened through the
        // open_insert_data_page action and when iscopy is true; a null iscopy counts as not a
        // copy. Copies and inserted data keep their loaded requirement options.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                && !HRStringUtils.equals(action, "open_insert_data_page")
                && (Objects.isNull(isCopy) || !isCopy)) {
            ComboEdit requirementComboEdit = this.getControl("requirement");
            requirementComboEdit.setComboItems(null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"requirement"});
        }

        // The flag is written with value "1" after every bind, whatever the status.
        this.getPageCache().put("skipValidateVersionChange", "1");
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // Option mapping: form 1 offers online (1) and offline (2), form 2 or 3 offers only
        // offline, form 4 offers only online, and any other value leaves the list empty.
        if (HRStringUtils.equals(propertyName, "form")) {
            // Re-enabled on every form change, which undoes the lock set in afterBindData.
            this.getView().setEnable(Boolean.TRUE, new String[]{"requirement"});
            String formVal = this.getModelValStr(propertyName);
            List<ComboItem> requirementItems = Lists.newArrayListWithCapacity(1);
            if (HRStringUtils.equals(formVal, "1")) {
                ComboItem onlineItem = new ComboItem();
                onlineItem.setCaption(new LocaleString(ResManager.loadKDString("线上提交", "ApplyMaterialEdit_0", "tdc-tjga-formplugin")));
                onlineItem.setValue("1");
                requirementItems.add(onlineItem);
                ComboItem offlineItem = new ComboItem();
                offlineItem.setCaption(new LocaleString(ResManager.loadKDString("线下提交", "ApplyMaterialEdit_1", "tdc-tjga-formplugin")));
                offlineItem.setValue("2");
                requirementItems.add(offlineItem);
            } else if (!HRStringUtils.equals(formVal, "2")
                    && !HRStringUtils.equals(formVal, "3")) {
                // This branch is reached for values other than 1, 2 and 3; only 4 adds an item, so
                // any other value, including null, gets no options.
                if (HRStringUtils.equals(formVal, "4")) {
                    ComboItem onlineItem = new ComboItem();
                    onlineItem.setCaption(new LocaleString(ResManager.loadKDString("线上提交", "ApplyMaterialEdit_0", "tdc-tjga-formplugin")));
                    onlineItem.setValue("1");
                    requirementItems.add(onlineItem);
                }
            } else {
                // Reached for form 2 or 3; the single item added here is offline submission with
                // value 2.
                ComboItem offlineItem = new ComboItem();
                offlineItem.setCaption(new LocaleString(ResManager.loadKDString("线下提交", "ApplyMaterialEdit_1", "tdc-tjga-formplugin")));
                offlineItem.setValue("2");
                requirementItems.add(offlineItem);
            }

            ComboEdit requirementComboEdit = this.getControl("requirement");
            requirementComboEdit.setComboItems(requirementItems);
            // The previous choice is cleared because it may not be in the rebuilt list.
            this.getModel().setValue("requirement", null);
        }

    }

}

/*
 * Routes list operations on assess plans to the matching confirm form services, refreshes the list
 * after terminate and endplan, and finishes an operation once its confirm popup returns.
 * beforeDoOperation hands terminate, delete and endplan to their service's
 * callValidatorBeforeDoOperation, and refresh calls updateAssessAndPassNum. closedCallBack matches
 * the popup's action id to an operation and, when iscofirm is true, calls the same service's
 * doOperationClosedCallBack. beforeBindData also calls updateAssessAndPassNum each time the list
 * binds.
 */
package kd.tdc.tjga.formplugin.web.assessplan;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.application.service.AssessPlanApplicationService;
import kd.tdc.tjga.business.domain.assessplan.service.AssessPlanBatchConfirmFormService;
import kd.tdc.tjga.business.domain.assessplan.service.AssessPlanBatchDeleteConfirmFormService;
import kd.tdc.tjga.business.domain.assessplan.service.AssessPlanBatchEndConfirmFormService;

/**
 * 评定方案列表
 */
public final class AssessPlanList extends HRDataBaseList {

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // All four services are built on every call, though each branch uses at most one.
    AssessPlanApplicationService assessPlanApplicationService =
            new AssessPlanApplicationService();
    AssessPlanBatchDeleteConfirmFormService assessPlanBatchDeleteConfirmFormService =
            new AssessPlanBatchDeleteConfirmFormService();
    AssessPlanBatchEndConfirmFormService assessPlanEndService = new AssessPlanBatchEndConfirmFormService();
    AssessPlanBatchConfirmFormService assessPlanBatchConfirmFormService =
            new AssessPlanBatchConfirmFormService();
    FormOperate source = (FormOperate) args.getSource();
    String operateKey = source.getOperateKey();
    // Operation keys not listed here get only the base class handling.
    if (HRStringUtils.equals(operateKey, "terminate")) {
      assessPlanBatchConfirmFormService.callValidatorBeforeDoOperation(args, operateKey, this);
    } else if (HRStringUtils.equals(operateKey, "delete")) {
      assessPlanBatchDeleteConfirmFormService.callValidatorBeforeDoOperation(args, operateKey, this);
    } else if (HRStringUtils.equals(operateKey, "refresh")) {
      assessPlanApplicationService.updateAssessAndPassNum();
    } else if (HRStringUtils.equals(operateKey, "endplan")) {
      assessPlanEndService.callValidatorBeforeDoOperation(args, operateKey, this);
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    FormOperate source = (FormOperate)args.getSource();
    String operateKey = source.getOperateKey();
    if (HRStringUtils.equals(operateKey, "terminate")) {
      // For terminate the selection is cleared and the list reloaded only when the operation
      // succeeded; endplan does this whatever the result.
      if (args.getOperationResult().isSuccess()) {
        ListView listView = (ListView)getView();
        listView.clearSelection();
        listView.refresh();
      }
    } else if (HRStringUtils.equals(operateKey, "endplan")) {
      ListView listView = (ListView)getView();
      listView.clearSelection();
      listView.refresh();
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    AssessPlanBatchDeleteConfirmFormService assessPlanBatchDeleteConfirmFormService =
            new AssessPlanBatchDeleteConfirmFormService();
    AssessPlanBatchEndConfirmFormService assessPlanEndService = new AssessPlanBatchEndConfirmFormService();
    AssessPlanBatchConfirmFormService assessPlanBatchConfirmFormService =
            new AssessPlanBatchConfirmFormService();
    // A popup closed without returning data, such as a cancelled end confirmation, stops here
    // before any action id is checked.
    Map<String, Object> returnData = Objects.isNull(evt.getReturnData()) ? null : (Map)evt.getReturnData();
    if (Objects.isNull(returnData)) {
      return;
    }
    String actionId = evt.getActionId();
    // Each branch needs both the action id and a true iscofirm; the action id confirm_end pairs
    // with the operation key endplan.
    if (HRStringUtils.equals(actionId, "confirm_terminate") && (Boolean)returnData.get("iscofirm")) {
      // The whole returned map is passed on together with the operation key to run.
      assessPlanBatchConfirmFormService.doOperationClosedCallBack(returnData, "terminate", this);
    } else if(HRStringUtils.equals(actionId, "confirm_delete") && (Boolean)returnData.get("iscofirm")) {
      assessPlanBatchDeleteConfirmFormService.doOperationClosedCallBack(returnData, "delete", this);
    } else if(HRStringUtils.equals(actionId, "confirm_end") && (Boolean)returnData.get("iscofirm")) {
      assessPlanEndService.doOperationClosedCallBack(returnData, "endplan", this);
    }
  }

  @Override
  public void beforeBindData(EventObject eventObject) {
    // Counts go through updateAssessAndPassNum before every bind, in addition to the explicit
    // refresh operation.
    super.beforeBindData(eventObject);
    AssessPlanApplicationService assessPlanApplicationService =
            new AssessPlanApplicationService();
    assessPlanApplicationService.updateAssessAndPassNum();
  }

}

/*
 * Tests the data-review edit form, its confirm form and the data-review list. The edit tests
 * replay datareview-edit, where consent opens the confirm form. The confirm form runs the consent
 * operation, and only on success does it close and refresh the review. The list test replays
 * datareview-list, then checks which status each linked bill opens in and what quick review writes
 * to the store.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** DataReviewEdit with DataReviewConfirmEditPlugin, and DataReviewList. */
class DataReviewTest extends PlatformTest {

    @Test
    void consentValidatesThenTheConfirmFormRunsItAndRefreshesTheReview() {
        FormView view = play(script("datareview-edit"));
        // The caption joins the form title and the applicant's name.
        assertEquals("资料复核-李明", view.state("form", "caption"));
        assertEffect("[tjga_datareview] value recheckres = 10");
        // The apply grade field is shown and the level field hidden.
        assertTrue(view.isVisible("applygrade"));
        assertFalse(view.isVisible("applyjoblevel"));
        // Consent on bill 701 succeeded, so the confirm form closed and the review was refreshed.
        assertEffect("operation consent of tjga_datareview [701]: success [701]");
        assertEffect("[tjga_datareview] operation refresh: success []");
        assertNull(Host.view("tjga_datareviewconfirm_ly"));
        // Attachments are exposed as maps whose url is built from the attachment id.
        assertEquals("[{\"id\":601,\"uid\":\"att-601\",\"name\":\"职称证书.pdf\",\"url\":\"http://localhost:8080/attachment/601\",\"description\":\"\"}]",
                JSON.toJSONString(view.state("attachmentpanelap", "attachments")));
    }

    @Test
    void aRefusedConsentKeepsTheConfirmFormOpenAndTheWorkflowPageSkipsThePermissionCheck() {
        JSONObject script = script("datareview-edit");
        // operationErrors, keyed by form and operation and then by bill id, makes consent on 701
        // fail with a message.
        script.put("operationErrors", JSON.parseObject("{\"tjga_datareview/consent\": {\"701\": \"复核人已变更\"}}"));
        play(script);
        assertNotNull(Host.view("tjga_datareviewconfirm_ly"));
        assertFalse(Host.effects().contains("[tjga_datareview] operation refresh: success []"));
        // Opened from the edit page, the confirm form gets no ishasright parameter.
        assertNull(Host.view("tjga_datareviewconfirm_ly").getFormShowParameter().getCustomParam("ishasright"));

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tjga_datareview");
        parameter.setPkId(702L);
        // With the workflow page as parent form, consent passes ishasright "true" to the confirm
        // form.
        parameter.setParentFormId("wf_task_blankhandlepage");
        Host.open(parameter, null).invokeOperation("consent");
        assertEquals("true", Host.view("tjga_datareviewconfirm_ly").getFormShowParameter().getCustomParam("ishasright"));
    }

    @Test
    void linksOpenByStatusAndQuickReviewSubmitsThePendingRowsWithTheDialogsResult() {
        FormView list = play(script("datareview-list"));
        assertEquals(List.of(701L, 702L, 703L), list.state("list", "rows"));
        String root = list.getFormShowParameter().getRootPageId();
        // A page id joins the form, the bill id and the root page id with underscores; 701 opens
        // for edit and 703 for view.
        assertEquals(OperationStatus.EDIT, Host.viewByPage("tjga_datareview_701_" + root).getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, Host.viewByPage("tjga_datareview_703_" + root).getFormShowParameter().getStatus());
        // Quick review writes status 20, result 10, the dialog's judgement and user 7 onto each
        // pending row.
        for (long id : new long[]{701, 702}) {
            DynamicObject review = Store.load("tjga_datareview", id);
            assertEquals("20 10 材料齐全 7", String.join(" ", review.getString("recheckstatus"), review.getString("recheckres"),
                    review.getString("recheckjudge"), review.getString("dealuser.id")));
        }
        // Bill 703 already carries the judgement and is never written again.
        assertEquals("材料齐全", Store.load("tjga_datareview", 703L).getString("recheckjudge"));
        assertFalse(Store.written().stream().anyMatch(line -> line.startsWith("tjga_datareview 703")));
        assertEffect("[tjga_datareview list] success: 提交成功");
    }
}

/*
 * Plays the exam-decider script over the decider list and form. It checks the listed rows and
 * cells, which decisions open read-only, the checks consent makes before running, and the AI
 * assistant process started on success. The second test changes the stored decider bill after the
 * form opens, to show that consent compares against the status stored now rather than the one
 * loaded.
 */
package kd.tdc.tjga.formplugin.web.exam.decider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

/** DexamDeciderList and ExamDeciderEditPlugin on tjga_deciderassess. */
class ExamDeciderEditPluginTest extends PlatformTest {

    @Test
    void ownDecisionsOpenByStatusAndConsentIsCheckedBeforeItRuns() {
        play(script("exam-decider"));
        assertEffect("[tjga_deciderassess list] list.rows = [91,92]");
        assertEffect("[tjga_deciderassess list] list.cells = {91:{\"examform\":\"考察评议\"},92:{\"examform\":\"考察评议\"}}");
        // A caption ending in He Er is taken as the decision opened in view mode and any other as
        // edit mode, so the first form opened is read-only and the second editable.
        assertEquals(List.of(OperationStatus.VIEW, OperationStatus.EDIT), effects("[tjga_deciderassess] form.caption").stream()
                .map(line -> line.endsWith("He Er") ? OperationStatus.VIEW : OperationStatus.EDIT).collect(Collectors.toList()));
        assertEffect("[tjga_deciderassess] labelap_handletimevalue.text = 2026-12-21 10:30:00");
        assertEffect("[tjga_deciderassess] ico_pass.visible = true");
        assertEquals(OperationStatus.EDIT, Host.view("tjga_deciderassess").getFormShowParameter().getStatus());
        assertEquals(List.of("[tjga_deciderassess] tip: 未找到对应的职级标准。", "[tjga_deciderassess] tip: 请按要求填写“决议结果”。"),
                effects("[tjga_deciderassess] tip"));
        assertEquals(List.of("[tjga_deciderassess] error: 综合评价输入超过最大长度限制。"), effects("[tjga_deciderassess] error"));
        // Two consents are cancelled by checks, one for a missing result and one for an overlong
        // evaluation, before the third succeeds.
        assertEquals(List.of("[tjga_deciderassess] operation consent: cancelled", "[tjga_deciderassess] operation consent: cancelled",
                "[tjga_deciderassess] operation consent: success []"), effects("[tjga_deciderassess] operation consent"));
        // The successful consent starts the assistant process with the result and a JSON map of
        // reviewer names to opinions.
        assertEquals(List.of("AI assistant: start process 5001 on page page1 {\"resolutionResult\":\"通过\",\"examineOpinion\":\"{\\\"Sun Qi\\\":"
                + "\\\"业绩突出，同意晋升。\\\"}\"}"), effects("AI assistant"));
    }

    @Test
    void aDecisionMadeElsewhereSinceOpeningIsNotConsentedAgain() {
        play(script("exam-decider", "[{\"hyperlink\": \"employee_name\", \"row\": 0}]"));
        FormView form = Host.view("tjga_deciderassess");
        form.getModel().setValue("deciderresult", "20");
        // Storing bill 91 with status 20 after the form opened models a decision made elsewhere,
        // so consent is refused with an error and cancelled.
        seed("tjga_deciderassess", "{\"id\": 91, \"assessapply\": 15, \"secuser\": 22, \"examinestatus\": \"20\"}");
        form.invokeOperation("consent");
        assertEquals(List.of("[tjga_deciderassess] error: 操作失败，该单据决议状态已更新，请重新打开页面。"), effects("[tjga_deciderassess] error"));
        assertEffect("[tjga_deciderassess] operation consent: cancelled");
    }
}

/*
 * Drives the button form service as it moves between evaluation contents and as it swaps the
 * evaluation for the error page. Each test opens a fresh PC view from the fixture, then checks the
 * content combo, the page cache, the stored sub-tasks and the forms the view was asked to show;
 * removeEvaluator deletes a content's stored sub-tasks so the service meets an evaluator who no
 * longer has that content.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.EvalOnlinePage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.common.dto.LoginParamDTO;

/** Jobs 6 and 7: moving between contents and the error page. */
class EvalOnlineContentTest {

    private static final EvalViewCacheService CACHE = new EvalViewCacheService();

    /**
     * The combo stores the content id as a string, which is why assertions compare with
     * String.valueOf of the id.
     */
    private static Object combo(FormView view) {
        return view.getModel().getValue("concombo");
    }

    /**
     * Deleting all stored sub-tasks of one content is how these tests stage an evaluator removed
     * from that content.
     */
    private static void removeEvaluator(long contentId) {
        SUB_TASKS.deleteByFilter(new QFilter("taskcontentid", "=", contentId).toArray());
    }

    @Test
    void nextContentGoesToTheFollowingContentAndWrapsAround() {
        FormView view = pc("1");
        BUTTONS.doNextContentOp(view, CONTENT_A);
        assertEquals(String.valueOf(CONTENT_B), combo(view));
        // Moving on from the last content wraps round to the first.
        BUTTONS.doNextContentOp(view, CONTENT_B);
        assertEquals(String.valueOf(CONTENT_A), combo(view));
        // An id that matches no content sets the combo to "0" rather than to any content.
        BUTTONS.doNextContentOp(view, 1L);
        assertEquals("0", combo(view));
    }

    @Test
    void movingOnMarksTheContentAndSkipsContentsDone() {
        FormView view = pc("1");
        LoginParamDTO login = MOB.getLoginParam(view);
        BUTTONS.turnNextBContent(view, TASK, login, CONTENT_A, "C");
        assertEquals(String.valueOf(CONTENT_B), combo(view));
        assertEquals("C", CACHE.getEvalOnlineDTOStatus(view, CONTENT_A));

        // Marking content B as D makes it count as finished, so leaving A skips B and wraps back
        // to A, whose cached status is overwritten with B.
        row(view, CONTENT_B).set("contentstatus", "D");
        BUTTONS.turnNextBContent(view, TASK, login, CONTENT_A, "B");
        assertEquals(String.valueOf(CONTENT_A), combo(view));
        assertEquals("B", CACHE.getEvalOnlineDTOStatus(view, CONTENT_A));
    }

    @Test
    void aRemovedEvaluatorGoesOnWithAContentStillLeft() {
        FormView view = pc("1");
        removeEvaluator(CONTENT_A);
        // oldContentId tells the service which content the evaluator lost, so it searches onwards
        // from there.
        view.getPageCache().put("oldContentId", String.valueOf(CONTENT_A));
        BUTTONS.evaluatorDelNextContent(view);
        assertEquals(String.valueOf(CONTENT_B), combo(view));
        // The combo's item list is rebuilt: it keeps the label of the remaining content and drops
        // that of the removed one.
        assertTrue(view.getPageCache().get("conItems").contains("Departments"));
        assertFalse(view.getPageCache().get("conItems").contains("Leaders"));

        // searching back from the last content
        view = pc("1");
        removeEvaluator(CONTENT_B);
        view.getPageCache().put("oldContentId", String.valueOf(CONTENT_B));
        BUTTONS.evaluatorDelNextContent(view);
        assertEquals(String.valueOf(CONTENT_A), combo(view));
        // With a single content left the combo is hidden.
        assertEquals(Boolean.FALSE, view.getVisible("concombo"));

        // without the removed content the first content left is taken and cached afresh
        view.getPageCache().remove("oldContentId");
        BUTTONS.evaluatorDelNextContent(view);
        assertEquals(String.valueOf(CONTENT_A), combo(view));
        // The cached id list and the status map are both cut down to the one content left.
        assertEquals("[" + CONTENT_A + "]", view.getPageCache().get("contentIds"));
        assertEquals(List.of(CONTENT_A), List.copyOf(CACHE.getEvalOnlineDTOListStatus(view).keySet()));
    }

    @Test
    void changingTheContentSavesTheOldContentFirst() {
        FormView view = pc("2");
        answer(view, CONTENT_A, A_NUM, PER_1, "9");
        LoginParamDTO login = MOB.getLoginParam(view);

        // Without an old content nothing is saved, so the sub-task's entry stays empty.
        BUTTONS.contentChange(view, task(), null, null);
        assertTrue(subTask(CONTENT_A, PER_1).getDynamicObjectCollection("entryentity").isEmpty());
        // Passing content A as the old content writes the typed answer of 9 into that sub-task's
        // numeric entry.
        BUTTONS.contentChange(view, task(), content(CONTENT_A), null);
        assertEquals(new BigDecimal("9"), entry(subTask(CONTENT_A, PER_1), A_NUM).getBigDecimal("numerical"));

        // getOldInfo reads the contents again and leaves the page and the store as they are
        String stored = List.of(SUB_TASKS.loadDynamicObjectArray(null)).toString();
        view.getModel().setValue("concombo", String.valueOf(CONTENT_B));
        BUTTONS.getOldInfo(view, login, String.valueOf(CONTENT_A), task(), null);
        assertEquals(String.valueOf(CONTENT_B), combo(view));
        assertEquals(stored, List.of(SUB_TASKS.loadDynamicObjectArray(null)).toString());
        view.getModel().setValue("concombo", "");
        // The content id is parsed as a number, so an empty string throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> BUTTONS.getOldInfo(view, login, "", task(), null));
    }

    @Test
    void theErrorPageTakesThePlaceOfTheEvaluation() {
        FormView view = pc("1");
        // With the task in its seeded state there is nothing to report: no form is shown and the
        // content panel stays visible.
        BUTTONS.evalTaskRollback(view);
        assertEquals(List.of(), view.getShownForms());
        assertEquals(Boolean.FALSE, view.getVisible("errorflex"));
        assertEquals(Boolean.TRUE, view.getVisible("contentflex"));

        // Task status F, then status A, a removed evaluator and a QR code already in use each open
        // one error page, and the messages below follow that call order.
        editTask(t -> t.set("evaltaskstatus", "F"));
        BUTTONS.evalTaskRollback(view);
        editTask(t -> t.set("evaltaskstatus", "A"));
        BUTTONS.evalTaskRollback(view);
        BUTTONS.evaluatorDelRollBack(view);
        BUTTONS.handleQRCodeUse(view);

        // In order: task ended, task not started, no evaluation task found, and QR code already
        // used by another device.
        assertEquals(List.of("评价任务已结束。", "评价任务未开始。", "抱歉，没有找到您的评价任务。", "该二维码已被其他设备使用。"),
            view.getShownForms().stream().map(p -> p.getCustomParam("errorMsg")).collect(Collectors.toList()));
        // Every error page opens inside the errorflex container, which then takes the place of the
        // content panel.
        for (FormShowParameter p : view.getShownForms()) {
            assertEquals("soeem_loginerrorpage_pc", p.getFormId());
            assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
            assertEquals("errorflex", p.getOpenStyle().getTargetKey());
        }
        assertEquals(Boolean.TRUE, view.getVisible("errorflex"));
        assertEquals(Boolean.FALSE, view.getVisible("contentflex"));
    }
}

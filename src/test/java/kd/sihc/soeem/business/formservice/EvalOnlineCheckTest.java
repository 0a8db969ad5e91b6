/*
 * Tests the checks the evaluation form runs before evaluating and before submitting: the common
 * and operation checks, the submit check with its evaluator cap, new-object detection, the
 * must-fill check and the collection of cached answers for submit-all. Each test opens a PC form,
 * changes stored task or sub-task records to create one condition, and asserts the returned flag,
 * whether the operation args were cancelled, and the confirm or tip texts with their callback ids.
 * LoggedInAgain clears the login IP after each test, since one test logs in from a device IP.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.EvalOnlinePage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

/** Job 1: the checks before evaluating and before submitting. */
@ExtendWith(LoggedInAgain.class)
class EvalOnlineCheckTest {

    /**
     * This tip appears whenever the evaluator's sub-task for the object can no longer be found;
     * its callback is "evaluatordel".
     */
    private static final String GONE = "抱歉，您的评价任务已失效。";

    /**
     * PER_1's stored sub-task is copied with id 0 and the given object, evaluator and status, then
     * saved. The tests then treat the copy as a further sub-task in content A.
     */
    private static void addSubTask(long objId, long evaluator, String status) {
        DynamicObject sub = subTask(CONTENT_A, PER_1);
        sub.set("id", 0L);
        sub.set("objinfoperentryid", objId);
        sub.set("evalinternalper", evaluator);
        sub.set("evalstatus", status);
        SUB_TASKS.saveOne(sub);
    }

    private static void setStatus(long objId, String status) {
        // Only sub-tasks of content A are changed, looked up by object through the fixture.
        DynamicObject sub = subTask(CONTENT_A, objId);
        sub.set("evalstatus", status);
        SUB_TASKS.saveOne(sub);
    }

    @Test
    void checksPassForTheEvaluatorOfAnOpenTask() {
        FormView view = pc("1");
        LoginParamDTO login = MOB.getLoginParam(view);
        DynamicObject t = task(), a = content(CONTENT_A);
        // Only the two required indicators of content A are answered, numeric 8 within the range 0
        // to 10 and option 1, so the must-fill check has nothing to name.
        answer(view, CONTENT_A, PER_1, A_NUM, "8", A_SINGLE, "1");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();

        assertTrue(BUTTONS.evalOnlineComValid(view, login, PER_1, t, a, null));
        BUTTONS.evalOnlineComValidOp(view, login, PER_1, t, a, null, args);
        assertTrue(BUTTONS.evalOnlineSubComValid(view, login, PER_1, t, a, null, args, false));
        assertTrue(BUTTONS.doObjAddValid(view, t, null));
        assertTrue(BUTTONS.doSubmitMustFillValid(view, PER_1, t, a, args, "1"));
        // The objects are passed in mode "1", but only PER_1 has answers, so only PER_1 is a key;
        // its five results match the five indicators of the content.
        Map<Long, List<ResultObjectDTO>> all = BUTTONS.doSubmitAllValid(view, "1", List.of(PER_1, PER_2), login, a);

        assertFalse(args.isCancel());
        assertEquals(List.of(), view.getConfirms());
        assertEquals(List.of(), view.getTips());
        assertEquals(Set.of(PER_1), all.keySet());
        assertEquals(5, all.get(PER_1).size());
        // the must-fill check saves the page before it reads it
        assertEquals("1", entry(subTask(CONTENT_A, PER_1), A_SINGLE).getString("singlechoice"));
    }

    @Test
    void aFailedCheckShowsItsTipWithTheCheckAsCallback() {
        // Each case opens a new view, moves the task status and the planned end the given number
        // of hours from now, and may delete every content A sub-task to remove the evaluator.
        Object[][] cases = {
            // task status, hours to the planned end, object, evaluator removed, tip, callback
            {"E", 1L, PER_1, true, GONE, "evaluatordel"},
            // a removed evaluator of a task not open yet meets the task's own check
            {"A", 1L, PER_1, true, "评价任务未开始。", "taskstatus"},
            {"E", -1L, PER_1, false, "评价任务已结束。", "taskstatus"},
            {"E", 1L, 71009L, false, "该被评价对象已被移除。", "evalobjdel"}};
        for (Object[] c : cases) {
            FormView view = pc("1");
            editTask(t -> {
                t.set("evaltaskstatus", c[0]);
                // -1 puts the planned end one hour in the past: now - 3,600,000 ms.
                t.set("planenddate", new Date(System.currentTimeMillis() + (Long) c[1] * 3600_000L));
            });
            if ((Boolean) c[3]) {
                SUB_TASKS.deleteByFilter(new QFilter("taskcontentid", "=", CONTENT_A).toArray());
            }
            assertFalse(BUTTONS.evalOnlineComValid(view, MOB.getLoginParam(view), (Long) c[2], task(), content(CONTENT_A), null));
            assertEquals(List.of(c[4]), view.getConfirms());
            assertEquals(List.of(c[5]), callBacks(view));
        }
    }

    @Test
    void aQrCodeUsedElsewhereOrGoneStopsWithoutCancelling() {
        // The device IP matches the IP stored below on PER_1's sub-task but not on PER_2's.
        RequestContext.get().setLoginIP("10.0.0.1");
        // Each pass seeds again, so the second pass starts from the same store as the first.
        for (boolean evaluatorKept : new boolean[] {true, false}) {
            seed();
            editTask(t -> {
                t.set("realorcryptonym", "2");
                DynamicObject c = t.getDynamicObjectCollection("contententryentity").get(0);
                c.set("anonmode", "20");
                c.set("nologinsetting", "4");
                if (evaluatorKept) {
                    // Only in the first pass is the evaluator kept in the content's anonymous
                    // evaluator list; without it the second pass gets the evaluator-removed tip.
                    c.getDynamicObjectCollection("evaluatoranonsubentry").addNew().set("id", EVALUATOR);
                }
            });
            // the code was answered for the second person from another device
            for (DynamicObject sub : SUB_TASKS.loadDynamicObjectArray(null)) {
                sub.set("evaluatoranonentryid", EVALUATOR);
                sub.set("clientip", sub.getLong("objinfoperentryid") == PER_2 ? "10.0.0.9" : "10.0.0.1");
                SUB_TASKS.saveOne(sub);
            }
            FormView view = openPc();
            LoginParamDTO login = MOB.getLoginParam(view);
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();

            assertFalse(BUTTONS.evalOnlineComValid(view, login, PER_1, task(), content(CONTENT_A), null));
            assertFalse(BUTTONS.evalOnlineSubComValid(view, login, PER_1, task(), content(CONTENT_A), null, args, false));

            // Neither check cancels the args; each one adds the same tip and callback, which is
            // why every list has two entries.
            assertFalse(args.isCancel());
            String tip = evaluatorKept ? "该二维码已被其他设备使用。" : GONE;
            String code = evaluatorKept ? "qrcodefinishuse" : "evaluatordel";
            assertEquals(List.of(tip, tip), view.getConfirms());
            assertEquals(List.of(code, code), callBacks(view));
        }
    }

    @Test
    void operationChecksCancelTheOperation() {
        FormView view = pc("1");
        LoginParamDTO login = MOB.getLoginParam(view);
        DynamicObject t = task(), a = content(CONTENT_A);
        // With PER_1 at "C", the operation check cancels for PER_1 but not for PER_2, which is
        // still "B".
        setStatus(PER_1, "C");
        BeforeDoOperationEventArgs other = new BeforeDoOperationEventArgs();
        BUTTONS.evalOnlineComValidOp(view, login, PER_2, t, a, null, other);
        BeforeDoOperationEventArgs done = new BeforeDoOperationEventArgs();
        BUTTONS.evalOnlineComValidOp(view, login, PER_1, t, a, null, done);
        assertFalse(other.isCancel());
        assertTrue(done.isCancel());
        // submitting all stops only once every object is done
        assertTrue(BUTTONS.evalOnlineSubComValid(view, login, 0L, t, a, null, null, true));
        setStatus(PER_2, "D");
        assertFalse(BUTTONS.evalOnlineSubComValid(view, login, 0L, t, a, null, null, true));
        assertEquals(List.of("evalfinish", "evalfinish"), callBacks(view));

        // a content for one evaluator that another evaluator has submitted
        view = pc("1");
        // Content A is now capped at one evaluator, and another evaluator, 79001, holds a
        // submitted sub-task for PER_1.
        editTask(s -> s.getDynamicObjectCollection("contententryentity").get(0).set("evaluatornummax", 1));
        addSubTask(PER_1, 79001L, "C");
        BeforeDoOperationEventArgs full = new BeforeDoOperationEventArgs();
        assertFalse(BUTTONS.evalOnlineSubComValid(view, login, PER_1, t, a, null, full, false));
        assertTrue(full.isCancel());
        assertEquals(List.of("评价人数已达上限，不能再提交。"), view.getConfirms());
        // an evaluator already counted may go on
        setStatus(PER_2, "C");
        // Here PER_2 is submitted by this evaluator too, so the same check on PER_1 passes, and
        // null args are accepted.
        assertTrue(BUTTONS.evalOnlineSubComValid(view, login, PER_1, t, a, null, null, false));

        // Deleting all of the evaluator's sub-tasks makes the operation check cancel; its tip is
        // the second confirm, after the cap tip.
        SUB_TASKS.deleteByFilter(new QFilter("evalinternalper", "=", EVALUATOR).toArray());
        BeforeDoOperationEventArgs gone = new BeforeDoOperationEventArgs();
        BUTTONS.evalOnlineComValidOp(view, login, PER_1, t, a, null, gone);
        assertTrue(gone.isCancel());
        assertEquals(GONE, view.getConfirms().get(1));
    }

    @Test
    void objectsNewlyAddedForTheEvaluatorStopTheSubmit() {
        FormView view = pc("1");
        editTask(t -> {
            // Three persons are added to content A, two named "Ann" and one, 71005, named "Bo".
            for (long id : new long[] {71003L, 71004L, 71005L}) {
                DynamicObject p = t.getDynamicObjectCollection("contententryentity").get(0)
                    .getDynamicObjectCollection("objinfopersubentry").addNew();
                p.set("id", id);
                p.set("pername", id == 71005L ? "Bo" : "Ann");
                p.set("pernumber", "P" + id);
            }
        });
        addSubTask(71003L, EVALUATOR, "B");
        addSubTask(71004L, EVALUATOR, "B");
        // another evaluator's
        addSubTask(71005L, 79001L, "B");

        assertFalse(BUTTONS.doObjAddValid(view, task(), null));

        assertEquals(List.of("提交失败\nLeaders：检测到新增被测评对象“AnnP71003”、“AnnP71004”，请对新增的被测评对象进行评价。"),
            view.getConfirms());
        assertEquals(List.of("addnewobj"), callBacks(view));
    }

    @Test
    void mustFillCheckNamesTheIndicatorsLeftOpenOrWithoutReason() {
        FormView view = pc("1");
        DynamicObject t = task(), a = content(CONTENT_A);
        // The numeric indicator is left open and option 3 is chosen without a reason, so the tip
        // names both required indicators, 11 and 12.
        answer(view, CONTENT_A, PER_1, A_SINGLE, "3", A_TEXT, "fine");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();

        assertFalse(BUTTONS.doSubmitMustFillValid(view, PER_1, t, a, args, "1"));

        assertTrue(args.isCancel());
        assertEquals(List.of("请按要求评价指标Indicator 11、Indicator 12。"), view.getTips());
        // The text answer is stored even though the check failed.
        assertEquals("fine", entry(subTask(CONTENT_A, PER_1), A_TEXT).getString("shortanswer"));
        // After the numeric value is answered and option 3 is given with a reason, the check
        // passes, and null args are accepted.
        answer(view, CONTENT_A, PER_1, A_NUM, "4", A_SINGLE, "3|late");
        assertTrue(BUTTONS.doSubmitMustFillValid(view, PER_1, t, a, null, "1"));
    }

    @Test
    void submitAllTakesTheCachedAnswersOfTheContentsObjects() {
        FormView view = pc("2");
        // In mode "2" the answers are given per indicator, each followed by object and value
        // pairs.
        answer(view, CONTENT_A, A_NUM, PER_1, "8", PER_2, "3");
        answer(view, CONTENT_A, A_SINGLE, PER_2, "2");
        LoginParamDTO login = MOB.getLoginParam(view);

        // Even in mode "2", where indicator ids are passed, the result is keyed by object; the
        // second entry for PER_2 holds its single choice "2".
        Map<Long, List<ResultObjectDTO>> byIndicator = BUTTONS.doSubmitAllValid(view, "2", List.of(A_NUM, A_SINGLE), login,
            content(CONTENT_A));
        assertEquals(Set.of(PER_1, PER_2), byIndicator.keySet());
        assertEquals("2", byIndicator.get(PER_2).get(1).getSingleChoice());

        // cached answers of an object not in the content are dropped
        view.getPageCache().put(String.valueOf(CONTENT_A), "{\"71009\":{\"71011\":{\"indicatorId\":71011}}}");
        assertEquals(Map.of(), BUTTONS.doSubmitAllValid(view, "1", List.of(71009L, PER_1), login, content(CONTENT_A)));
    }
}

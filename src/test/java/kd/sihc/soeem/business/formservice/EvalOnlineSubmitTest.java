/*
 * Checks that waiving or submitting an evaluated object writes the new status and total to the
 * stored sub-task record and the tracking record in "bes_trackevalobjper". The same change must
 * show in the page's JSON cache, the left-panel object row, the submit button, the paper view and
 * the confirm prompts. afterDoOp only raises a confirm after a successful operation whose key it
 * handles. The confirm callbacks, tips and visibility are read back from the test form.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.EvalOnlinePage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;

/** Jobs 4 and 5: waiving and submitting an evaluated object. */
@ExtendWith(LoggedInAgain.class)
class EvalOnlineSubmitTest {

    /**
     * Reads the tracking records that waiving and submitting update.
     */
    private static final HRBaseServiceHelper TRACKS = new HRBaseServiceHelper("bes_trackevalobjper");
    /**
     * A successful operation result, passed to afterDoOp to stand for an operation that succeeded.
     */
    private static final OperationResult OK = new OperationResult();

    static {
        OK.setSuccess(true);
    }

    /**
     * Scans every tracking record for the given object id and returns null when none exists, which
     * the anonymous test uses to check that nothing was written.
     */
    private static DynamicObject track(long objId) {
        for (DynamicObject track : TRACKS.loadDynamicObjectArray(null)) {
            if (track.getLong("objinfoperentryid") == objId) {
                return track;
            }
        }
        return null;
    }

    /**
     * The page's JSON cache of object statuses and scores.
     */
    private static String cache(IFormView view) {
        return view.getPageCache().get(EvalViewCacheService.CACHE_KEY);
    }

    @Test
    void waivingAnObjectClearsItsAnswersAndRefreshesTheResults() {
        FormView view = pc("1");
        LoginParamDTO login = MOB.getLoginParam(view);
        answer(view, CONTENT_A, PER_1, A_NUM, "8", A_SINGLE, "1");
        // Saves first, so the waiver has stored answers to clear.
        MOB.saveData(view, login, PER_1, CONTENT_A);
        // after the waiver operation (and "muldosubmit") the plug-in asks before it waives
        BUTTONS.afterDoOp(view, "dowaiver", OK, null);
        BUTTONS.afterDoOp(view, "muldosubmit", OK, null);

        // After the waiver, person 1's sub-task is marked "D" and its total and answers are
        // cleared. Its tracking record counts one waiver, while person 2 stays at "B".
        BUTTONS.doWaiver(view, task(), content(CONTENT_A), null, PER_1, "10", login);

        DynamicObject sub = subTask(CONTENT_A, PER_1);
        assertEquals("D", sub.getString("evalstatus"));
        assertNull(sub.get("totalscore"));
        assertNull(entry(sub, A_NUM).get("numerical"));
        assertNull(entry(sub, A_SINGLE).get("singlechoice"));
        assertEquals("D", track(PER_1).getString("evalstatus"));
        assertEquals(1L, track(PER_1).getLong("waivernum"));
        assertEquals("B", track(PER_2).getString("evalstatus"));
        // The cached JSON holds the waived object with status "D" and a score of 0.00.
        assertTrue(cache(view).contains("\"P001\",\"status\":\"D\",\"score\":0.00}"));
        DynamicObject obj = row(view, CONTENT_A).getDynamicObjectCollection("objsubentryentity").get(0);
        assertEquals(List.of("D", new BigDecimal("0.00")), List.of(obj.getString("evalstatus"), obj.get("score")));
        assertEquals(Boolean.FALSE, view.getVisible("submitbutton"));
        assertEquals(List.of("弃权成功。"), view.getTips());
        String ask = "弃权后将清空已有评价信息并不允许再修改，确定继续？";
        assertEquals(List.of(ask, ask), view.getConfirms());
        assertEquals(List.of("dowaiver", "dowaiver"), callBacks(view));
        // The waiver sets the "cache_dowaiver" page-cache key to "1".
        assertEquals("1", view.getPageCache().get("cache_dowaiver"));
        // The model reports no unsaved data after the cleared answers are applied.
        assertFalse(((AbstractFormDataModel) view.getModel()).isDataChanged());
    }

    @Test
    void anonymousEvaluatorsWaiveOnTheFormOnly() {
        seed();
        // Anonymous evaluation with anonmode "20" and no option scoring.
        editTask(t -> {
            t.set("realorcryptonym", "2");
            DynamicObject c = t.getDynamicObjectCollection("contententryentity").get(0);
            c.set("anonmode", "20");
            c.set("indicatorevaltype", "10");
        });
        FormView view = openPc();
        new EvalViewFormService().generateLeftFlex(view);
        // Building the left panel caches the evaluator kind "8".
        assertEquals("8", view.getPageCache().get("cache_evaluatorenum"));

        // Here the waiver only changes the form. The stored sub-task keeps "B", no tracking record
        // is created, and the cached JSON gets status "D" with no score field.
        BUTTONS.doWaiver(view, task(), content(CONTENT_A), null, PER_1, "10", MOB.getLoginParam(view));

        assertEquals("B", subTask(CONTENT_A, PER_1).getString("evalstatus"));
        assertNull(track(PER_1));
        assertTrue(cache(view).contains("\"P001\",\"status\":\"D\"}"));
    }

    @Test
    void submittingStoresTheStatusAndTotalAndShowsTheObjectDone() {
        FormView view = pc("1");
        LoginParamDTO login = MOB.getLoginParam(view);
        answer(view, CONTENT_A, PER_1, A_NUM, "7.5", A_SINGLE, "2");

        // Submitting writes the data. afterDoOp is then called three times, but only the
        // successful "dosubmitall" raises the confirm, so exactly one prompt and one callback are
        // recorded.
        BUTTONS.doSubmitOperation(view, PER_1, "10", login, task(), content(CONTENT_A));
        BUTTONS.afterDoOp(view, "dosubmitall", OK, null);
        // a failed operation or another one asks nothing
        BUTTONS.afterDoOp(view, "dosubmitall", new OperationResult(), null);
        BUTTONS.afterDoOp(view, "dosubmit", OK, null);

        DynamicObject sub = subTask(CONTENT_A, PER_1);
        assertEquals("C", sub.getString("evalstatus"));
        // 13.50 is 7.5 plus option 2's value of 6, stored on both the sub-task and the tracking
        // record.
        assertEquals(new BigDecimal("13.50"), sub.getBigDecimal("totalscore"));
        // the option's score is stored with the choice
        assertEquals(new BigDecimal("6"), entry(sub, A_SINGLE).getBigDecimal("numerical"));
        assertEquals(new BigDecimal("13.50"), track(PER_1).getBigDecimal("totalscore"));
        assertEquals("C", track(PER_1).getString("evalstatus"));
        DynamicObject obj = row(view, CONTENT_A).getDynamicObjectCollection("objsubentryentity").get(0);
        assertEquals("C", obj.getString("evalstatus"));
        assertEquals(new BigDecimal("13.50"), obj.get("score"));
        assertEquals(Boolean.FALSE, view.getVisible("submitbutton"));
        // The paper view also switches to "C", and its answer entry is disabled.
        IFormView paper = PaperPageHelper.getPaperView(view);
        assertEquals("C", paper.getModel().getValue("evalstatus"));
        assertEquals(Boolean.FALSE, ((FormView) paper).getEnable("entryentity"));
        assertEquals(List.of("提交后将不再允许修改，确定提交？"), view.getConfirms());
        assertEquals(List.of("dosubmitall"), callBacks(view));
    }

    @Test
    void evaluatorsNotNamedBeforehandSubmitByTheirDevice() {
        // The login IP is set before seeding, because submission copies it into the new sub-task.
        RequestContext.get().setLoginIP("10.0.0.7");
        seed();
        // Removing every sub-task means submission has to create one for this evaluator.
        SUB_TASKS.deleteByFilter(null);
        editTask(t -> {
            t.set("realorcryptonym", "2");
            DynamicObject c = t.getDynamicObjectCollection("contententryentity").get(0);
            // specificevaluator "20" means evaluators are not named beforehand.
            c.set("specificevaluator", "20");
            // a content without a total indicator
            c.getDynamicObjectCollection("indicatorsubentry").removeIf(ind -> ind.getLong("id") == A_TOTAL);
        });
        FormView view = openPc();
        new EvalViewFormService().generateLeftFlex(view);
        answer(view, CONTENT_A, PER_2, A_NUM, "5");

        BUTTONS.doSubmitOperation(view, PER_2, "10", MOB.getLoginParam(view), task(), content(CONTENT_A));

        DynamicObject[] subs = SUB_TASKS.loadDynamicObjectArray(null);
        // Exactly one sub-task is created, stamped with the request's login IP.
        assertEquals(1, subs.length);
        assertEquals("10.0.0.7", subs[0].getString("clientip"));
        assertEquals("C", subs[0].getString("evalstatus"));
        assertEquals(new BigDecimal("5"), entry(subs[0], A_NUM).getBigDecimal("numerical"));
        assertEquals("C", track(PER_2).getString("evalstatus"));
        // With no total indicator, the tracking record gets a status but no total score.
        assertNull(track(PER_2).get("totalscore"));
    }
}

/*
 * Drives PaperPageHelper through the mobile and PC evaluation form services and checks what the
 * paper page shows, what it caches and what it saves. The static helpers are shared with
 * OneEvalManyWorkerTest through a static import. paper resolves the current paper page, content
 * takes the first content row, and cell and column read the paper's "entryentity" grid. cached
 * reads the page-cache entry under a content id back into a two-level map, and answer finds a
 * stored answer row in a sub-task. Plain seed() gives one tab per object, seed("2") one tab per
 * indicator, and the PC tests use the left indicator list and load by object.
 */
package kd.sihc.soeem.business.formservice.evalonline;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobEditFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

/** Job 4 of issue 8: the paper page, driven by the evaluation forms. */
@ExtendWith(LoggedInAgain.class)
class PaperPageHelperTest {

    /**
     * JUnit makes a fresh test instance for each test method by default, so each test gets its own
     * service.
     */
    private final EvalOnlineMobEditFormService edit = new EvalOnlineMobEditFormService();

    /**
     * The cast lets tests read the show parameter and enable state; the helper gives null before
     * any paper page exists, as the indicator-tab test checks.
     */
    static FormView paper(IFormView view) {
        return (FormView) PaperPageHelper.getPaperView(view);
    }

    /** The form's row of content A. */
    static DynamicObject content(IFormView view) {
        return view.getModel().getEntryEntity("contententryentity").get(0);
    }

    static Object cell(IFormView view, String field, int row) {
        return paper(view).getModel().getValue(field, row);
    }

    /**
     * Reads the field from every paper row, in row order.
     */
    static List<Object> column(IFormView view, String field) {
        return paper(view).getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * The outer key is the object and the inner the indicator when tabs are per object; with
     * indicator tabs it is the other way round, as the tests index it.
     */
    static Map<Long, Map<Long, ResultObjectDTO>> cached(IFormView view, long contentId) {
        return BesSerializationUtils.deserialize(view.getPageCache().get(String.valueOf(contentId)),
            new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
            });
    }

    /**
     * Gives null when the sub-task has no answer row for the indicator, which the tests use to
     * show that nothing was saved.
     */
    static DynamicObject answer(long contentId, long objId, long indicatorId) {
        return subTask(contentId, objId).getDynamicObjectCollection("entryentity").stream()
            .filter(r -> r.getLong("evalindicatorentryid") == indicatorId).findFirst().orElse(null);
    }

    @Test
    void objectTabsRecordThePaperAnswersAndLoadThemBack() {
        seed();
        FormView view = openMobile();
        // With plain seeding the paper opens in edit status on the first object, PER_1.
        edit.reloadMobView(view, CONTENT_A, false);
        FormView paper = paper(view);
        assertEquals(OperationStatus.EDIT, paper.getFormShowParameter().getStatus());
        assertEquals(PER_1, paper.getModel().getValue("evalobjid"));
        // One row per indicator in this order, so row 0 is numerical, 1 single choice, 2 multiple
        // choice, 3 text and 4 the total.
        assertEquals(List.of(A_NUM, A_SINGLE, A_MULTI, A_TEXT, A_TOTAL), column(view, "indicatorid"));
        assertEquals("Indicator 12", cell(view, "name", 1));
        assertEquals("layoutMob", cell(view, "layout", 0));
        paper.getModel().setValue("score", new BigDecimal(7), 0);
        paper.getModel().setValue("sin_selectbox", "3", 1);
        paper.getModel().setValue("reason", "low", 1);
        // Ticking the choices at indexes 0 and 2 is recorded as the multiple-choice text "1,3".
        paper.getModel().setValue("mul_selecticon_dire0", true, 2);
        paper.getModel().setValue("mul_selecticon_dire2", true, 2);
        paper.getModel().setValue("evaluate", "fine", 3);

        // A per-object tab key is "evatabpage_" followed by the object id and "_1".
        String tab2 = "evatabpage_" + PER_2 + "_1";
        // Leaving PER_1's tab records its answers in the cache, in the content row's result grid
        // and in its sub-task.
        edit.setTabContent(view, tab2, false);
        assertEquals(PER_2, paper(view).getModel().getValue("evalobjid"));
        assertNull(cell(view, "score", 0));
        Map<Long, ResultObjectDTO> recorded = cached(view, CONTENT_A).get(PER_1);
        assertEquals(new BigDecimal(7), recorded.get(A_NUM).getNumerical());
        assertEquals("low", recorded.get(A_SINGLE).getReason());
        assertEquals("1,3", recorded.get(A_MULTI).getMultipleChoice());
        assertEquals("fine", recorded.get(A_TEXT).getEvaluate());
        // Result rows are keyed by "unicode", the object id and indicator id joined by an
        // underscore.
        assertTrue(content(view).getDynamicObjectCollection("resultsubentryentity").stream()
            .anyMatch(r -> (PER_1 + "_" + A_MULTI).equals(r.getString("unicode")) && "1,3".equals(r.getString("multiplechoice"))));
        // the previous object was saved as a draft with its total (number 7 + option 3 scoring 2)
        assertEquals("3", answer(CONTENT_A, PER_1, A_SINGLE).getString("singlechoice"));
        assertEquals(new BigDecimal("9.00"), subTask(CONTENT_A, PER_1).getBigDecimal("totalscore"));
        assertEquals("B", subTask(CONTENT_A, PER_1).getString("evalstatus"));

        // Going back to the first tab shows PER_1 again, its answers loaded from what was
        // recorded.
        edit.setTabContent(view, "tabpageap_0", false);
        assertEquals(PER_1, paper(view).getModel().getValue("evalobjid"));
        assertEquals(List.of(new BigDecimal(7), "3", "low"), List.of(cell(view, "score", 0), cell(view, "sin_selectbox", 1), cell(view, "reason", 1)));
        assertEquals(List.of(true, true), List.of(cell(view, "mul_selecticon_dire0", 2), cell(view, "mul_selecticon_dire2", 2)));
        assertEquals("fine", cell(view, "evaluate", 3));
        // The total row shows the 9.00 saved with the draft.
        assertEquals(new BigDecimal("9.00"), cell(view, "score", 4));
    }

    @Test
    void aSubmittedObjectIsNotSavedAgainWhenTheContentChanges() {
        seed();
        // The login address is given to PER_1's sub-task below along with status "C", together
        // with the anonymous settings on the task and its contents.
        RequestContext.get().setLoginIP("device-7");
        editTask(t -> {
            t.set("realorcryptonym", "2");
            t.getDynamicObjectCollection("contententryentity").forEach(c -> Map.of("anonmode", "20", "nologinsetting", "4").forEach(c::set));
        });
        DynamicObject sub = subTask(CONTENT_A, PER_1);
        sub.set("clientip", "device-7");
        sub.set("evalstatus", "C");
        SUB_TASKS.saveOne(sub);
        FormView view = openMobile();
        // The content combo selects content B before the reload, so the paper moves to ORG_1,
        // content B's first object.
        view.getModel().setValue("concombo", String.valueOf(CONTENT_B));
        edit.reloadMobView(view, CONTENT_B, false);
        assertEquals(ORG_1, paper(view).getModel().getValue("evalobjid"));
        // PER_1's submitted status "C" survives leaving content A, so it was not saved again as a
        // draft.
        assertEquals("C", subTask(CONTENT_A, PER_1).getString("evalstatus"));
    }

    @Test
    void indicatorTabsShowOneIndicatorAcrossObjects() {
        seed("2");
        FormView view = openMobile();
        // In indicator-tab mode no paper page exists until an indicator tab is chosen.
        assertNull(PaperPageHelper.getPaperView(view));
        String single = "evatabpage_" + A_SINGLE + "_1";
        edit.setTabContent(view, single, false);
        assertEquals(A_SINGLE, paper(view).getModel().getValue("evalindicatorid"));
        // Each paper row is one object, named after it.
        assertEquals(List.of(PER_1, PER_2), column(view, "evnlonobjid"));
        assertEquals(List.of("Person 1", "Person 2"), column(view, "name"));
        paper(view).getModel().setValue("sin_selectbox", "1", 0);
        paper(view).getModel().setValue("sin_selectbox", "2", 1);

        // Leaving the single-choice tab caches its answers per object and saves them into each
        // object's sub-task.
        edit.setTabContent(view, "evatabpage_" + A_MULTI + "_2", false);
        assertEquals(A_MULTI, paper(view).getModel().getValue("evalindicatorid"));
        Map<Long, ResultObjectDTO> recorded = cached(view, CONTENT_A).get(A_SINGLE);
        assertEquals(List.of("1", "2"), List.of(recorded.get(PER_1).getSingleChoice(), recorded.get(PER_2).getSingleChoice()));
        assertEquals("2", answer(CONTENT_A, PER_2, A_SINGLE).getString("singlechoice"));

        // Coming back to the single-choice tab fills the rows again from the cache.
        edit.setTabContent(view, single, false);
        assertEquals(List.of("1", "2"), column(view, "sin_selectbox"));
    }

    @Test
    void pcLeftListOpensTheIndicatorPaperAndSavingReloadsIt() {
        seed("2");
        FormView pc = openPc();
        new EvalViewFormService().generateLeftFlex(pc);
        // The left list gets one row for each of the five indicators.
        assertEquals(5, pc.getModel().getEntryEntity("indinfoentity").size());
        assertEquals(A_NUM, paper(pc).getModel().getValue("evalindicatorid"));
        assertEquals("2", paper(pc).getModel().getValue("terminal"));
        assertEquals(List.of("10", "10"), column(pc, "layout"));
        paper(pc).getModel().setValue("score", new BigDecimal(4), 1);
        DynamicObject content = content(pc);
        // Records the grid's A_NUM answers; clearing the cell afterwards shows that the reload for
        // PER_2 takes its score from the record, not the grid.
        PaperPageHelper.recordResultByIndicatorForButton(A_NUM, content, pc);
        paper(pc).getModel().setValue("score", null, 1);
        new EvalOnlineMobFormService().loadResultByOperate(pc, PER_2);
        assertEquals(new BigDecimal(4), cell(pc, "score", 1));
    }

    @Test
    void pcObjectPaperLoadsTheStoredAnswersOfTheObjectChosen() {
        seed();
        // A numerical answer of 8 for PER_2 goes straight into the stored sub-task, with nothing
        // cached, so the later load can only come from storage.
        DynamicObject sub = subTask(CONTENT_A, PER_2);
        DynamicObject saved = sub.getDynamicObjectCollection("entryentity").addNew();
        saved.set("evalindicatorentryid", A_NUM);
        saved.set("indicatortype", "C");
        saved.set("numerical", new BigDecimal(8));
        SUB_TASKS.saveOne(sub);
        FormView pc = openPc();
        // Opens the paper of content A on its first object, PER_1.
        PaperPageHelper.showPaperPage(pc, String.valueOf(CONTENT_A), "2", "B");
        assertEquals(PER_1, paper(pc).getModel().getValue("evalobjid"));
        // Loading PER_2 switches the paper to that object and fills row 0 with the stored 8.
        new EvalOnlineMobFormService().loadResultByOperate(pc, PER_2);
        assertEquals(PER_2, paper(pc).getModel().getValue("evalobjid"));
        assertEquals(new BigDecimal(8), cell(pc, "score", 0));
    }

    @Test
    void answersAreRecordedOnlyForWhatThePaperShows() {
        seed();
        // Both objects are submitted, so the paper opens in view status with its grid disabled.
        for (long obj : new long[] {PER_1, PER_2}) {
            DynamicObject sub = subTask(CONTENT_A, obj);
            sub.set("evalstatus", "C");
            SUB_TASKS.saveOne(sub);
        }
        FormView view = openMobile();
        edit.reloadMobView(view, CONTENT_A, false);
        FormView paper = paper(view);
        assertEquals(OperationStatus.VIEW, paper.getFormShowParameter().getStatus());
        assertFalse(paper.getEnable("entryentity"));
        assertEquals("C", paper.getModel().getValue("evalstatus"));
        String tab2 = "evatabpage_" + PER_2 + "_1";
        edit.setTabContent(view, tab2, false);
        // The model still takes a value even though the grid is disabled, which gives PER_2 an
        // answer to record.
        paper.getModel().setValue("score", new BigDecimal(5), 0);

        // reloaded in place, the form is back on person 1 while the paper still shows person 2
        edit.reloadMobView(view, CONTENT_A, true);
        // The switch records under the object the paper shows, PER_2, and leaves PER_1's numerical
        // answer empty.
        edit.setTabContent(view, tab2, false);
        assertEquals(new BigDecimal(5), cached(view, CONTENT_A).get(PER_2).get(A_NUM).getNumerical());
        assertNull(cached(view, CONTENT_A).get(PER_1).get(A_NUM).getNumerical());
    }
}

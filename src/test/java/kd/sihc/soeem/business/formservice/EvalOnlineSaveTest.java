/*
 * Checks how answers end up in the evaluator's sub-tasks for a content and object, and in the
 * form's page cache under the content id. The helpers answer through the paper page or build group
 * pages with fixed rows. saveData saves what was recorded, while cacheDataOrSave and
 * cacheDataNoSave read a list of page ids, cache the answers and store them. Response mode "1"
 * keys the cache by object and then indicator, and mode "2" by indicator and then object. Totals
 * are kept to two decimals on the sub-task and on the total indicator's row.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.EvalOnlinePage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

/** Job 2: saving the answers into the evaluator's sub-tasks and the page cache. */
@ExtendWith(LoggedInAgain.class)
class EvalOnlineSaveTest {

    /**
     * The group page form used to build answer pages in these tests.
     */
    private static final String GROUP_PAGE = "soeem_evalonline_m_group_mob";

    /**
     * The cache methods take page ids rather than views, so only the id of the built page is
     * returned.
     */
    private static String page(FormView view, Object[]... rows) {
        return childPage(view, GROUP_PAGE, rows).getPageId();
    }

    /**
     * Gives null when the sub-task has no row for the indicator, which is how the tests see that
     * nothing was stored.
     */
    private static BigDecimal stored(long objId, long indicatorId) {
        DynamicObject entry = entry(subTask(CONTENT_A, objId), indicatorId);
        return entry == null ? null : entry.getBigDecimal("numerical");
    }

    /**
     * The form's cache entry for content A, a JSON text.
     */
    private static String cached(FormView view) {
        return view.getPageCache().get(String.valueOf(CONTENT_A));
    }

    @Test
    void savingAnObjectStoresItsAnswersAndTotal() {
        FormView view = pc("1");
        answer(view, CONTENT_A, PER_1, A_NUM, "7.5", A_SINGLE, "2", A_MULTI, "1,3", A_TEXT, "good");

        // Saving one object touches only that object's sub-task; PER_2 keeps an empty entry list.
        MOB.saveData(view, MOB.getLoginParam(view), PER_1, CONTENT_A);

        DynamicObject sub = subTask(CONTENT_A, PER_1);
        // A saved sub-task gets status "B". Its total of 13.50 goes to the sub-task, the total
        // indicator's row, the "EVAL_ONLINE_OBJ_ID_TOTAL" cache entry and the content row's first
        // object line.
        assertEquals("B", sub.getString("evalstatus"));
        assertEquals(new BigDecimal("13.50"), sub.getBigDecimal("totalscore"));
        assertEquals(new BigDecimal("7.5"), stored(PER_1, A_NUM));
        assertEquals("2", entry(sub, A_SINGLE).getString("singlechoice"));
        assertEquals("1,3", entry(sub, A_MULTI).getString("multiplechoice"));
        assertEquals("good", entry(sub, A_TEXT).getString("shortanswer"));
        assertEquals(new BigDecimal("13.50"), stored(PER_1, A_TOTAL));
        assertTrue(subTask(CONTENT_A, PER_2).getDynamicObjectCollection("entryentity").isEmpty());
        assertTrue(view.getPageCache().get("EVAL_ONLINE_OBJ_ID_TOTAL").contains("13.50"));
        assertEquals(new BigDecimal("13.50"), row(view, CONTENT_A).getDynamicObjectCollection("objsubentryentity").get(0).get("score"));
    }

    @Test
    void savingOnTheMobileFormPutsTheTotalInTheObjectsTab() {
        seed();
        FormView view = openMobile();
        answer(view, CONTENT_A, PER_1, A_NUM, "7.5", A_SINGLE, "2", A_MULTI, "2");

        MOB.saveData(view, MOB.getLoginParam(view), PER_1, CONTENT_A);

        assertEquals(new BigDecimal("13.50"), subTask(CONTENT_A, PER_1).getBigDecimal("totalscore"));
        assertEquals("2", entry(subTask(CONTENT_A, PER_1), A_MULTI).getString("multiplechoice"));
        // Only the saved object's tab text gets the total with the unit; the other object's tab
        // keeps its bare name.
        assertEquals(Map.of("text", Map.of("zh_CN", "Person 1(13.50分)")), view.getControlMetadata("tabpageap_0"));
        assertEquals(Map.of("text", Map.of("zh_CN", "Person 2")), view.getControlMetadata("evatabpage_71002_1"));
        assertEquals("13.50分", ((Label) view.getControl("perscore")).getText());
    }

    @Test
    void savingTheSelectedContentOfAMultiObjectTaskStoresEveryObject() {
        FormView view = pc("2");
        // Mode "2" answers one indicator across objects; answering A_TOTAL with no values still
        // opens and records that indicator's page.
        answer(view, CONTENT_A, A_NUM, PER_1, "9", PER_2, "4");
        answer(view, CONTENT_A, A_TOTAL);

        // Without an object and content, saveData saves the selected content for every object.
        // Totals come out scaled to two decimals (9.00, 4.00), while the stored score keeps the
        // scale it was given.
        MOB.saveData(view, MOB.getLoginParam(view));

        assertEquals(new BigDecimal("9.00"), subTask(CONTENT_A, PER_1).getBigDecimal("totalscore"));
        assertEquals(new BigDecimal("4.00"), subTask(CONTENT_A, PER_2).getBigDecimal("totalscore"));
        assertEquals(new BigDecimal("4"), stored(PER_2, A_NUM));
        assertEquals("B", subTask(CONTENT_A, PER_2).getString("evalstatus"));
        assertEquals("B", view.getPageCache().get("header_status"));
        assertEquals(Boolean.TRUE, view.getVisible("contoeval"));
    }

    @Test
    void answerPagesAreCachedAsTheResponseModeLaysThemOutAndSaved() {
        FormView view = pc("1");
        String page = page(view, new Object[] {PER_1, A_NUM, "C", "1", "numerical", new BigDecimal("8")},
            new Object[] {PER_1, A_SINGLE, "A", "1", "singlechoice", "1"}, new Object[] {PER_1, A_TOTAL, "C", "2"});
        // In mode "1" the cache is laid out by object first. The total of 18.00 is computed and
        // also written to the row of the total indicator, which has classify "2".
        MOB.cacheDataOrSave(view, task(), content(CONTENT_A), List.of(page));
        assertTrue(cached(view).startsWith("{\"71001\":{\"71011\":"));
        assertEquals(new BigDecimal("18.00"), subTask(CONTENT_A, PER_1).getBigDecimal("totalscore"));
        assertEquals(new BigDecimal("18.00"), stored(PER_1, A_TOTAL));

        // one indicator across the objects; a sample form only caches
        view = pc("2");
        page = page(view, new Object[] {PER_1, A_NUM, "C", "1", "numerical", new BigDecimal("8")},
            new Object[] {PER_2, A_NUM, "C", "1", "numerical", new BigDecimal("3")});
        // With "imitate" set to "1" the answers are only cached; removing it and caching again
        // stores them.
        view.getFormShowParameter().setCustomParam("imitate", "1");
        MOB.cacheDataOrSave(view, task(), content(CONTENT_A), List.of(page));
        assertTrue(cached(view).startsWith("{\"71011\":{\"71001\":"));
        assertNull(stored(PER_2, A_NUM));
        view.getFormShowParameter().getCustomParams().remove("imitate");
        MOB.cacheDataOrSave(view, task(), content(CONTENT_A), List.of(page));
        assertEquals(new BigDecimal("8"), stored(PER_1, A_NUM));
        assertEquals(new BigDecimal("3"), stored(PER_2, A_NUM));
    }

    /**
     * Lets one test body run against both cache methods, which share this signature.
     */
    private interface PageCache {
        void read(IFormView view, DynamicObject task, DynamicObject content, List<String> pageIds);
    }

    @Test
    void everyPageIsKeptUnderItsOwnObjectOrIndicatorThoughOneIsEmpty() {
        for (PageCache cache : new PageCache[] {MOB::cacheDataOrSave, MOB::cacheDataNoSave}) {
            FormView view = pc("1");
            // The first page has no rows; the other pages must still be stored, each under its own
            // object.
            cache.read(view, task(), content(CONTENT_A), List.of(page(view),
                page(view, new Object[] {PER_1, A_NUM, "C", "1", "numerical", new BigDecimal("8")}),
                page(view, new Object[] {PER_2, A_NUM, "C", "1", "numerical", new BigDecimal("3")})));
            assertEquals(Arrays.asList(new BigDecimal("8"), new BigDecimal("3")), Arrays.asList(stored(PER_1, A_NUM), stored(PER_2, A_NUM)));

            view = pc("2");
            cache.read(view, task(), content(CONTENT_A), List.of(page(view),
                page(view, new Object[] {PER_1, A_NUM, "C", "1", "numerical", new BigDecimal("8")}),
                page(view, new Object[] {PER_1, A_SINGLE, "A", "1", "singlechoice", "1"})));
            assertEquals(new BigDecimal("8"), stored(PER_1, A_NUM));
            assertEquals("1", entry(subTask(CONTENT_A, PER_1), A_SINGLE).getString("singlechoice"));
            // No cache entry may be keyed "0" on account of the empty page.
            assertFalse(cached(view).contains("\"0\":"));
        }
    }

    @Test
    void savingSomeIndicatorsKeepsTheObjectsOtherSavedAnswersInItsTotal() {
        FormView view = pc("2");
        // These rows are saved directly, before the form caches anything, to show that the total
        // also counts answers not on the cached page.
        OnlineEvalViews.answer(CONTENT_A, PER_1, A_NUM, "indicatortype", "C", "numerical", new BigDecimal("8"));
        OnlineEvalViews.answer(CONTENT_A, PER_1, A_TOTAL, "indicatortype", "C", "indicatorclassify", "2");
        MOB.cacheDataOrSave(view, task(), content(CONTENT_A), List.of(page(view,
            new Object[] {PER_1, A_SINGLE, "A", "1", "singlechoice", "1"})));
        assertEquals(new BigDecimal("18.00"), subTask(CONTENT_A, PER_1).getBigDecimal("totalscore"));

        answer(view, CONTENT_A, A_SINGLE, PER_1, "2");
        MOB.saveData(view, MOB.getLoginParam(view));
        // Only the single choice changed, so the saved 8 stays in the total and 18.00 drops to
        // 14.00.
        assertEquals(new BigDecimal("14.00"), subTask(CONTENT_A, PER_1).getBigDecimal("totalscore"));
    }

    @Test
    void answersWithoutLoggingInAreRecordedForTheDevice() {
        RequestContext.get().setLoginIP("10.0.0.7");
        seed();
        SUB_TASKS.deleteByFilter(null);
        // A cryptonymous task whose contents need no login makes the sub-task be found by device
        // rather than by a logged-in evaluator.
        editTask(t -> {
            t.set("realorcryptonym", "2");
            t.getDynamicObjectCollection("contententryentity").forEach(c -> {
                c.set("specificevaluator", "20");
                c.set("nologinsetting", "2");
            });
        });
        FormView view = openPc();
        String page = page(view, new Object[] {PER_2, A_NUM, "C", "1", "numerical", new BigDecimal("6")},
            new Object[] {PER_2, A_TOTAL, "C", "2"});

        MOB.cacheDataOrSave(view, task(), content(CONTENT_A), List.of(page));
        // Caching the same page twice must reuse the sub-task made the first time, so exactly one
        // exists, holding the request's IP, object and total.
        MOB.cacheDataOrSave(view, task(), content(CONTENT_A), List.of(page));

        DynamicObject[] subs = SUB_TASKS.loadDynamicObjectArray(null);
        assertEquals(1, subs.length);
        assertEquals("10.0.0.7", subs[0].getString("clientip"));
        assertEquals(PER_2, subs[0].getLong("objinfoperentryid"));
        assertEquals(new BigDecimal("6.00"), subs[0].getBigDecimal("totalscore"));
    }

    @Test
    void cacheDataNoSaveCachesAndSavesTheNamedEvaluatorsAnswers() {
        FormView view = pc("1");
        MOB.cacheDataNoSave(view, task(), content(CONTENT_A), List.of(page(view,
            new Object[] {PER_1, A_NUM, "C", "1", "numerical", new BigDecimal("8")})));
        // Despite its name, cacheDataNoSave both caches and stores here, in mode "1" and in mode
        // "2".
        assertTrue(cached(view).contains("\"numerical\":8"));
        assertEquals(new BigDecimal("8"), stored(PER_1, A_NUM));

        view = pc("2");
        MOB.cacheDataNoSave(view, task(), content(CONTENT_A), List.of(page(view,
            new Object[] {PER_1, A_NUM, "C", "1", "numerical", new BigDecimal("8")},
            new Object[] {PER_2, A_NUM, "C", "1", "numerical", new BigDecimal("3")})));
        assertEquals(new BigDecimal("8"), stored(PER_1, A_NUM));
        assertEquals(new BigDecimal("3"), stored(PER_2, A_NUM));
    }

    @Test
    void answerListsAreBuiltFromRowsAndTheCache() {
        FormView view = pc("2");
        DynamicObject row = new DynamicObject(GROUP_PAGE);
        Object[] values = {"evalindicatorentryid", A_MULTI, "indicatortype", "B", "indicatorclassify", "1", "singlechoice", "2",
            "multiplechoice", "1,3", "numerical", new BigDecimal("2.5"), "shortanswer", "ok", "reason", "why",
            "mul_selecticon0", true, "mul_selecticon2", true, "mul_selecticon12", true};
        for (int k = 0; k < values.length; k += 2) {
            row.set((String) values[k], values[k + 1]);
        }
        ResultObjectDTO set = new ResultObjectDTO();
        // Filling a given answer and building a new one from the same row must give the same
        // fields.
        MOB.setResultObjDTO(row, set, true, content(CONTENT_A));
        ResultObjectDTO built = MOB.buildResultObjDTO(row);
        for (ResultObjectDTO dto : new ResultObjectDTO[] {set, built}) {
            assertEquals(List.of(A_MULTI, "B", "1", "2", "1,3", new BigDecimal("2.5"), "ok", "why"),
                Arrays.asList(dto.getIndicatorId(), dto.getIndicatorType(), dto.getIndicatorClassify(), dto.getSingleChoice(),
                    dto.getMultipleChoice(), dto.getNumerical(), dto.getEvaluate(), dto.getReason()));
        }
        // Selected icons 0, 2 and 12 become options 1, 3 and 13, the icon index plus one.
        assertEquals("1,3,13", MOB.getMulInfoColl(row).toString());

        // the total replaces the answer of its indicator, last; a list without it stays as it is
        ResultObjectDTO total = new ResultObjectDTO();
        total.setIndicatorId(A_MULTI);
        List<ResultObjectDTO> one = new ArrayList<>(List.of(built, set));
        List<ResultObjectDTO> two = new ArrayList<>(List.of(new ResultObjectDTO()));
        Map<Long, List<ResultObjectDTO>> lists = new HashMap<>(Map.of(PER_1, one, PER_2, two));
        // The map given is changed in place and returned; one answer of PER_1 with the total's
        // indicator gives way to the total at the end.
        assertSame(lists, MOB.reInstallSaveResultObjectDTOMap(lists, Map.of(PER_1, total, PER_2, total)));
        assertEquals(List.of(set, total), lists.get(PER_1));
        assertEquals(1, lists.get(PER_2).size());
        LoginParamDTO login = MOB.getLoginParam(view);
        assertSame(lists, MOB.mulSaveResDtoMap(view, login, content(CONTENT_A), lists));

        // the answers cached by indicator, turned to answers by object
        answer(view, CONTENT_A, A_NUM, PER_1, "8", PER_2, "3");
        // Answers cached by indicator are regrouped per object for the listed indicators, one
        // answer each here.
        Map<Long, List<ResultObjectDTO>> byObject = MOB.mulSaveResDtoMap(view, List.of(A_NUM), login, content(CONTENT_A));
        assertEquals(new BigDecimal("3"), byObject.get(PER_2).get(0).getNumerical());
        assertEquals(1, byObject.get(PER_1).size());
    }
}

/*
 * Checks that OneEvalManyWorker, run through OneEvalManyExecute.addWorker, moves the PC paper page
 * from one indicator to the next while the page shows one indicator across all objects. pcForm
 * builds the shared starting state and worker wires one switch to it. A switch records the paper's
 * answers in the page cache under the content id and saves them as drafts in the sub-tasks only
 * while the header status is "B". A paper page that stays unloaded leaves the form, the cache and
 * the stored answers untouched. A page that finishes loading, or whose page id reaches the cache,
 * while the call runs is switched.
 */
package kd.sihc.soeem.business.formservice.evalonline;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.evalonline.PaperPageHelperTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormView;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;

/** Job 5 of issue 8: switching indicators for one evaluator across many objects on the PC form. */
class OneEvalManyWorkerTest {

    /** The PC form of a task answered one indicator across all objects, its paper page on the first indicator. */
    static FormView pcForm() {
        // Seeding with "2" gives the layout of one indicator across objects, so each paper row is
        // an object.
        seed("2");
        FormView pc = openPc();
        // Building the left list opens the paper page on the first indicator, A_NUM.
        new EvalViewFormService().generateLeftFlex(pc);
        // This call puts "B" in the page cache under "header_status", the status the first test
        // asserts.
        new EvalOnlineMobFormService().setEvalTaskStatusAndScore(pc);
        return pc;
    }

    /**
     * The worker records the answers of indicator and then shows next; its status "B" goes to the
     * paper's "evalstatus".
     */
    static OneEvalManyWorker worker(FormView pc, long indicator, long next) {
        OneEvalManyWorker worker = new OneEvalManyWorker();
        worker.setFormView(pc);
        worker.setContentDO(content(pc));
        worker.setIndicator(indicator);
        worker.setNextIndicator(next);
        worker.setEvalStatus("B");
        return worker;
    }

    @Test
    void switchesRecordShowTheNextIndicatorAndSaveDrafts() {
        FormView pc = pcForm();
        assertEquals("B", pc.getPageCache().get("header_status"));
        // Rows 0 and 1 are PER_1 and PER_2, the order the paper's "evnlonobjid" column shows.
        paper(pc).getModel().setValue("score", new BigDecimal(7), 0);
        paper(pc).getModel().setValue("score", new BigDecimal(4), 1);
        // addWorker returns only after the switch is done, so the assertions that follow already
        // see the next indicator.
        OneEvalManyExecute.addWorker(worker(pc, A_NUM, A_SINGLE));
        assertEquals(A_SINGLE, paper(pc).getModel().getValue("evalindicatorid"));
        assertEquals("B", paper(pc).getModel().getValue("evalstatus"));
        paper(pc).getModel().setValue("sin_selectbox", "2", 0);
        OneEvalManyExecute.addWorker(worker(pc, A_SINGLE, A_MULTI));

        assertEquals(A_MULTI, paper(pc).getModel().getValue("evalindicatorid"));
        assertEquals(List.of(PER_1, PER_2), column(pc, "evnlonobjid"));
        // The page cache keeps the indicator now shown as a string, which is why the assertion
        // compares against String.valueOf.
        assertEquals(String.valueOf(A_MULTI), pc.getPageCache().get("prev_Clicked_Card_Indicator_Id"));
        // In this layout the cached map is keyed indicator first, then object: the A_NUM score 4
        // typed on row 1 sits under PER_2.
        assertEquals(new BigDecimal(4), cached(pc, CONTENT_A).get(A_NUM).get(PER_2).getNumerical());
        assertEquals("2", cached(pc, CONTENT_A).get(A_SINGLE).get(PER_1).getSingleChoice());
        assertEquals(new BigDecimal(7), answer(CONTENT_A, PER_1, A_NUM).getBigDecimal("numerical"));
        assertEquals("2", answer(CONTENT_A, PER_1, A_SINGLE).getString("singlechoice"));
        // the draft refreshed the objects' totals on the form: 7 + option 2 scoring 6
        assertEquals(new BigDecimal("13.00"), content(pc).getDynamicObjectCollection("objsubentryentity").get(0).getBigDecimal("score"));
    }

    @Test
    void switchOutsideTheToEvaluateStatusRecordsWithoutSaving() {
        FormView pc = pcForm();
        // Moving the header status off "B" leaves recording on but turns draft saving off.
        pc.getPageCache().put("header_status", "C");
        paper(pc).getModel().setValue("score", new BigDecimal(7), 0);
        OneEvalManyExecute.addWorker(worker(pc, A_NUM, A_SINGLE));
        assertEquals(new BigDecimal(7), cached(pc, CONTENT_A).get(A_NUM).get(PER_1).getNumerical());
        // No answer row reaches the sub-task, so nothing was saved.
        assertNull(answer(CONTENT_A, PER_1, A_NUM));
    }

    @Test
    void paperPageThatNeverLoadsLeavesEverythingAsItWas() throws InterruptedException {
        FormView pc = pcForm();
        FormView paper = paper(pc);
        paper.getModel().setValue("score", new BigDecimal(7), 0);
        ((AbstractFormDataModel) paper.getModel()).setDataLoaded(false);
        OneEvalManyExecute.addWorker(worker(pc, A_NUM, A_SINGLE));
        // The same page object is still shown, so no new paper page was opened.
        assertSame(paper, paper(pc));
        assertEquals(A_NUM, paper.getModel().getValue("evalindicatorid"));
        // Nothing is cached under the content id, so no answers were recorded.
        assertNull(pc.getPageCache().get(String.valueOf(CONTENT_A)));
        assertNull(pc.getPageCache().get("prev_Clicked_Card_Indicator_Id"));
        assertNull(answer(CONTENT_A, PER_1, A_NUM));

        // one that finishes loading while the switch waits is switched
        Thread switching = new Thread(() -> OneEvalManyExecute.addWorker(worker(pc, A_NUM, A_SINGLE)));
        switching.start();
        // The pause lets the switch start waiting before the load completes, so this part depends
        // on timing.
        Thread.sleep(50);
        ((AbstractFormDataModel) paper.getModel()).setDataLoaded(true);
        switching.join();
        assertEquals(A_SINGLE, paper(pc).getModel().getValue("evalindicatorid"));
        assertEquals(new BigDecimal(7), cached(pc, CONTENT_A).get(A_NUM).get(PER_1).getNumerical());

        // and one not yet shown when the switch starts
        String paperId = pc.getPageCache().get("cache_paperpageid");
        // Without "cache_paperpageid" the helper finds no paper page, just as before the page is
        // first shown.
        pc.getPageCache().remove("cache_paperpageid");
        switching = new Thread(() -> OneEvalManyExecute.addWorker(worker(pc, A_SINGLE, A_MULTI)));
        switching.start();
        Thread.sleep(50);
        // Restoring the page id while the switch waits lets it find the page and finish.
        pc.getPageCache().put("cache_paperpageid", paperId);
        switching.join();
        assertEquals(A_MULTI, paper(pc).getModel().getValue("evalindicatorid"));
    }
}

/*
 * Exercises the online evaluation services against PC and mobile views built by shared fixtures.
 * EvalOnlineViewButtonShowService and EvalOnlineMobFormService decide which buttons, flexes and
 * status labels show, and EvalOnlineMobFormService also loads stored or cached answers into the
 * paper page and builds result maps. Each test seeds the store, opens a view, then changes page
 * cache keys, card selection or object statuses and checks visibility, values or result counts.
 * The page cache carries state between calls: header status, shown object, current tab, paper page
 * id, and cached answers keyed by content id.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.OnlineEvalViews.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.evalonline.EvalOnlineViewButtonShowService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

/** Jobs 5 and 6: the buttons, statuses, scores and saved results the evaluation pages show. */
class EvalButtonsAndResultsTest {

    private final EvalOnlineViewButtonShowService buttons = new EvalOnlineViewButtonShowService();
    private final EvalOnlineMobFormService mob = new EvalOnlineMobFormService();

    /** The PC form with its left panel built, as the plug-in shows it after loading. */
    private static FormView pc() {
        FormView view = openPc();
        // The button logic reads header_status from the page cache; tests later set it to "C" or
        // null to see the buttons change.
        view.getPageCache().put("header_status", "B");
        new EvalViewFormService().generateLeftFlex(view);
        return view;
    }

    /** Sets the field on the form's objects of the content row in order, skipping null values. */
    private static void objs(FormView view, int content, String field, Object... values) {
        for (int i = 0; i < values.length; i++) {
            // A null keeps that object's earlier value, so a call such as objs(view, 0, "score",
            // null, 3) changes only the second object.
            if (values[i] != null) {
                view.getModel().getEntryEntity("contententryentity").get(content).getDynamicObjectCollection("objsubentryentity")
                    .get(i).set(field, values[i]);
            }
        }
    }

    /** PER_1 submitted with 17.5 in total: option 2, options 1 and 3, 7.5 with a reason. */
    private static void seedAnswered(String responseMode) {
        seed(responseMode);
        editSub(CONTENT_A, PER_1, "evalstatus", "C", "totalscore", new BigDecimal("17.5"));
        answer(CONTENT_A, PER_1, A_SINGLE, "singlechoice", "2");
        answer(CONTENT_A, PER_1, A_MULTI, "multiplechoice", "1,3");
        answer(CONTENT_A, PER_1, A_NUM, "numerical", new BigDecimal("7.5"), "reason", "steady");
    }

    private static FormView paper(FormView view) {
        // The paper page is a child view, found by the page id stored under cache_paperpageid.
        return (FormView) view.getView(view.getPageCache().get("cache_paperpageid"));
    }

    private static List<Object> head(FormView paper) {
        return List.of(paper.getModel().getValue("evalobjid"), paper.getModel().getValue("evalstatus"));
    }

    private Map<Long, ResultObjectDTO> results(FormView view, String status, int obj) {
        // Looks up one person entry of content A by position and passes the status through; the
        // "10" and "1" arguments stay the same for every call.
        return mob.getResultObjectDTOMap(view, status, TASK, CONTENT_A, "10", "1",
            content(CONTENT_A).getDynamicObjectCollection("objinfopersubentry").get(obj));
    }

    @Test
    void aPersonToEvaluateGetsSingleButtons() {
        seed();
        FormView view = pc();
        buttons.setButtonChange(view);
        assertVisible(view, "sinflex", true, "savebutton", true, "submitbutton", true, "mulflex", false, "suballbutton", false,
            "absbutton", true, "nextbutton", null);
    }

    @Test
    void noneWhenSubmittedAndDisabledForOtherSystems() {
        seed();
        // With PER_2 submitted and card 1 selected, the single and multi flexes, save and abstain
        // all hide.
        editSub(CONTENT_A, PER_2, "evalstatus", "C");
        FormView view = pc();
        ((CardEntry) view.getControl("perinfoentity")).selectCard(1);
        buttons.setButtonChange(view);
        assertVisible(view, "sinflex", false, "savebutton", false, "mulflex", false, "absbutton", false);
        // After switching the task to realorcryptonym "2" and reopening without a card selection,
        // the single flex shows again.
        editTask(t -> t.set("realorcryptonym", "2"));
        view = pc();
        buttons.setButtonChange(view);
        assertVisible(view, "sinflex", true, "mulflex", false);

        // With the imitate parameter "1" and concombo "1", both flexes hide, and save, next and
        // submit-all are also disabled.
        view.getFormShowParameter().setCustomParam("imitate", "1");
        view.getModel().setValue("concombo", "1");
        buttons.setButtonChange(view);
        assertVisible(view, "sinflex", false, "mulflex", false);
        assertEquals(List.of(false, false, false), List.of(view.getEnable("savebutton"), view.getEnable("nextbutton"),
            view.getEnable("suballbutton")));
    }

    @Test
    void oneIndicatorAcrossObjectsSteps() {
        // On the first indicator, previous hides while next, submit-all and abstain show.
        seed("2");
        FormView view = pc();
        buttons.setButtonChange(view);
        assertVisible(view, "mulflex", true, "sinflex", false, "prebutton", false, "nextbutton", true, "nextconbutton", false,
            "suballbutton", true, "absbutton", true);
        ((CardEntry) view.getControl("indinfoentity")).selectCard(4);
        // Card 4 is the content's last indicator here, since next hides and next content shows;
        // with both objects and the header at C, submit-all and abstain hide.
        objs(view, 0, "evalstatus", "C", "C");
        view.getPageCache().put("header_status", "C");
        buttons.setButtonChange(view);
        assertVisible(view, "prebutton", true, "nextbutton", false, "nextconbutton", true, "suballbutton", false, "absbutton", false);
        // an object not yet evaluated has no status
        objs(view, 0, "evalstatus", "", "C");
        buttons.setButtonChange(view);
        assertVisible(view, "suballbutton", true);
        objs(view, 0, "evalstatus", "C");
        // With the second content row removed there is no next content, so both next buttons hide.
        view.getModel().getEntryEntity("contententryentity").remove(1);
        buttons.setButtonChange(view);
        assertVisible(view, "nextbutton", false, "nextconbutton", false);
        // After the reset, previous and submit-all are hidden.
        buttons.setDefaultButtonVisibility(view);
        assertVisible(view, "prebutton", false, "suballbutton", false);
        // A null header status leaves an already visible multi flex visible.
        view.getPageCache().put("header_status", null);
        view.setVisible(true, "mulflex");
        buttons.setButtonChange(view);
        assertVisible(view, "mulflex", true);
    }

    @Test
    void withoutNamedEvaluatorsPersonsAreStepped() {
        seed();
        // With specificevaluator "20" on every content, persons are stepped through with the multi
        // flex and there is no abstain button.
        editContents(c -> c.set("specificevaluator", "20"));
        FormView view = pc();
        buttons.setButtonChange(view);
        assertVisible(view, "sinflex", false, "mulflex", true, "absbutton", false, "prebutton", false, "nextbutton", true);
    }

    @Test
    void mobileHeaderIsTheShownObjectsOrTheWorstStatus() {
        seed();
        editSub(CONTENT_A, PER_1, "evalstatus", "C");
        FormView view = openMobile();
        view.getPageCache().put("cache_evalobjid", String.valueOf(PER_2));
        // The flag false reads the shown object PER_2, still B; the flag true with no many-content
        // id cached also gives B.
        assertEquals(List.of("B", "B"), List.of(mob.getMobHeaderStatus(view, false), mob.getMobHeaderStatus(view, true)));
        objs(view, 0, "evalstatus", "C", "D");
        objs(view, 1, "evalstatus", "C", "C");
        // With content B cached, the header follows the second row's objects, both C, despite the
        // D on the first row.
        view.getPageCache().put("cache_many_contentid", String.valueOf(CONTENT_B));
        assertEquals("C", mob.getMobHeaderStatus(view, true));
    }

    @Test
    void mobileButtonsFollowStatusTypeAndPosition() {
        seed();
        FormView view = openMobile();
        DynamicObject content = view.getModel().getEntryEntity("contententryentity").get(0);
        view.setVisible(true, "btn_save", "btn_submitall", "btn_annowaiver");
        view.getPageCache().put("cache_evaluatorenum", "7");
        view.getPageCache().put("cache_curtabpageid", "evatabpage_71002_1");
        objs(view, 0, "evalstatus", "D", "D");
        // Both objects D with status "D" and mode "1": abstain-all and submit-all hide, while next
        // content and save stay visible.
        mob.updateButtonVisibleByEvalStatus(view, "D", content, "1");
        assertVisible(view, "btn_annowaiver", false, "btn_submitall", false, "btn_nextcon", true, "btn_save", true);
        // cache_dowaiver "1" brings submit-all back for the same state.
        view.getPageCache().put("cache_dowaiver", "1");
        mob.updateButtonVisibleByEvalStatus(view, "D", content, "1");
        assertVisible(view, "btn_submitall", true);
        // On tab tabpageap_0 with status C and mode "2", submit-all and next content hide.
        view.getPageCache().put("cache_curtabpageid", "tabpageap_0");
        mob.updateButtonVisibleByEvalStatus(view, "C", content, "2");
        assertVisible(view, "btn_submitall", false, "btn_nextcon", false);

        // setOneBtnVis reads cache_evaluatorenum and the task. "7" shows waiver and submit, "4"
        // drops waiver, and "3" with allow set to "0" shows save instead.
        mob.setOneBtnVis(view, task());
        assertVisible(view, "btn_save", false, "btn_waiver", true, "btn_submit", true);
        view.getPageCache().put("cache_evaluatorenum", "4");
        mob.setOneBtnVis(view, task());
        assertVisible(view, "btn_save", false, "btn_waiver", false, "btn_submit", true);
        view.getPageCache().put("cache_evaluatorenum", "3");
        editTask(t -> t.set("allow", "0"));
        mob.setOneBtnVis(view, task());
        assertVisible(view, "btn_save", true, "btn_waiver", false, "btn_submit", true);
    }

    @Test
    void savedAnswersLoadReadOnly() {
        seedAnswered("1");
        FormView view = openPc();
        // Opens content A's paper page with "2" and "B", then loads PER_1's submitted answers into
        // it.
        PaperPageHelper.showPaperPage(view, String.valueOf(CONTENT_A), "2", "B");
        mob.loadResultByOperate(view, PER_1);
        FormView paper = paper(view);
        assertEquals(List.of(PER_1, "C"), head(paper));
        // Row 0 gets 7.5 and its reason, row 1 the choice "2", row 2 the checked third icon, and
        // the last row the total 17.5.
        assertEquals(Arrays.asList(new BigDecimal("7.5"), null, null, null, new BigDecimal("17.5")), col(paper, "entryentity", "score"));
        assertEquals(Arrays.asList(null, "2", null, null, null), col(paper, "entryentity", "sin_selectbox"));
        assertEquals(Arrays.asList(null, null, true, null, null), col(paper, "entryentity", "mul_selecticon2"));
        // With status C loaded, the entry grid is disabled.
        assertEquals(List.of("steady", false), List.of(col(paper, "entryentity", "reason").get(0), paper.getEnable("entryentity")));
    }

    @Test
    void pcCardsAndHeaderShowStatusesAndScores() {
        seedAnswered("1");
        FormView view = openPc();
        new EvalViewFormService().generateLeftFlex(view);
        // Card 1 first gets a stale score and status, which the call must replace from the
        // objects: score 3 shows as "3分" and the status goes back to B.
        view.getModel().setValue("perscore", "0.00分", 1);
        view.getModel().setValue("perevalstatus", "C", 1);
        objs(view, 0, "score", null, new BigDecimal("3"));
        mob.setEvalTaskStatusAndScore(view);
        assertEquals(Arrays.asList(null, "3分"), col(view, "perinfoentity", "perscore"));
        assertEquals(Arrays.asList(null, "B"), col(view, "perinfoentity", "perevalstatus"));
        assertVisible(view, "indstatusflex", null, "sinflex", false);

        // In response mode "2" the indicator status flex is used. To-evaluate shows first, D on
        // object 1 shows abstained, and C on it marks evaluated and moves header_status to C.
        editTask(t -> t.set("responsemode", "2"));
        view = openPc();
        view.getPageCache().put("header_status", "B");
        new EvalViewFormService().generateLeftFlex(view);
        mob.setEvalTaskStatusAndScore(view);
        assertVisible(view, "indstatusflex", true, "contoeval", true, "conevaled", false, "conabs", false);
        objs(view, 0, "evalstatus", null, "D");
        mob.setEvalTaskStatusAndScore(view);
        assertVisible(view, "conabs", true, "contoeval", false);
        objs(view, 0, "evalstatus", null, "C");
        mob.setEvalTaskStatusAndScore(view);
        assertEquals(List.of(true, "C"), List.of(view.getVisible("conevaled"), view.getPageCache().get("header_status")));
    }

    @Test
    void mobileShowsScoreStatusAndTabScores() {
        seedAnswered("1");
        FormView view = openMobile();
        mob.setEvalTaskStatusAndScore(view);
        // PER_1's total 17.5 shows in the label, the evaluated marker shows and submit hides; the
        // first tab's title carries the score, PER_2's does not.
        assertEquals("17.5分", ((Label) view.getControl("perscore")).getText());
        assertVisible(view, "perevaled", true, "pertoeval", false, "perabs", false, "btn_submit", false);
        assertEquals(Map.of("text", Map.of("zh_CN", "Person 1(17.5分)")), view.getControlMetadata("tabpageap_0"));
        assertEquals(Map.of("text", Map.of("zh_CN", "Person 2")), view.getControlMetadata("evatabpage_" + PER_2 + "_1"));
        // Showing PER_2 with indicatorevaltype "10" hides the score label, marks to-evaluate and
        // drops the score from the first tab's title.
        view.getPageCache().put("cache_evalobjid", String.valueOf(PER_2));
        view.getModel().getEntryEntity("contententryentity").get(0).set("indicatorevaltype", "10");
        mob.setEvalTaskStatusAndScore(view);
        assertVisible(view, "perscore", false, "pertoeval", true, "perevaled", false);
        assertEquals(Map.of("text", Map.of("zh_CN", "Person 1")), view.getControlMetadata("tabpageap_0"));
    }

    @Test
    void resultsLoadForKnownCachedOrIndicator() {
        seedAnswered("1");
        FormView view = openPc();
        // PER_2 is the cached object, and loading with null or with ORG_1 leaves the paper on
        // PER_2 in status B.
        view.getPageCache().put("cache_evalobjid", String.valueOf(PER_2));
        PaperPageHelper.showPaperPage(view, String.valueOf(CONTENT_A), "2", "B");
        mob.loadResultByOperate(view, null);
        mob.loadResultByOperate(view, ORG_1);
        assertEquals(List.of(PER_2, "B"), head(paper(view)));

        FormView mobile = openMobile();
        PaperPageHelper.showPaperPage(mobile, String.valueOf(CONTENT_A), "1", "B");
        mobile.getPageCache().put("cache_evalobjid", String.valueOf(PER_1));
        // On mobile with mode "1", id 0 ends on the cached PER_1 with status C, and row 1's
        // selectboxmob_row01 gets a custom property.
        mob.loadResultByOperate(mobile, 0L);
        FormView paper = paper(mobile);
        assertEquals(List.of(PER_1, "C"), head(paper));
        assertEquals(Map.of("bc", "#F2F9FF"), ((CardEntry) paper.getControl("entryentity")).getCustomProperties(1).get("selectboxmob_row01"));

        // After reseeding with "2" and marking the first object C, loading PER_1 puts 7.5 in row
        // 0, leaves row 1 empty and sets status C.
        seedAnswered("2");
        FormView many = openPc();
        many.getPageCache().put("header_status", "B");
        new EvalViewFormService().generateLeftFlex(many);
        objs(many, 0, "evalstatus", "C");
        mob.loadResultByOperate(many, PER_1);
        assertEquals(Arrays.asList(new BigDecimal("7.5"), null, "C"), Arrays.asList(col(paper(many), "entryentity", "score").get(0),
            col(paper(many), "entryentity", "score").get(1), paper(many).getModel().getValue("evalstatus")));
    }

    @Test
    void resultsFromCacheWhileOpenElseStore() {
        seedAnswered("1");
        answer(CONTENT_B, ORG_2, B_NUM, "numerical", BigDecimal.ONE);
        FormView view = openPc();
        ResultObjectDTO cached = new ResultObjectDTO();
        cached.setNumerical(BigDecimal.TEN);
        // The cache under content A's id maps PER_2 to a numeric answer of 10 for A_NUM,
        // serialized the way the page keeps it.
        String cache = BesSerializationUtils.serialize(Map.of(PER_2, Map.of(A_NUM, cached)));
        view.getPageCache().put(String.valueOf(CONTENT_A), cache);
        // Status "" reads the cache and gives 10 for PER_2. Status "C" reads the store, which has
        // nothing for PER_2, and "B" gives PER_1's three stored answers.
        assertEquals(BigDecimal.TEN, results(view, "", 1).get(A_NUM).getNumerical());
        assertEquals(List.of(0, 3), List.of(results(view, "C", 1).size(), results(view, "B", 0).size()));
        // Clicking an entry row with the group form id opens that form for PER_1; the test then
        // takes it with shown(view, 0).
        new EvalViewFormService().handleSinEntryRowClick(view, "soeem_evalonline_m_group_mob", OperationStatus.EDIT,
            List.of(Pair.of("G", List.of())), Map.of(), Map.of(), PER_1, 2);
        FormView group = shown(view, 0);
        for (long id : new long[] {A_SINGLE, A_MULTI, A_TEXT}) {
            group.getModel().setValue("indicatorid", id, group.getModel().createNewEntryRow("entryentity"));
        }
        group.getModel().setValue("reason", "kept", 2);
        // Filled by indicatorid: the single choice row gets "2" and the multi choice row its first
        // and third direction icons. The text row has no stored answer and keeps its typed reason.
        mob.setPageEntryValue(group, "20", results(view, "C", 0), "indicatorid");
        assertEquals(Arrays.asList("2", null, null), col(group, "entryentity", "sin_selectbox"));
        assertEquals(Arrays.asList(true, true, null, null), vals(group, 1, "mul_selecticon_dire0", "mul_selecticon_dire2", "mul_selecticon0",
            "reason"));
        assertEquals("kept", group.getModel().getValue("reason", 2));
        // Results by sub task are keyed by content, then by indicator in A_SINGLE, A_MULTI, A_NUM
        // order, then by object id.
        var all = mob.getLongResultObjectDTOMapBySubTask(view, TASK, task().getDynamicObjectCollection("contententryentity"), "2");
        assertEquals(List.of(A_SINGLE, A_MULTI, A_NUM), List.copyOf(all.get(CONTENT_A).keySet()));
        assertEquals(BigDecimal.ONE, all.get(CONTENT_B).get(B_NUM).get(ORG_2).getNumerical());

        // The map for content A's first indicator is keyed by object, which gives PER_1's 7.5.
        assertEquals(new BigDecimal("7.5"), mob.getLongResultObjectDTOMap(view, TASK, CONTENT_A, "10", "2",
            content(CONTENT_A).getDynamicObjectCollection("indicatorsubentry").get(0)).get(PER_1).getNumerical());
        // With subTaskField set to evalorouttel, the person lookup yields no results.
        view.getPageCache().put("subTaskField", "evalorouttel");
        assertTrue(results(view, "C", 0).isEmpty());
        // In imitate mode the cache is read even for status C: PER_1 has nothing cached and PER_2
        // has one entry.
        FormView imitate = form("imitate", "1");
        imitate.getPageCache().put(String.valueOf(CONTENT_A), cache);
        assertEquals(List.of(0, 1), List.of(results(imitate, "C", 0).size(), results(imitate, "C", 1).size()));
    }
}

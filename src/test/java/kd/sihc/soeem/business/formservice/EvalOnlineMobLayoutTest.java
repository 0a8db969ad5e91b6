/*
 * Tests the mobile layout. The edit service builds one tab per evaluated object, or one per
 * indicator in indicator mode; it caches an evaluator code worked out from task and content
 * settings and sets labels and button visibility. The form service's loadCurTabPage opens scoring
 * pages into numbered panels of groupflex and hands them their inputs as custom parameters, some
 * Base64-serialized. Tests reseed the fixture, open the mobile form and call the services as the
 * plug-in would. They then read back tabs, panels, the page cache and the shown forms through the
 * static helpers.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;

/** Jobs 1 and 2 of issue 8: laying out the mobile evaluation form and opening its scoring pages. */
class EvalOnlineMobLayoutTest {

    private final EvalOnlineMobEditFormService edit = new EvalOnlineMobEditFormService();
    private final EvalOnlineMobFormService mob = new EvalOnlineMobFormService();

    /**
     * Tab titles are stored per language, keyed by the current language tag with hyphens turned to
     * underscores, for example zh-CN read as zh_CN.
     */
    static String title(FormView view, String tabKey) {
        Map<?, ?> text = (Map<?, ?>) view.getControlMetadata(tabKey).get("text");
        return (String) text.get(Lang.get().getLangTag().replace("-", "_"));
    }

    static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    static DynamicObject row(FormView view, int index) {
        return view.getModel().getEntryEntity("contententryentity").get(index);
    }

    /** The stored content, as the mobile plug-in hands it to EvalOnlineMobFormService.loadCurTabPage. */
    static void loadTab(FormView view, String tabKey, long contentId, String objType, String mode) {
        // The content row is taken from the stored task, not from the view's model, and get()
        // throws if no row has the id.
        DynamicObject task = task();
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").stream()
            .filter(c -> c.getLong("id") == contentId).findFirst().get();
        EvalOnlineMobFormService mob = new EvalOnlineMobFormService();
        mob.loadCurTabPage(view, tabKey, mob.getLoginParam(view), TASK, contentId, task, content, objType, mode);
    }

    static List<FormShowParameter> shown(FormView view, String formId) {
        return view.getShownForms().stream().filter(p -> p.getFormId().equals(formId)).collect(Collectors.toList());
    }

    /**
     * Parameters holding objects travel as Base64-serialized strings; this decodes one into
     * whatever type the caller expects.
     */
    @SuppressWarnings("unchecked")
    static <T> T param(FormShowParameter p, String key) {
        return (T) SerializationUtils.deSerializeFromBase64((String) p.getCustomParam(key));
    }

    @Test
    void objectModeLaysOutOneTabPerObjectAndOpensPagesIntoNumberedPanels() {
        seed();
        FormView view = openMobile();
        Tab tab = view.getControl("tabap");
        // Tabs after the fixed first one are keyed by object id and position, so the second
        // object, PER_2, gets suffix 1.
        String tab2 = "evatabpage_" + PER_2 + "_1";
        assertEquals(List.of("tabpageap_0", tab2), tab.getItems());
        assertEquals("Person 1", title(view, "tabpageap_0"));
        assertEquals("3", view.getPageCache().get("cache_evaluatorenum"));
        assertEquals(PER_1, view.getModel().getDataEntity().getLong("tabpageinfoid"));
        // The first object is active, so the counter reads 1 of 2.
        assertEquals("1/2", view.getModel().getValue("curnum") + "/" + view.getModel().getValue("totalnum"));
        assertEquals("Person 1", text(view, "pernamecard"));
        assertEquals("评价人数：", text(view, "pagenum"));
        assertTrue(text(view, "tip").startsWith("当前为实名测评方式"));
        // In object mode the first object shows the person card and the waiver button but neither
        // next nor submit-all.
        assertTrue(view.getVisible("perinfoflex") && view.getVisible("btn_waiver"));
        assertFalse(view.getVisible("btn_next") || view.getVisible("btn_submitall"));

        loadTab(view, "tabpageap_0", CONTENT_A, "10", "1");
        Container group = view.getControl("groupflex");
        // Panels are named flexpan plus the tab key plus a running index: panel 0 holds the object
        // page and panels 1 and 2 one group page each.
        assertEquals(List.of("flexpantabpageap_00", "flexpantabpageap_01", "flexpantabpageap_02"), group.getItems());
        List<FormShowParameter> groups = shown(view, "soeem_evalonline_m_group_mob");
        assertEquals(List.of("flexpantabpageap_01", "flexpantabpageap_02"),
            groups.stream().map(p -> p.getOpenStyle().getTargetKey()).collect(Collectors.toList()));
        FormShowParameter object = shown(view, "soeem_evalonlineobject").get(0);
        assertEquals("flexpantabpageap_00", object.getOpenStyle().getTargetKey());
        // The tab key's cache entry lists the opened page ids as JSON in panel order, object page
        // first.
        assertEquals(SerializationUtils.toJsonString(List.of(object.getPageId(), groups.get(0).getPageId(), groups.get(1).getPageId())),
            view.getPageCache().get("tabpageap_0"));
        // no saved answers: the total is cleared while a required choice is empty
        assertEquals("0.00", view.getPageCache().get("cache_total"));
    }

    @Test
    void indicatorModeLaysOutOneTabPerIndicatorOfIndicatorInfo() {
        seed("2");
        FormView view = openMobile();
        Tab tab = view.getControl("tabap");
        long[] ids = {A_SINGLE, A_MULTI, A_TEXT, A_TOTAL};
        // The tab at position i + 1 is keyed by its indicator id and that position, and is named
        // with indicator number i + 2 because the first indicator sits on the fixed tab; for i =
        // 0, A_SINGLE gets suffix _1 and name 指标2.
        for (int i = 0; i < ids.length; i++) {
            String key = "evatabpage_" + ids[i] + "_" + (i + 1);
            assertEquals(key, tab.getItems().get(i + 1));
            assertEquals("指标" + (i + 2), tab.getAddedControls().get(i).get("name"));
        }
        assertEquals("指标1", title(view, "tabpageap_0"));
        assertEquals(A_NUM, view.getModel().getDataEntity().getLong("tabpageinfoid"));
        // Five indicators, one tab each.
        assertEquals(5, view.getModel().getValue("totalnum"));
        assertFalse(view.getVisible("infoflex") || view.getVisible("btn_previous") || view.getVisible("btn_save"));
        assertTrue(view.getVisible("btn_next") && view.getVisible("btn_submitall"));

        // Position 2 lies in the middle, so both previous and next are shown.
        edit.setTabContent(view, "evatabpage_" + A_MULTI + "_2", false);
        assertTrue(view.getVisible("btn_previous") && view.getVisible("btn_next"));
        // The tab at position 4 is the fifth and last, so curnum becomes 5 and next gives way to
        // moving on to the next content.
        edit.setTabContent(view, "evatabpage_" + A_TOTAL + "_4", false);
        assertEquals(5, view.getModel().getValue("curnum"));
        assertFalse(view.getVisible("btn_next"));
        assertTrue(view.getVisible("btn_previous") && view.getVisible("btn_nextcon"));

        String key = "evatabpage_" + A_MULTI + "_2";
        loadTab(view, key, CONTENT_A, "10", "2");
        // In indicator mode, panel 0 takes the problem page and panel 1 the multiple-choice page
        // for this indicator.
        assertEquals(List.of("flexpan" + key + "0", "flexpan" + key + "1"), ((Container) view.getControl("groupflex")).getItems());
        assertEquals("Comments", view.getPageCache().get("cache_groupname"));
        FormShowParameter problem = shown(view, "soeem_evalonlineproblem").get(0);
        FormShowParameter mul = shown(view, "soeem_evalonline_m_mul_mob").get(0);
        assertEquals(List.of("flexpan" + key + "0", "flexpan" + key + "1"),
            List.of(problem.getOpenStyle().getTargetKey(), mul.getOpenStyle().getTargetKey()));
        // The multiple-choice page receives its indicator, two paramdyn entries and three options.
        assertEquals(A_MULTI, this.<DynamicObject>param(mul, "indicator").getLong("id"));
        assertEquals(2, this.<List<?>>param(mul, "paramdyn").size());
        assertEquals(3, this.<List<?>>param(mul, "optionmap").size());
        assertEquals(List.of(problem.getPageId(), mul.getPageId()),
            SerializationUtils.fromJsonString(view.getPageCache().get(key), List.class));
    }

    @Test
    void reloadingForAnotherContentReplacesTabsPanelsAndPaperPage() {
        seed();
        FormView view = openMobile();
        loadTab(view, "tabpageap_0", CONTENT_A, "10", "1");
        // The combo is switched to B and the second object's tab made active before reloading, so
        // the reload has to remove the tab in use.
        view.getModel().setValue("concombo", String.valueOf(CONTENT_B));
        ((Tab) view.getControl("tabap")).activeTab("evatabpage_" + PER_2 + "_1");
        edit.reloadMobView(view, CONTENT_B, false);
        Tab tab = view.getControl("tabap");
        // Only A's object tab is deleted; the fixed first tab is kept, relabelled for B's first
        // object, and made current again.
        assertEquals(List.of("evatabpage_" + PER_2 + "_1"), tab.getDeletedKeys());
        assertEquals(List.of("tabpageap_0", "evatabpage_" + ORG_2 + "_1"), tab.getItems());
        assertEquals("tabpageap_0", tab.getCurrentTab());
        assertEquals("1", view.getPageCache().get("cache_defalttab"));
        Container group = view.getControl("groupflex");
        // All panels opened for content A are removed from groupflex.
        assertTrue(group.getItems().isEmpty());
        assertTrue(group.getDeletedKeys().containsAll(List.of("flexpantabpageap_00", "flexpantabpageap_01", "flexpantabpageap_02")));
        assertEquals("Department 1", title(view, "tabpageap_0"));
        assertEquals("Department 1", text(view, "orgnamecard"));
        assertEquals("评价组织数：", text(view, "pagenum"));
        // The paper page is pointed at content B and its first object.
        FormView paper = (FormView) PaperPageHelper.getPaperView(view);
        assertEquals(CONTENT_B, paper.getModel().getValue("contentid"));
        assertEquals(ORG_1, paper.getModel().getValue("evalobjid"));

        // an unknown content id falls back to the first content; reloading the current page opens no paper page
        view.getModel().setValue("concombo", String.valueOf(CONTENT_A));
        // Content A's first object, PER_1, becomes active again, and assertSame confirms the paper
        // view object was kept.
        edit.reloadMobView(view, 999L, true);
        assertEquals(PER_1, view.getModel().getDataEntity().getLong("tabpageinfoid"));
        assertSame(paper, PaperPageHelper.getPaperView(view));
    }

    @Test
    void evaluatorTypeFollowsNamingSpecificEvaluatorsMainBodyAndAnonMode() {
        seed();
        FormView view = open(MOBILE_FORM);
        DynamicObject task = task();
        DynamicObject content = row(view, 0);
        // realorcryptonym, specificevaluator, evalmainbody, anonmode -> cached code
        String[][] cases = {{"1", "10", "10", "10", "2"}, {"1", "10", "20", "10", "3"}, {"1", "20", "10", "10", "1"},
            {"2", "10", "10", "10", "5"}, {"2", "10", "20", "10", "6"}, {"2", "10", "10", "20", "7"},
            {"2", "10", "20", "20", "8"}, {"2", "20", "10", "10", "4"}, {"2", "10", "10", "30", "1"}, {"3", "10", "10", "10", "1"}};
        // For example, a real-name task with unnamed evaluators gives 2 for main body 10 and 3 for
        // 20, and an anonymous one with anonmode 20 gives 7 or 8. Naming specific evaluators gives
        // 1 or 4, while anonmode 30 or realorcryptonym 3 falls back to 1.
        for (String[] c : cases) {
            task.set("realorcryptonym", c[0]);
            content.set("specificevaluator", c[1]);
            content.set("evalmainbody", c[2]);
            content.set("anonmode", c[3]);
            edit.setEvaluatorenumCache(view, task, content);
            // The joined inputs label any failing case.
            assertEquals(c[4], view.getPageCache().get("cache_evaluatorenum"), String.join(",", c));
        }
    }

    @Test
    void anonymousEvaluatorOfOneObjectGetsNextContentSubmitAllAndAnonymousWaiver() {
        seed();
        FormView view = open(MOBILE_FORM);
        view.getFormShowParameter().setCustomParam("imitate", "1");
        DynamicObject task = (DynamicObject) view.getModel().getValue("evaltask");
        task.set("realorcryptonym", "2");
        DynamicObject content = row(view, 0);
        content.set("anonmode", "20");
        // Removing the second object leaves a single object, held by the lone fixed tab.
        content.getDynamicObjectCollection("objsubentryentity").remove(1);
        edit.setFormShowByEvalContent(view, task, content);
        assertEquals("8", view.getPageCache().get("cache_evaluatorenum"));
        assertTrue(text(view, "tip").startsWith("当前为匿名测评方式"));
        // With one anonymous object, saving and paging are hidden; the evaluator can only move to
        // the next content, submit all or waive anonymously.
        assertFalse(view.getVisible("btn_save") || view.getVisible("btn_previous") || view.getVisible("btn_next"));
        assertTrue(view.getVisible("btn_nextcon") && view.getVisible("btn_submitall") && view.getVisible("btn_annowaiver"));
        // Submit and next are also disabled, not just hidden.
        assertFalse(view.getEnable("btn_submit") || view.getEnable("btn_next"));
        assertEquals(List.of("tabpageap_0"), ((Tab) view.getControl("tabap")).getItems());

        // waiver not allowed: no anonymous waiver
        task.set("allow", "0");
        edit.setFormShowByEvalContent(view, task, content);
        assertFalse(view.getVisible("btn_annowaiver"));
    }

    @Test
    void sameTabIsNotReloadedContentsWithoutIndicatorsAreNotLaidOutAndContentsAreLookedUp() {
        seed();
        FormView view = openMobile();
        // curnum is set to 9 so that any reload would show up as a changed value.
        view.getModel().setValue("curnum", 9);
        // Activating the tab that is already current leaves curnum alone.
        edit.setTabContent(view, "tabpageap_0", false);
        assertEquals(9, view.getModel().getValue("curnum"));

        view = open(MOBILE_FORM);
        var rows = view.getModel().getEntryEntity("contententryentity");
        rows.get(1).set("indicatorinfo", "");
        // Content B with no indicator info still gets its evaluator code, but no tab page id is
        // cached and the content panel's visibility is never set.
        edit.setFormShowByEvalContent(view, task(), rows.get(1));
        assertEquals("3", view.getPageCache().get("cache_evaluatorenum"));
        assertNull(view.getPageCache().get("cache_tabpageid"));
        assertNull(view.getVisible("contentflex"));
        assertSame(rows.get(1), edit.getContentById(rows, CONTENT_B));
        // An unknown id and 0 both fall back to the first row, while null rows give null.
        assertSame(rows.get(0), edit.getContentById(rows, 999L));
        assertSame(rows.get(0), edit.getContentById(rows, 0L));
        assertNull(edit.getContentById(null, CONTENT_A));
        assertNull(edit.getEvalDiscByContent(null));

        Map<Boolean, List<String>> person = edit.getEvalDiscByContent(rows.get(0));
        // For persons the true list holds name, number and gender, and the false list the other
        // descriptive fields.
        assertEquals(List.of("pername", "pernumber", "gender"), person.get(true));
        assertEquals(List.of("birthday", "age", "percompany", "peradminorg", "perposition", "perstdpos", "perjob",
            "cadrecategory"), person.get(false));
        assertEquals(List.of("parmanageorg", "subcompany"), edit.getEvalDiscByContent(rows.get(1)).get(false));
        // Object type 30 with no description content yields only an empty true list.
        rows.get(1).set("evaledobjtype", "30");
        rows.get(1).set("discontent", "");
        assertEquals(Map.of(true, List.of()), edit.getEvalDiscByContent(rows.get(1)));
    }

    @Test
    void reasonCardsOfAGroupPageFollowItsAnswers() {
        // filledPage comes from the scoring page tests; row 0's score gets a third decimal place
        // and row 1 chooses option 03.
        FormView page = EvalOnlineMobScoringPageTest.filledPage();
        page.getModel().setValue("score", new BigDecimal("3.009"), 0);
        page.getModel().setValue("sin_selectbox", "03", 1);
        var rows = page.getModel().getEntryEntity("entryentity");
        // A multiple-choice row is added with a ticked icon field and needresopt "1,3".
        DynamicObject multi = rows.addNew();
        multi.set("indicatortype", "B");
        multi.set("mul_selecticon_dire2", true);
        multi.set("needresopt", "1,3");
        // A total row of classify 2 has its reason card shown by hand before the call.
        DynamicObject total = rows.addNew();
        total.set("indicatortype", "C");
        total.set("indicatorclassify", "2");
        ((CardEntry) page.getControl("entryentity")).setChildVisible(true, 3, "cardentryreason");
        mob.setAssignInfoVisible(page, 2);
        // Rows 0 to 2 end with their reason card shown; the total row's card, shown beforehand,
        // ends hidden.
        for (int row = 0; row < 4; row++) {
            assertEquals(row < 3, EvalOnlineMobScoringPageTest.reasonShown(page, row));
        }
    }

    @Test
    void scoringPagesCarryTheirInputsAsCustomParameters() {
        seed();
        FormView view = openMobile();
        loadTab(view, "tabpageap_0", CONTENT_A, "10", "1");
        FormShowParameter object = shown(view, "soeem_evalonlineobject").get(0);
        // The object page gets status B, the person info as a string that getEvalObjPerInfo parses
        // back, and the description map serialized.
        assertEquals("B", object.getCustomParam("status"));
        assertEquals("Male", mob.getEvalObjPerInfo(object.getCustomParam("evalobjinfo")).getPerGender());
        assertEquals(Map.of(true, List.of("pername", "pernumber", "gender"), false, List.of("age")), param(object, "discMapStr"));

        FormShowParameter group = shown(view, "soeem_evalonline_m_group_mob").get(0);
        // Group pages carry the object id and score accuracy as plain values, and the indicator
        // pair, options, saved results and group descriptions serialized.
        assertEquals(PER_1, (long) group.getCustomParam("evnlonobjid"));
        assertEquals(2, (int) group.getCustomParam("scoreaccuracy"));
        Pair<String, List<DynamicObject>> pair = param(group, "indicatorpair");
        assertEquals("Performance", pair.getKey());
        assertEquals(List.of(A_NUM, A_SINGLE), pair.getValue().stream().map(i -> i.getLong("id")).collect(Collectors.toList()));
        assertEquals(3, this.<Map<Long, List<?>>>param(group, "optionmap").get(A_SINGLE).size());
        Map<Long, ResultObjectDTO> results = param(group, "evalSubResultEntry");
        // BigDecimal equality checks scale, so the saved result has to arrive as 5.00.
        assertEquals(new BigDecimal("5.00"), results.get(A_NUM).getNumerical());
        assertEquals("Comments indicators", this.<Map<?, ?>>param(group, "evalIndGroupDisc").get("Comments"));

        EvalContentIndicatorDTO ind = new EvalContentIndicatorDTO();
        ind.setIndicatorId(A_NUM);
        ind.setIndicatorName("Indicator 11");
        // The one-to-many parameter holds the indicator as a string that getEvalIndicatorInfo
        // parses back, plus the group name.
        FormShowParameter one = mob.getOneToManyFormShowParameter("soeem_evalonlineproblem", "flexpanx0", ShowType.InContainer, ind, "Performance");
        assertEquals("flexpanx0", one.getOpenStyle().getTargetKey());
        assertEquals("Indicator 11", mob.getEvalIndicatorInfo(one.getCustomParam("indicatorinfo")).getIndicatorName());
        assertEquals("Performance", one.getCustomParam("cache_groupname"));
        // With null and empty inputs, only the object id and score accuracy are set as parameters.
        FormShowParameter bare = mob.getBillOneShowParameter("g", "t", ShowType.InContainer, PER_1, null, null, null, 0, Map.of());
        assertEquals(List.of("evnlonobjid", "scoreaccuracy"), bare.getCustomParams().keySet().stream().sorted().collect(Collectors.toList()));
        // A null org info string still yields an object, with no org name.
        assertNull(mob.getEvalObjOrgInfo(null).getOrgName());
    }
}

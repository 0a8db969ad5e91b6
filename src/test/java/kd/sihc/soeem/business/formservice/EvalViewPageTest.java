/*
 * Checks how the PC evaluation page is filled. It covers the task tip, the content combo with
 * previous and next buttons, and person or organisation cards with status badges and totals. It
 * also covers indicator cards with number and type labels, group page headers, reason prompts, the
 * left panel chosen by response mode, and the button sets. Each test seeds the fixture, opens a
 * form, calls one or more form-service methods in the order the page needs them, and reads back
 * entry columns, control visibility, labels and page-cache keys.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.OnlineEvalViews.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;

/** Job 3: filling the PC evaluation page. */
class EvalViewPageTest {

    private final EvalViewFormService page = new EvalViewFormService();
    private final EvalViewDomainServiceImpl domain = new EvalViewDomainServiceImpl();

    /**
     * Reads a label's text from the form.
     */
    private static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void thePageShowsTaskContentsPersonsAndTotals() {
        seed();
        // Person 1's stored total has three decimals, so the card shows it cut to "17.45分".
        editSub(CONTENT_A, PER_1, "totalscore", new BigDecimal("17.456"));
        FormView view = openPc();
        page.setEvalTaskInfo(view, task());
        page.generateLeftFlex(view);
        page.setDefaultTotalByScoreAccuracy(view, "perinfoentity", 2);
        page.setAllPerTotal(view, "perinfoentity", page.getPerTotal(view, TASK, CONTENT_A, "10", 2));
        // The tip embeds the task's plan end date as yyyy-MM-dd.
        String planEnd = new SimpleDateFormat("yyyy-MM-dd").format(task().getDate("planenddate"));
        assertEquals("当前为实名测评方式，请在" + planEnd + "之前完成评价。", text(view, "tip"));
        List<ComboItem> items = new ArrayList<>(((ComboEdit) view.getControl("concombo")).getComboItems());
        assertEquals(List.of("Leaders:71000", "Departments:72000"),
            items.stream().map(i -> i.getCaption().getLocaleValue() + ":" + i.getValue()).collect(Collectors.toList()));
        // The first content is selected, so "previous" is disabled and "next" enabled. Moving to
        // the last content below flips both.
        assertEquals(List.of(false, true), List.of(view.getEnable("prestep"), view.getEnable("aftstep")));
        assertEquals(List.of(PER_1, PER_2), col(view, "perinfoentity", "perid"));
        assertEquals(List.of("Person 1", "Person 2"), col(view, "perinfoentity", "pernamecard"));
        assertEquals(List.of("17.45分", "0.00分"), col(view, "perinfoentity", "perscore"));
        // curnum and totalnum read 1 and 2.
        assertEquals(List.of(1, 2), vals(view, -1, "curnum", "totalnum"));
        assertVisible(view, "perinfoentity", true, "orginfoentity", false, "indinfoentity", false);

        page.setComboPreAftButton(view, items, CONTENT_B);
        assertEquals(List.of(true, false), List.of(view.getEnable("prestep"), view.getEnable("aftstep")));
        // With a single content, the combo and both step buttons are hidden.
        page.setConCombo(view, List.of(content(CONTENT_B)), CONTENT_B, false);
        assertVisible(view, "concombo", false, "prestep", false, "aftstep", false);
    }

    @Test
    void cardsShowDisplayedFieldsAndOneBadge() {
        seed();
        FormView view = form();
        DynamicObject a = content(CONTENT_A);
        page.setPerInfoEntity(view, "perinfoentity", domain.getEvalObjByEntryId(a, null), domain.getEvalDiscByContent(a),
            Map.of(PER_1, "D", 9L, "C"), true);
        CardEntry per = view.getControl("perinfoentity");
        assertEquals(List.of(true, false, false, false), cardVis(per, 0, "perabs", "pertoeval", "perevaled", "perscore"));
        assertEquals(Arrays.asList(true, false, null, true, false), cardVis(per, 1, "pertoeval", "perabs", "perscore", "gender", "age"));
        DynamicObject b = content(CONTENT_B);
        // The last argument, false, hides the organisation score.
        page.setOrgInfoEntity(view, "orginfoentity", domain.getEvalObjByEntryId(b, null), domain.getEvalDiscByContent(b), false);
        assertEquals(List.of(ORG_1, ORG_2), col(view, "orginfoentity", "orgid"));
        assertEquals(List.of(false, false), cardVis(view.getControl("orginfoentity"), 1, "orgscore", "parmanageorg"));

        DynamicObject person = domain.getEvalObjByEntryId(a, null).get(1);
        // Calendar months are zero-based, so month 4 is May, giving "1990-05-01". An age of 0
        // leaves agecard empty while the age control stays visible.
        Map.of("birthday", new GregorianCalendar(1990, 4, 1).getTime(), "age", 0, "headsculpture", "pic/p2.png").forEach(person::set);
        page.setPerInfo(view, "perinfoentity", person, Map.of(true, List.of("birthday", "age")), 0);
        DynamicObject row = view.getModel().getEntryEntity("perinfoentity").get(0);
        // The head picture path is stored with a prefix and ends with the given relative path.
        assertEquals(Arrays.asList("1990-05-01", null, true, true), Arrays.asList(row.get("birthdaycard"), row.get("agecard"),
            per.getChildVisible(0, "age"), row.getString("headsculpture").endsWith("/pic/p2.png")));
        // Age 0 adds nothing to the line, and gender comes first even though it is listed last.
        assertEquals(" Female | 1990-05-01 |", page.setPerInfoCon(person, List.of("birthday", "age", "gender")).toString());
        // One "C" gives "C", while a mix of "C" and "B" gives "B".
        assertEquals(List.of("C", "B"), List.of(page.getMulStatus(Map.of(1L, "C")), page.getMulStatus(Map.of(1L, "C", 2L, "B"))));
    }

    @Test
    void indicatorsAreNumberedAndGroupsHeaded() {
        seed();
        // A blank description hides that indicator's description line.
        editTask(t -> t.getDynamicObjectCollection("contententryentity").get(0).getDynamicObjectCollection("indicatorsubentry")
            .get(3).set("indicatordescription", " "));
        FormView view = form();
        DynamicObject a = content(CONTENT_A);
        page.setInfoEntityCommon(view, "B", page.setIndInfoEntity(view, domain.getEvalIndGroupByContent(a)));
        // Indicators are numbered in order and labelled by type. "must" shows on required
        // indicators only.
        assertEquals(List.of("1.", "2.", "3.", "4.", "5."), col(view, "indinfoentity", "num"));
        assertEquals(List.of(A_NUM, A_SINGLE, A_MULTI, A_TEXT, A_TOTAL), col(view, "indinfoentity", "indicatorid"));
        assertEquals(List.of("【数值】", "【单选】", "【多选】", "【简答】", "【数值】"), col(view, "indinfoentity", "type"));
        CardEntry cards = view.getControl("indinfoentity");
        assertEquals(List.of(false, true, false), List.of(cards.getChildVisible(3, "desc"), cards.getChildVisible(0, "must"),
            cards.getChildVisible(2, "must")));
        assertEquals(List.of("评价指标数", 5), List.of(text(view, "descnum"), view.getModel().getValue("totalnum")));
        assertVisible(view, "indinfoentity", true, "perinfoentity", false, "orginfoentity", false);

        Map<String, String> discs = page.getEvalIndGroupDisc(a);
        // An empty description for the second group is used to check how a blank header is drawn.
        discs.put("Comments", "");
        page.handleSinEntryRowClick(view, "soeem_evalonline_m_group_mob", OperationStatus.EDIT, domain.getEvalIndGroupByContent(a),
            Map.of(), discs, PER_1, 2);
        FormView first = shown(view, 0);
        FormView second = shown(view, 1);
        // A named group gets "<name> indicators" as its description. A blank description hides the
        // line and makes the group container not collapsible.
        page.setGroupIndicatorName(first, "Performance");
        page.setGroupIndicatorName(second, "Comments");
        page.setGroupIndicatorName(second, "");
        assertEquals(List.of("Performance indicators", "Performance", false, false), List.of(first.getModel().getValue("groupdisc"),
            first.getControlMetadata("groupname").get("text").toString(), second.getVisible("groupdisc"),
            ((Container) second.getControl("groupname")).getCollapseable()));

        cards = second.getControl("entryentity");
        // The text indicator, second in the second group.
        DynamicObject text = domain.getEvalIndGroupByContent(a).get(1).getValue().get(1);
        second.getModel().createNewEntryRow("entryentity");
        second.getModel().createNewEntryRow("entryentity");
        // The row number and name are written to card row 1.
        page.setGroupIndicatorInfo(cards, second, text, 2, 1);
        assertEquals(List.of("2.", "Indicator 14"), vals(second, 1, "num", "name"));
        text.set("needresscorebelow", new BigDecimal("0.004"));
        text.set("needresscorehigh", BigDecimal.ONE);
        text.set("isresrequired", true);
        // With these thresholds and isresrequired set, the reason card and its required mark are
        // shown.
        page.setIndicatorReasonShow(cards, text, 2, 1);
        assertEquals(List.of(true, true), cardVis(cards, 1, "cardentryreason", "reasonmust"));
    }

    @Test
    void theLeftPanelListsObjectsOrIndicators() {
        seed();
        FormView view = openPc();
        // Content B stops option scoring and becomes the selected content before the left panel is
        // refreshed.
        view.getModel().getEntryEntity("contententryentity").get(1).set("indicatorevaltype", "10");
        view.getModel().setValue("concombo", CONTENT_B);
        page.refreshLeftView(view);
        assertEquals(List.of(ORG_1, ORG_2), col(view, "orginfoentity", "orgid"));
        // The panel switches to organisation cards with the score hidden, selects content row 1,
        // and caches content B's indicator count as "2".
        assertEquals(List.of(false, 1, "2"), List.of(((CardEntry) view.getControl("orginfoentity")).getChildVisible(1, "orgscore"),
            view.getModel().getEntryCurrentRowIndex("contententryentity"), view.getPageCache().get("Indicator_Num_72000")));
        assertVisible(view, "orginfoentity", true, "perinfoentity", false);
        // Of these three pairs, only ("1", "20") shows a per-person total.
        assertEquals(List.of(false, false, true), List.of(page.isPerTotalShow("2", "20"), page.isPerTotalShow("1", "10"),
            page.isPerTotalShow("1", "20")));

        // Response mode "2" lists indicators on the left instead of objects.
        editTask(t -> t.set("responsemode", "2"));
        FormView many = openPc();
        page.generateLeftFlex(many);
        assertEquals(List.of(A_NUM, A_SINGLE, A_MULTI, A_TEXT, A_TOTAL), col(many, "indinfoentity", "indicatorid"));
        CardEntry cards = many.getControl("indinfoentity");
        assertEquals(List.of("5", true, false), List.of(many.getPageCache().get("Indicator_Num_71000"), cards.getChildVisible(0, "must"),
            cards.getChildVisible(2, "must")));
        // The first group page is opened for the numeric indicator, with one row per object.
        assertEquals(List.of(A_NUM, A_NUM), col(shown(many, 0), "entryentity", "indicatorid"));

        many.getPageCache().put("cache_evaluatorenum", "3");
        // For evaluator kind "3", the single flex and save button are shown and the waive button
        // hidden.
        page.setPreviewButtonCommon(many, "1", "0");
        assertVisible(many, "sinflex", true, "mulflex", false, "savebutton", true, "absbutton", false);
        many.getFormShowParameter().setCustomParam("imitate", "1");
        // With the "imitate" parameter set, both flexes are disabled, while the visibility checks
        // below still hold.
        page.setInfoEntityButtonCommon(many, "2", "3", "3", "1");
        assertEquals(List.of(false, false), List.of(many.getEnable("mulflex"), many.getEnable("sinflex")));
        assertVisible(many, "mulflex", true, "prebutton", true, "nextbutton", false, "suballbutton", true);
    }
}

/*
 * Exercises the mobile form service on one group page of the first object's tab. The helpers seed
 * the task, open the mobile form, load the tab and take a group page, then give it a number row
 * and a single-choice row. The tests then drive setFiledMessage, which checks a typed score before
 * it is posted. setInfoVisible reacts to the change that follows, shows or hides the reason card
 * and reads the "isvispass" page-cache flag left by the check. sendParentViewResultDto writes
 * answers into the parent view's cache, keyed by content id.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

/** Job 3 of issue 8: editing on a mobile scoring page (a group page of the first object's tab). */
class EvalOnlineMobScoringPageTest {

    /**
     * The service under test; every call gets the page it should act on as an argument.
     */
    private final EvalOnlineMobFormService mob = new EvalOnlineMobFormService();

    /** The first group page (number, single choice) opened on the mobile form for PER_1, without rows. */
    static FormView groupPage() {
        seed();
        FormView view = openMobile();
        EvalOnlineMobLayoutTest.loadTab(view, "tabpageap_0", CONTENT_A, "10", "1");
        // The tab's page-cache entry is a JSON list of page ids, and entry 1 is the page used, so
        // the loaded tab must have produced at least two ids.
        List<?> pages = SerializationUtils.fromJsonString(view.getPageCache().get("tabpageap_0"), List.class);
        return (FormView) view.getView((String) pages.get(1));
    }

    /** The group page with the rows its plug-in shows: the number (0 to 10, reason at 3 or below) and the single choice. */
    static FormView filledPage() {
        FormView page = groupPage();
        // Row 0 becomes the number indicator (type "C") and row 1 the single choice (type "A");
        // evalindicatorentryid reuses the indicator id so that both lookups find the row.
        for (Object[] r : new Object[][] {{A_NUM, "C"}, {A_SINGLE, "A"}}) {
            int i = page.getModel().createNewEntryRow("entryentity");
            page.getModel().setValue("evnlonobjid", PER_1, i);
            page.getModel().setValue("indicatorid", r[0], i);
            page.getModel().setValue("evalindicatorentryid", r[0], i);
            page.getModel().setValue("indicatortype", r[1], i);
            page.getModel().setValue("indicatorclassify", "1", i);
        }
        // Range and threshold are set only on row 0, and the options needing a reason only on row
        // 1, so each check sees the settings of its own row type.
        page.getModel().setValue("minimum", BigDecimal.ZERO, 0);
        page.getModel().setValue("maximum", BigDecimal.TEN, 0);
        page.getModel().setValue("needresscorebelow", new BigDecimal(3), 0);
        page.getModel().setValue("needresopt", "3", 1);
        return page;
    }

    /** Sets the field and builds the change event the page raises. */
    static PropertyChangedArgs change(FormView page, String field, int row, Object value) {
        // The model is updated before the event is built, so a handler that reads the model sees
        // the same value the ChangeData carries.
        page.getModel().setValue(field, value, row);
        FieldProp prop = new FieldProp();
        prop.setName(field);
        return new PropertyChangedArgs(prop, new ChangeData(page.getModel().getEntryEntity("entryentity").get(row), row, value));
    }

    static boolean reasonShown(FormView page, int row) {
        // A visibility that was never set comes back as null and counts as hidden.
        return Boolean.TRUE.equals(((CardEntry) page.getControl("entryentity")).getChildVisible(row, "cardentryreason"));
    }

    static Map<Long, Map<Long, ResultObjectDTO>> parentCache(FormView page) {
        // The parent cache maps object id to indicator id to answer, stored under the content id
        // as a string.
        return BesSerializationUtils.deserialize(page.getParentView().getPageCache().get(String.valueOf(CONTENT_A)),
            new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
            });
    }

    @Test
    void outOfRangeScoreIsRefusedAndAValidOneReachesTheParentCache() {
        FormView page = filledPage();
        page.getModel().setValue("reason", "typed", 0);
        // 12 is above the maximum of 10, so the check tips once, clears the score and the already
        // typed reason, and hides the card.
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 0, "12"));
        assertEquals(List.of("评价分值不在要求范围内。"), page.getTips());
        assertNull(page.getModel().getValue("score", 0));
        assertNull(page.getModel().getValue("reason", 0));
        assertFalse(((CardEntry) page.getControl("entryentity")).getChildVisible(0, "cardentryreason"));
        // the change that follows the refusal is discarded
        mob.setInfoVisible(page, change(page, "score", 0, new BigDecimal(12)));
        // The refusal left "isvispass" at "0"; the discarded change sets it back to "1", so the
        // next valid edit is handled normally.
        assertNull(page.getModel().getValue("score", 0));
        assertEquals("1", page.getPageCache().get("isvispass"));

        // 3 equals the threshold, so it passes the range check and still calls for a reason.
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 0, "3"));
        PropertyChangedArgs low = change(page, "score", 0, new BigDecimal(3));
        mob.setInfoVisible(page, low);
        assertTrue(reasonShown(page, 0));
        // Only a row of classify "1" reaches the parent, and the parent view is the one
        // form-action target.
        mob.sendParentViewResultDto(low, page, "Mob");
        ResultObjectDTO sent = parentCache(page).get(PER_1).get(A_NUM);
        assertEquals(new BigDecimal(3), sent.getNumerical());
        assertEquals("C", sent.getIndicatorType());
        assertEquals(List.of(page.getParentView()), page.getFormActionTargets());
    }

    @Test
    void scoreCheckTruncatesToTheAccuracyAndTipsAtMostOnceInAMoment() {
        FormView page = filledPage();
        // 10.004 cut to the accuracy lies inside 0 to 10, an empty text is not checked, and row 1
        // has no range, so none of these three tips.
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 0, "10.004"));
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 0, ""));
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 1, "99"));
        assertTrue(page.getTips().isEmpty());
        assertNull(page.getPageCache().get("isvispass"));
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 0, "-0.01"));
        // Two refusals in a row give a single tip, and the flag stays at "0".
        mob.setFiledMessage(page, new BeforeFieldPostBackEvent("score", 0, "11"));
        assertEquals(1, page.getTips().size());
        assertEquals("0", page.getPageCache().get("isvispass"));
    }

    @Test
    void reasonCardFollowsTheAnswer() {
        FormView page = filledPage();
        page.getModel().setValue("reason", "r", 1);
        // "03" is taken as option 3, which row 1 lists as needing a reason, so the card shows and
        // the typed reason is kept.
        mob.setInfoVisible(page, change(page, "sin_selectbox", 1, "03"));
        assertTrue(reasonShown(page, 1));
        assertEquals("r", page.getModel().getValue("reason", 1));
        mob.setInfoVisible(page, change(page, "sin_selectbox", 1, "2"));
        assertFalse(reasonShown(page, 1));
        assertNull(page.getModel().getValue("reason", 1));

        // a score above the threshold needs no reason; one cut to the accuracy at the threshold does
        page.getModel().setValue("reason", "r", 0);
        mob.setInfoVisible(page, change(page, "score", 0, new BigDecimal(5)));
        assertFalse(reasonShown(page, 0));
        assertNull(page.getModel().getValue("reason", 0));
        // 3.009 cut to the accuracy falls to the threshold of 3, so the card shows again; a
        // cleared score hides it.
        mob.setInfoVisible(page, change(page, "score", 0, new BigDecimal("3.009")));
        assertTrue(reasonShown(page, 0));
        mob.setInfoVisible(page, change(page, "score", 0, null));
        assertFalse(reasonShown(page, 0));

        // a multiple choice row: a selected option that calls for a reason shows the card
        page.getModel().setValue("needresopt", "2,3", 0);
        // Icon 2 stands for option 3, which is in "2,3"; when it is unselected, no listed option
        // remains and the reason is cleared.
        mob.setInfoVisible(page, change(page, "mul_selecticon2", 0, true));
        assertTrue(reasonShown(page, 0));
        page.getModel().setValue("reason", "r", 0);
        mob.setInfoVisible(page, change(page, "mul_selecticon2", 0, false));
        assertFalse(reasonShown(page, 0));
        assertNull(page.getModel().getValue("reason", 0));
    }

    @Test
    void parentCacheTakesScoresAndSingleChoicesButNotTotalsOrReasons() {
        FormView page = filledPage();
        // A reason change and a change on a total row (classify "2") write nothing to the parent
        // and target no form.
        mob.sendParentViewResultDto(change(page, "reason", 0, "why"), page, "Mob");
        page.getModel().setValue("indicatorclassify", "2", 0);
        mob.sendParentViewResultDto(change(page, "score", 0, BigDecimal.ONE), page, "Mob");
        assertNull(page.getParentView().getPageCache().get(String.valueOf(CONTENT_A)));
        assertTrue(page.getFormActionTargets().isEmpty());

        mob.sendParentViewResultDto(change(page, "sin_selectbox", 1, "3"), page, "Mob");
        assertEquals("3", parentCache(page).get(PER_1).get(A_SINGLE).getSingleChoice());
        // the first answer seeded the cache from the tab's group pages
        assertTrue(parentCache(page).get(PER_1).containsKey(A_NUM));
    }

    @Test
    void scoredObjectContentAndIndicatorAreFoundFromTheParent() {
        FormView page = groupPage();
        FormView parent = (FormView) page.getParentView();
        // With no current tab in the parent cache, the mobile lookup falls back to the first
        // object.
        assertEquals(PER_1, mob.getObjId(page, "Mob"));
        // The object id is read from the current tab's id, "evatabpage_<object>_1".
        parent.getPageCache().put("cache_curtabpageid", "evatabpage_" + PER_2 + "_1");
        assertEquals(PER_2, mob.getObjId(page, "Mob"));
        // On the PC form with object type "10", the object comes from the current row of the
        // person list, here row 1.
        parent.getPageCache().put("cache_evaledobjtype", "10");
        for (long id : new long[] {PER_1, PER_2}) {
            parent.getModel().getEntryEntity("perinfoentity").addNew().set("perid", id);
        }
        parent.getModel().setEntryCurrentRowIndex("perinfoentity", 1);
        assertEquals(PER_2, mob.getObjId(page, "PC"));

        // Content is found by its id as text; an id that matches no content gives null.
        assertEquals("Departments", mob.getConById(task(), String.valueOf(CONTENT_B)).getString("contentname"));
        assertNull(mob.getConById(task(), "1"));

        for (long id : new long[] {A_NUM, A_SINGLE}) {
            parent.getModel().getEntryEntity("indinfoentity").addNew().set("indicatorid", id);
        }
        // With no card selected, the first indicator row is used; selecting card 1 switches to the
        // second.
        assertEquals(A_NUM, mob.getIndicatorId(parent));
        ((CardEntry) parent.getControl("indinfoentity")).selectCard(1);
        assertEquals(A_SINGLE, mob.getIndicatorId(parent));
    }
}

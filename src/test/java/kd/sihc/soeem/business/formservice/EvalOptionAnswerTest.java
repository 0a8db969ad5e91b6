/*
 * Checks how a group page's card rows display an indicator's option controls, and how clicks on
 * those controls store the answer and restyle the row. openGroups seeds the data, opens the PC
 * form and asks the form service to open content A's group pages for person 1. rows adds blank
 * card rows to the first group page, and options builds option objects with chosen reason flags.
 * Each handler is given a row index and fills the row already at that index, so rows are created
 * before the handlers run.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.OnlineEvalViews.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

/** Job 4: answering an indicator through its option controls. */
class EvalOptionAnswerTest {

    /**
     * Opens the group and mul pages and fills their card rows.
     */
    private final EvalViewFormService page = new EvalViewFormService();
    /**
     * Supplies content A's groups, options and persons.
     */
    private final EvalViewDomainServiceImpl domain = new EvalViewDomainServiceImpl();

    /** Content A's group pages opened on the PC form for PER_1, as a click on the person's card opens them. */
    private FormView openGroups(Object... saved) {
        seed();
        FormView view = openPc();
        DynamicObject a = content(CONTENT_A);
        // Arguments are the group page key, content A's groups and options, the group
        // descriptions, person 1, two decimals and any saved answers.
        page.handleSinEntryRowClick(view, "soeem_evalonline_m_group_mob", OperationStatus.EDIT, domain.getEvalIndGroupByContent(a),
            domain.getEvalIndOptionByContent(a), page.getEvalIndGroupDisc(a), PER_1, 2, saved);
        return view;
    }

    /** The first group page with the given number of card rows. */
    private FormView rows(int count) {
        // Works on the first group page that was shown.
        FormView group = shown(openGroups(), 0);
        for (int i = 0; i < count; i++) {
            group.getModel().createNewEntryRow("entryentity");
        }
        return group;
    }

    /** Options "O0", "O1", ...; those at the given indexes need a reason. */
    private static List<DynamicObject> options(int count, Integer... needReason) {
        List<DynamicObject> options = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DynamicObject o = new DynamicObject("option");
            o.set("optname", "O" + i);
            // An option needs a reason only when its index is listed.
            o.set("isneedresopt", Arrays.asList(needReason).contains(i));
            options.add(o);
        }
        return options;
    }

    @Test
    @SuppressWarnings("unchecked")
    void aClickOnAnOptionAnswersTheIndicator() {
        // Passing a saved answer makes the group page carry an "evalSubResultEntry" parameter.
        FormView view = openGroups(Map.of(A_SINGLE, new ResultObjectDTO()));
        FormView group = shown(view, 0);
        FormShowParameter shown = group.getFormShowParameter();
        // The group page opens in edit mode into the "child0" target and carries the person id.
        assertEquals(List.of(OperationStatus.EDIT, "child0", PER_1, true), List.of(shown.getStatus(), shown.getOpenStyle().getTargetKey(),
            shown.getCustomParam("evnlonobjid"), shown.getCustomParams().containsKey("evalSubResultEntry")));
        // The page's indicators and options travel as Base64-serialized custom parameters, and the
        // loop below rebuilds each row from them.
        List<DynamicObject> indicators = ((Pair<String, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(
            shown.getCustomParam("indicatorpair"))).getValue();
        Map<Long, List<DynamicObject>> options = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(
            shown.getCustomParam("optionmap"));
        CardEntry cards = group.getControl("entryentity");
        for (int i = 0; i < indicators.size(); i++) {
            DynamicObject ind = indicators.get(i);
            List<DynamicObject> indOptions = options.get(ind.getLong("id"));
            group.getModel().createNewEntryRow("entryentity");
            // Numeric indicators ("C") get the number controls at two decimals, and the rest get
            // single-choice boxes.
            if ("C".equals(ind.getString("indicatortype"))) {
                page.handleNum(group, ind, cards, 2, i);
            } else {
                page.handleSingle(group, ind.getString("pclayout"), indOptions, cards, i);
            }
            page.setPageHideField(group, indOptions, PER_1, i, ind, ind.getString("indicatortype"));
        }
        group.getModel().setEntryCurrentRowIndex("entryentity", 1);
        page.setButtonClick(group, "sin_selectbox2");
        // The box key's suffix is zero-based while the stored choice is one-based, so box 2 stores
        // 3 and shows "Option 3".
        assertEquals(Arrays.asList(3, "Option 3", A_SINGLE, PER_1, false, null), vals(group, 1, "sin_selectbox", "sin_text2", "indicatorid",
            "evnlonobjid", "isresrequiredopt", "needresopt"));
        // Box 2 is shown and box 3 hidden, so the row has exactly three option boxes.
        assertEquals(List.of(true, true, false), cardVis(cards, 1, "cardentrysingle", "sin_selectbox2", "sin_selectbox3"));
        // The numeric row shows its range and a default score at two decimals.
        assertEquals(List.of("（0.00 - 10.00）", new BigDecimal("5.00")), vals(group, 0, "numvalue", "score"));

        // The mul page opens into the "child" target. Its page id is kept as a JSON list under
        // "subpages", and it is the third shown form because the two group pages came first.
        page.handleMulEntryRowClick(view, "soeem_evalonline_m_mul_mob", OperationStatus.EDIT, "2.", "G", List.of(), "10", indicators.get(1),
            null, Map.of(), 2);
        FormShowParameter mul = view.getShownForms().get(2);
        assertEquals(List.of("child", "2.", "[\"" + mul.getPageId() + "\"]"), List.of(mul.getOpenStyle().getTargetKey(),
            mul.getCustomParam("num"), view.getPageCache().get("subpages")));
    }

    @Test
    void choiceRowsShowABoxPerOptionAndTheReason() {
        FormView group = rows(3);
        CardEntry cards = group.getControl("entryentity");
        // Layout "20" uses the "_dire" controls. With three options, box 3 is hidden, and the
        // reason card shows because option 1 needs a reason.
        page.handleSingle(group, "20", options(3, 1), cards, 0);
        assertEquals(List.of(true, false, true, false, true), cardVis(cards, 0, "cardentrysingle_dire", "cardentrysingle",
            "sin_selectbox_dire2", "sin_selectbox_dire3", "cardentryreason"));
        // Layout "10" uses the plain multiple-choice card. No option needs a reason, so the reason
        // card stays hidden.
        page.handleMultiple(group, "10", options(2), cards, 1);
        assertEquals(List.of(true, true, false, false), cardVis(cards, 1, "cardentrymultiple", "mul_selectbox1", "mul_selectbox2",
            "cardentryreason"));
        // Option labels are set from optname; index 1 reads "O1".
        assertEquals(List.of("O1", "O1"), List.of(vals(group, 0, "sin_text_dire1").get(0), vals(group, 1, "mul_text1").get(0)));
        page.handleMultipleButton(group, "20", options(2), cards, 2);
        assertEquals(List.of(true, true, false), cardVis(cards, 2, "cardentrymultiple_dire", "mul_selecticon_dire1", "mul_selectbox_dire2"));
        // Text handling on the same row shows the text card and hides the multiple-choice card set
        // earlier.
        page.handleText(cards, 2);
        assertEquals(List.of(true, false), cardVis(cards, 2, "cardentrytext", "cardentrymultiple_dire"));
        page.setPageHideField(group, options(3, 0, 2), PER_2, 2, content(CONTENT_A).getDynamicObjectCollection("indicatorsubentry").get(2), "B");
        // Options 0 and 2 need a reason, so needresopt lists them one-based as "1,3" and the row
        // is marked as requiring a reason.
        assertEquals(List.of("1,3", true), vals(group, 2, "needresopt", "isresrequiredopt"));
    }

    @Test
    void numberRowsAreCutAndTheTotalReadOnly() {
        FormView group = rows(1);
        CardEntry cards = group.getControl("entryentity");
        DynamicObject total = new DynamicObject("indicator");
        // A total indicator (classify "2") with a maximum of 9.999 and a preset of 7.89.
        Map.of("indicatorclassify", "2", "maximum", new BigDecimal("9.999"), "defaultmum", new BigDecimal("7.89")).forEach(total::set);
        page.handleNum(group, total, cards, 1, 0);
        // At one decimal, both the maximum and the preset are cut, not rounded, and the score
        // field is disabled because the total is computed.
        assertEquals(List.of("（0.0 - 9.9）", new BigDecimal("7.8")), vals(group, 0, "numvalue", "score"));
        // handleNum also records this page under "totalview" in the parent cache, which is where
        // the total is later written.
        assertEquals(List.of(false, group.getPageId()), List.of(cards.getChildEnable(0, "score"),
            group.getParentView().getPageCache().get("totalview")));
    }

    @Test
    void mobileGridsAndClicksWhileEditing() {
        FormView group = rows(3);
        CardEntry cards = group.getControl("entryentity");
        group.getModel().setEntryCurrentRowIndex("entryentity", 0);
        // On row 0, mul_selectbox4 turns icon 4 on. mul_selectbox_dire1 is clicked twice, so it
        // toggles back off. sin_selectbox_dire12 stores 13.
        for (String key : new String[] {"mul_selectbox4", "mul_selectbox_dire1", "mul_selectbox_dire1", "sin_selectbox_dire12"}) {
            page.setButtonClick(group, key);
        }
        assertEquals(List.of(true, false, 13), vals(group, 0, "mul_selecticon4", "mul_selecticon_dire1", "sin_selectbox"));

        // The mobile layout with six options arranges boxes in rows. The sixth option's label is
        // disabled, and the box custom properties carry a white background.
        page.handleSingleButton(group, "layoutMob", options(6), cards, 1);
        assertEquals(Arrays.asList(true, false, false, null), cardVis(cards, 1, "cardentrymob_row", "cardentryflexmob_row2",
            "sin_text_dire6", "cardentryflexmob_row1"));
        assertEquals(List.of("O5", false, Map.of("bc", "#ffffff")), List.of(group.getModel().getValue("sin_text_dire5", 1),
            group.getEnable("sin_text_dire5", 1), cards.getCustomProperties(1).get("selectboxmob_row13")));
        group.getModel().setEntryCurrentRowIndex("entryentity", 1);
        // Each click rewrites the stored choice and the custom colour properties; after these
        // three the row holds 3 with the shown background and font colours.
        page.setButtonClick(group, "selectboxmob_row11");
        page.setButtonClick(group, "selectboxmob_row02");
        page.setButtonClick(group, "selectboxmob_row12");
        Map<String, Object> props = cards.getCustomProperties(1);
        assertEquals(List.of(3, Map.of("bc", "#F5F5F5"), Map.of("fc", "#212121"), Map.of("fc", "#276FF5")), List.of(
            group.getModel().getValue("sin_selectbox", 1), props.get("selectboxmob_row11"), props.get("sin_text_dire5"), props.get("sin_text_dire2")));

        page.handleMultipleButton(group, "layoutMob", options(3), cards, 2);
        group.getModel().setEntryCurrentRowIndex("entryentity", 2);
        page.setButtonClick(group, "selectboxmul_row02");
        // Once the page is in view status, the click on row00 is ignored and its icon stays unset,
        // while the row02 click made in edit status remains selected.
        group.getFormShowParameter().setStatus(OperationStatus.VIEW);
        page.setButtonClick(group, "selectboxmul_row00");
        assertEquals(Arrays.asList(true, null), vals(group, 2, "mul_selecticon_dire2", "mul_selecticon_dire0"));
    }
}

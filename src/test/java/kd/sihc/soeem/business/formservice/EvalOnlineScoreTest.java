/*
 * Checks how answers become scores and totals. Each indicator's score comes from its option value
 * or its own number. A content's weighting, averaging or summing, its carry rule and its accuracy
 * turn those scores into one total per evaluated object. A required option left open blanks the
 * total, and preset values are cut to the accuracy. The tests build a form through the fixture
 * helpers, register a child page under "totalview" or a cache key, then read back both the
 * returned value and what was written to that page.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.EvalOnlinePage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormView;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

/** Job 3: scores and totals. */
class EvalOnlineScoreTest {

    /**
     * Builds a bare answer for one indicator; a null number leaves numerical unset, which is how
     * an unanswered numeric indicator looks to the score code.
     */
    private static ResultObjectDTO dto(long indicatorId, String type, String single, String number) {
        ResultObjectDTO dto = new ResultObjectDTO();
        dto.setIndicatorId(indicatorId);
        dto.setIndicatorType(type);
        dto.setSingleChoice(single);
        dto.setNumerical(number == null ? null : new BigDecimal(number));
        return dto;
    }

    @Test
    void leavingAScoreShowsTheObjectsTotalOnTheTotalRow() {
        FormView view = pc("1");
        // Person 1 gives 7.5 on the numeric indicator and option 2 on the single choice. Option 2
        // is worth 6, so the expected total is 7.5 + 6 = 13.50.
        answer(view, CONTENT_A, PER_1, A_NUM, "7.5", A_SINGLE, "2");
        // Row 0 of the total page belongs to the numeric indicator and row 1 to the total
        // indicator, so only row 1 should receive the total.
        FormView total = childPage(view, "soeem_evalonline_m_group_mob", new Object[] {PER_1, A_NUM, "C", "1"},
            new Object[] {PER_1, A_TOTAL, "C", "2"});
        // deFocusCalcTotalScore finds the page to write into through this page id, which is cached
        // under "totalview".
        view.getPageCache().put("totalview", total.getPageId());

        assertEquals(new BigDecimal("13.50"), BUTTONS.deFocusCalcTotalScore(view, PER_1, task(), content(CONTENT_A)));

        assertEquals(new BigDecimal("13.50"), total.getModel().getValue("score", 1));
        assertNull(total.getModel().getValue("score", 0));
        // Only the total row's score is updated, and the parent view sends its actions to that one
        // child page.
        assertEquals(List.of("score[1]"), total.getUpdatedKeys());
        assertEquals(List.of(total), view.getFormActionTargets());
    }

    @Test
    void totalsAreWeightedAveragedOrSummedAndCarriedByTheContent() {
        seed();
        DynamicObject content = content(CONTENT_A);
        // One decimal place is used, so the carry rule decides the last digit.
        content.set("scoreaccuracy", 1);
        for (DynamicObject ind : content.getDynamicObjectCollection("indicatorsubentry")) {
            ind.set("weight", new BigDecimal(ind.getLong("id") == A_NUM ? "40.00" : "60.00"));
        }
        // calcmethod, carrytype, total of 7.43 (weight 40) and option 2 worth 6 (weight 60); the old total counts nothing
        String[][] cases = {{"1", "30", "6.5"}, {"1", "10", "6.6"}, {"3", "20", "6.8"}, {"3", "30", "6.7"},
            {"2", "10", "13.4"}, {"2", "20", "13.5"}};
        // Worked values: weighted (calcmethod 1) is 7.43×0.4 + 6×0.6 = 6.572, giving 6.5 when cut
        // (30) and 6.6 when rounded (10). Average (3) is 6.715, giving 6.8 when carried up (20)
        // and 6.7 when cut. Sum (2) is 13.43, giving 13.4 when rounded and 13.5 when carried up.
        for (String[] c : cases) {
            content.set("calcmethod", c[0]);
            content.set("carrytype", c[1]);
            List<ResultObjectDTO> answers = List.of(dto(A_NUM, "C", null, "7.43"), dto(A_SINGLE, "A", "2", null),
                dto(A_TEXT, "D", null, null), dto(A_TOTAL, "C", null, "99"));
            // The result is keyed by person, and the DTO it holds carries the total indicator's
            // id.
            ResultObjectDTO total = MOB.updateTotalScore(content, Map.of(PER_1, answers)).get(PER_1);
            assertEquals(new BigDecimal(c[2]), total.getNumerical(), String.join("/", c));
            assertEquals(A_TOTAL, total.getIndicatorId());
        }
    }

    @Test
    void optionIndicatorsScoreTheirOptionUnlessTheContentIsNotScored() {
        seed();
        DynamicObject content = content(CONTENT_A);
        // The option's value (6) is used, and the DTO's own numerical of 1 is ignored. Option "4"
        // yields zero.
        assertEquals(new BigDecimal("6"), BUTTONS.getJiFenNumerical(dto(A_SINGLE, "A", "2", "1"), content));
        assertEquals(BigDecimal.ZERO, BUTTONS.getJiFenNumerical(dto(A_SINGLE, "A", "4", "1"), content));
        assertEquals(new BigDecimal("7.5"), BUTTONS.getJiFenNumerical(dto(A_NUM, "C", null, "7.5"), content));
        // A multiple-choice answer with no value scores null, not zero.
        assertNull(BUTTONS.getJiFenNumerical(dto(A_MULTI, "B", null, null), content));
        // Setting indicatorevaltype to "10" switches off option scoring, so the DTO's own number
        // comes back unchanged.
        content.set("indicatorevaltype", "10");
        assertEquals(new BigDecimal("1"), BUTTONS.getJiFenNumerical(dto(A_SINGLE, "A", "2", "1"), content));
    }

    @Test
    void aMissingRequiredAnswerClearsTheTotal() {
        FormView view = pc("1");
        // The task is set to one decimal place, which only the page total further down reflects.
        editTask(t -> t.set("scoreaccuracy", 1));
        // An empty string on the required single choice counts as unanswered.
        List<ResultObjectDTO> answers = new ArrayList<>(List.of(dto(A_NUM, "C", null, "7"), dto(A_SINGLE, "A", "", null),
            dto(A_TOTAL, "C", null, "9")));
        // With the total row present and a required answer open, the result is null. The call also
        // removes the total row from the caller's list, shrinking it from three answers to two.
        assertNull(BUTTONS.calCulTotalScore(content(CONTENT_A), new HashMap<>(Map.of(PER_1, answers)), PER_1));
        assertEquals(2, answers.size());
        // without an answer row for the total the sum is still worked out
        Map<Long, ResultObjectDTO> totals = BUTTONS.calCulTotalScore(content(CONTENT_A),
            new HashMap<>(Map.of(PER_1, new ArrayList<>(answers))), PER_1);
        // The open choice adds nothing, so the sum is just the numeric 7, returned with two
        // decimals.
        assertEquals(new BigDecimal("7.00"), totals.get(PER_1).getNumerical());

        // on the page the required option is left open: the total row shows zero at the task's accuracy
        answer(view, CONTENT_A, PER_1, A_NUM, "7");
        FormView total = childPage(view, "soeem_evalonline_m_group_mob", new Object[] {PER_1, A_TOTAL, "C", "2"});
        view.getPageCache().put("totalview", total.getPageId());
        // On the page, the open required option yields zero at the task's one decimal, not null,
        // and that zero is written to the total row.
        assertEquals(new BigDecimal("0.0"), BUTTONS.deFocusCalcTotalScore(view, PER_1, task(), content(CONTENT_A)));
        assertEquals(new BigDecimal("0.0"), total.getModel().getValue("score", 0));
    }

    @Test
    void presetAnswersAndTheTotalShown() {
        seed();
        DynamicObject content = content(CONTENT_A);
        // The numeric indicator gets a preset value with three decimals, to show how presets are
        // cut.
        content.getDynamicObjectCollection("indicatorsubentry").get(0).set("defaultmum", new BigDecimal("7.869"));
        List<DynamicObject> objs = new EvalViewDomainServiceImpl().getEvalObjByEntryId(content, null);
        var groups = new EvalViewDomainServiceImpl().getEvalIndGroupByContent(content);

        // The first argument acts as the accuracy and the last as the response mode. Mode "1" keys
        // by object and then indicator, and mode "2" keys by indicator and then object. The preset
        // 7.869 is cut, not rounded, to 7.86 at two decimals and to 7.8 at one.
        Map<Long, Map<Long, ResultObjectDTO>> byObject = MOB.getLongResultObjectDTOMapByTask(2, groups, objs, "1");
        assertEquals(new BigDecimal("7.86"), byObject.get(PER_2).get(A_NUM).getNumerical());
        assertNull(byObject.get(PER_2).get(A_SINGLE).getNumerical());
        // Each object gets one DTO per indicator, five in all, and the total indicator's DTO is
        // marked with classify "2".
        assertEquals(5, byObject.get(PER_1).size());
        assertEquals("2", byObject.get(PER_1).get(A_TOTAL).getIndicatorClassify());
        Map<Long, Map<Long, ResultObjectDTO>> byIndicator = MOB.getLongResultObjectDTOMapByTask(1, groups, objs, "2");
        assertEquals(new BigDecimal("7.8"), byIndicator.get(A_NUM).get(PER_1).getNumerical());
        assertEquals(5, byIndicator.size());

        // With no number on the total DTO, the text is "0.00". A value of 12.345 is cut to
        // "12.34".
        assertEquals("0.00", MOB.getTotalValue(2, byObject.get(PER_1)));
        byObject.get(PER_1).get(A_TOTAL).setNumerical(new BigDecimal("12.345"));
        assertEquals("12.34", MOB.getTotalValue(2, byObject.get(PER_1)));
    }

    @Test
    void totalsOfAnIndicatorPageAreCachedAndSetOnTheTotalPage() {
        FormView view = pc("2");
        // Indicator mode. Person 1 answers both indicators. Person 2 answers only the numeric one
        // and leaves the required option open.
        answer(view, CONTENT_A, A_NUM, PER_1, "7.5", PER_2, "2");
        answer(view, CONTENT_A, A_SINGLE, PER_1, "1");

        // Totals are cached in the page cache under the total indicator's id, as a
        // Base64-serialized map from person to DTO.
        new EvalViewFormService().putTotalScoreCache(view, List.of(A_NUM, A_SINGLE), content(CONTENT_A));

        Map<Long, ResultObjectDTO> cached = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(A_TOTAL)));
        // 17.50 is 7.5 plus 10 for option 1.
        assertEquals(new BigDecimal("17.50"), cached.get(PER_1).getNumerical());
        // the second person left the required option open: no total
        assertFalse(cached.containsKey(PER_2));

        // The mul page lists person 2 first, so the cached total for person 1 must land on row 1,
        // and row 0 stays empty.
        FormView page = childPage(view, "soeem_evalonline_m_mul_mob", new Object[] {PER_2, A_TOTAL, "C", "2"},
            new Object[] {PER_1, A_TOTAL, "C", "2"});
        // The page is given the content's fifth indicator, the total indicator, as its "indicator"
        // parameter.
        page.getFormShowParameter().setCustomParam("indicator",
            SerializationUtils.serializeToBase64(content(CONTENT_A).getDynamicObjectCollection("indicatorsubentry").get(4)));

        // Reads the cached totals back and writes them onto the matching person rows.
        MOB.mulPerTotalScoreSetValue(page);

        assertEquals(new BigDecimal("17.50"), page.getModel().getValue("score", 1));
        assertNull(page.getModel().getValue("score", 0));
        assertNull(view.getPageCache().get("totalscore"));
        // The page sends its actions to the parent view that holds the cache.
        assertEquals(List.of(view), page.getFormActionTargets());
    }
}

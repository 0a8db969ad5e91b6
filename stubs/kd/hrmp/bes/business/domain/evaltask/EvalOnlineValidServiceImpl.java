/*
 * Working replacement of the sibling evaluation module's online answer validation: which
 * indicators must be answered before a total can be worked out, and which indicators an
 * evaluator's answers to one object leave unanswered or without a required reason. Record layout:
 * see EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

public class EvalOnlineValidServiceImpl {

    /** The required choice ("A") and number ("C") indicators of the content, the total excepted. */
    public List<Long> calScoreMustFillIndIds(DynamicObject content) {
        return content.getDynamicObjectCollection("indicatorsubentry").stream()
            .filter(ind -> ind.getBoolean("isrequired") && !"2".equals(ind.getString("indicatorclassify"))
                && ("A".equals(ind.getString("indicatortype")) || "C".equals(ind.getString("indicatortype"))))
            .map(ind -> ind.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The names of the content's indicators (the total excepted) that the object's answers leave
     * unanswered although required, or answered in a way that needs a reason without giving one.
     */
    public List<String> onePerIndicatorMustFillValid(Long objId, Map<Long, List<ResultObjectDTO>> evalObjectMap,
        DynamicObject content) {
        Map<Long, ResultObjectDTO> answers = evalObjectMap.getOrDefault(objId, new ArrayList<>()).stream()
            .collect(Collectors.toMap(ResultObjectDTO::getIndicatorId, answer -> answer, (first, second) -> first));
        List<String> failed = new ArrayList<>();
        for (DynamicObject ind : content.getDynamicObjectCollection("indicatorsubentry")) {
            if ("2".equals(ind.getString("indicatorclassify"))) {
                continue;
            }
            ResultObjectDTO answer = answers.get(ind.getLong("id"));
            boolean answered = answer != null && isAnswered(ind.getString("indicatortype"), answer);
            boolean reasonMissing = answered && needsReason(ind, answer) && isBlank(answer.getReason());
            if ((!answered && ind.getBoolean("isrequired")) || reasonMissing) {
                failed.add(ind.getString("indicatorname"));
            }
        }
        return failed;
    }

    private static boolean isAnswered(String indicatorType, ResultObjectDTO answer) {
        switch (indicatorType) {
            case "A":
                return !isBlank(answer.getSingleChoice());
            case "B":
                return !isBlank(answer.getMultipleChoice());
            case "C":
                return answer.getNumerical() != null;
            default:
                return !isBlank(answer.getEvaluate());
        }
    }

    /** Whether the answer calls for a reason: a chosen option listed in needresopt, or a score at or beyond the reason bounds. */
    private static boolean needsReason(DynamicObject ind, ResultObjectDTO answer) {
        String type = ind.getString("indicatortype");
        if ("A".equals(type) || "B".equals(type)) {
            List<String> needReason = isBlank(ind.getString("needresopt")) ? new ArrayList<>()
                : Arrays.asList(ind.getString("needresopt").split(","));
            String chosen = "A".equals(type) ? answer.getSingleChoice() : answer.getMultipleChoice();
            return Arrays.stream(chosen.split(",")).anyMatch(option -> needReason.contains(String.valueOf(Integer.parseInt(option.trim()))));
        }
        if ("C".equals(type)) {
            BigDecimal score = answer.getNumerical();
            return ind.get("needresscorebelow") != null && score.compareTo(ind.getBigDecimal("needresscorebelow")) <= 0
                || ind.get("needresscorehigh") != null && score.compareTo(ind.getBigDecimal("needresscorehigh")) >= 0;
        }
        return false;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}

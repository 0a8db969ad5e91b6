/*
 * Working replacement of the sibling evaluation module's common evaluation task validator: checks
 * the stored state of the task, the content and the evaluator's sub-tasks before an online
 * evaluator saves or submits, and returns the tips of the checks that fail as tip type (an
 * EvalValidTypeEnum code) to tip text, in the order checked. The evaluator is the one whose
 * sub-task field and value the form keeps in its page cache under "subTaskField" and
 * "fieldValue". Record layout: see EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;

public class EvalTaskComValidatorService {

    /**
     * Whether the anonymous evaluator's QR code (the evaluatoranonsubentry row whose id the login
     * names) may be used on this device: "2" when the row is gone from the task, "1" when the code
     * has already been answered from another device, "0" otherwise (also when the login names no
     * such evaluator).
     */
    public String isQRCodeUse(LoginParamDTO loginParam, DynamicObject evalTask) {
        Long anonId = loginParam.getEvaluatorId();
        if (anonId == null || anonId == 0L) {
            return "0";
        }
        DynamicObject stored = EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(evalTask.getLong("id"));
        boolean exists = stored.getDynamicObjectCollection("contententryentity").stream()
            .flatMap(content -> content.getDynamicObjectCollection("evaluatoranonsubentry").stream())
            .anyMatch(anon -> anon.getLong("id") == anonId);
        if (!exists) {
            return "2";
        }
        String loginIP = RequestContext.get().getLoginIP();
        boolean usedElsewhere = Arrays.stream(EvalViewDomainServiceImpl.evaluatorSubTasks(stored.getLong("id"), null,
                "evaluatoranonentryid", anonId))
            .anyMatch(subTask -> subTask.getString("clientip") != null && !Objects.equals(subTask.getString("clientip"), loginIP));
        return usedElsewhere ? "1" : "0";
    }

    /** Checks that the task is open for evaluation and that the object is still in the content. */
    public Map<String, String> evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId,
        DynamicObject evalTask, DynamicObject content, boolean isSubmitAll) {
        Map<String, String> tips = new LinkedHashMap<>();
        DynamicObject stored = EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(evalTask.getLong("id"));
        String status = stored.getString("evaltaskstatus");
        Date planEnd = stored.getDate("planenddate");
        if ("F".equals(status) || "E".equals(status) && planEnd != null && planEnd.before(new Date())) {
            tips.put(EvalValidTypeEnum.TASK_STATUS_ENUM.getCode(),
                ResManager.loadKDString("评价任务已结束。", "EvalTaskComValidatorService_0", "hrmp-bes-business"));
        } else if (!"E".equals(status)) {
            tips.put(EvalValidTypeEnum.TASK_STATUS_ENUM.getCode(),
                ResManager.loadKDString("评价任务未开始。", "EvalTaskComValidatorService_1", "hrmp-bes-business"));
        }
        DynamicObject storedContent = EvalViewDomainServiceImpl.contentOf(stored, content.getLong("id"));
        boolean objGone = objId != null && objId != 0L && (storedContent == null
            || storedContent.getDynamicObjectCollection(EvalViewDomainServiceImpl.objEntry(storedContent.getString("evaledobjtype")))
                .stream().noneMatch(obj -> obj.getLong("id") == objId));
        if (objGone) {
            tips.put(EvalValidTypeEnum.EVAL_OBJ_DEL_ENUM.getCode(),
                ResManager.loadKDString("该被评价对象已被移除。", "EvalTaskComValidatorService_2", "hrmp-bes-business"));
        }
        return tips;
    }

    /**
     * As evalOnlineComValid, and checks that the evaluator has not already submitted or waived the
     * object (every object of the content when submitting all).
     */
    public Map<String, String> evalOnlineComValidAddFinish(IFormView view, LoginParamDTO loginParam, Long objId,
        DynamicObject evalTask, DynamicObject content, boolean isSubmitAll) {
        Map<String, String> tips = evalOnlineComValid(view, loginParam, objId, evalTask, content, isSubmitAll);
        String field = view.getPageCache().get("subTaskField");
        if (field == null) {
            return tips;
        }
        String objField = EvalViewDomainServiceImpl.objField(content.getString("evaledobjtype"));
        List<DynamicObject> subTasks = Arrays.stream(EvalViewDomainServiceImpl.evaluatorSubTasks(evalTask.getLong("id"),
                content.getLong("id"), field, view.getPageCache().get("fieldValue")))
            .filter(subTask -> isSubmitAll || objId != null && subTask.getLong(objField) == objId)
            .collect(Collectors.toList());
        boolean finished = !subTasks.isEmpty() && subTasks.stream().allMatch(subTask ->
            EvalOnlineStatusEnum.EVALED.getCode().equals(subTask.getString("evalstatus"))
                || EvalOnlineStatusEnum.WAIVER.getCode().equals(subTask.getString("evalstatus")));
        if (finished) {
            tips.put(EvalValidTypeEnum.EVAL_FINISH_ENUM.getCode(),
                ResManager.loadKDString("评价已提交，不能再修改。", "EvalTaskComValidatorService_3", "hrmp-bes-business"));
        }
        return tips;
    }

    /**
     * As evalOnlineComValidAddFinish, and checks that a content limited to evaluatornummax
     * evaluators has room for this evaluator: the evaluators who have submitted there, counted by
     * their sub-task field, are fewer than the limit, or include this evaluator.
     */
    public Map<String, String> evalOnlineComValidAddFinishAddOverEvaluatorLimit(IFormView view, LoginParamDTO loginParam,
        Long objId, DynamicObject evalTask, DynamicObject content, boolean isSubmitAll) {
        Map<String, String> tips = evalOnlineComValidAddFinish(view, loginParam, objId, evalTask, content, isSubmitAll);
        String field = view.getPageCache().get("subTaskField");
        DynamicObject storedContent = EvalViewDomainServiceImpl.contentOf(
            EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(evalTask.getLong("id")), content.getLong("id"));
        int limit = storedContent == null ? 0 : storedContent.getInt("evaluatornummax");
        if (field == null || limit <= 0) {
            return tips;
        }
        QFilter submitted = new QFilter("evaltask", "=", evalTask.getLong("id")).and("taskcontentid", "=", content.getLong("id"))
            .and("evalstatus", "=", EvalOnlineStatusEnum.EVALED.getCode());
        List<String> evaluators = Arrays.stream(EvalViewDomainServiceImpl.SUB_TASK_HELPER.loadDynamicObjectArray(submitted.toArray()))
            .map(subTask -> subTask.getString(field)).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (evaluators.size() >= limit && !evaluators.contains(view.getPageCache().get("fieldValue"))) {
            tips.put(EvalValidTypeEnum.OVER_EVALUATOR_LIMIT.getCode(),
                ResManager.loadKDString("评价人数已达上限，不能再提交。", "EvalTaskComValidatorService_4", "hrmp-bes-business"));
        }
        return tips;
    }
}

/*
 * Working replacement of the sibling evaluation module's evaluation task domain service: the
 * evaluator type and no-login setting of a content, saving answers given without logging in or
 * without specific evaluators, and the tracked results of the evaluated objects
 * (bes_trackevalobjper / bes_trackevalobjorg). Record layout: see EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

public class EvalTaskDomainServiceImpl {

    /** The helper of the tracked results of the given kind of evaluated object. */
    public static HRBaseServiceHelper trackHelper(String evalObjType) {
        return new HRBaseServiceHelper("20".equals(evalObjType) ? "bes_trackevalobjorg" : "bes_trackevalobjper");
    }

    /**
     * The evaluator type of a content: real name ("1") or anonymous ("2"), with or without
     * specific evaluators ("10"/"20"), anonymous accounts or not ("10"/"20") and evaluation
     * bodies or not ("10"/"20"); null for any other combination.
     */
    public static EvaluatorTypeEnum getEvaluatorTypeEnumByContentObj(String realAnonymous, String evalMainBody,
        String specificEvaluator, String anonMode) {
        boolean mainBody = "10".equals(evalMainBody);
        boolean noMainBody = "20".equals(evalMainBody);
        if ("1".equals(realAnonymous)) {
            if ("20".equals(specificEvaluator)) {
                return EvaluatorTypeEnum.REAL_NO_EVALUATOR;
            }
            if ("10".equals(specificEvaluator) && (mainBody || noMainBody)) {
                return mainBody ? EvaluatorTypeEnum.REAL_USER_MAIN_BODY : EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY;
            }
        } else if ("2".equals(realAnonymous)) {
            if ("20".equals(specificEvaluator)) {
                return EvaluatorTypeEnum.ANON_NO_EVALUATOR;
            }
            if ("10".equals(specificEvaluator) && "10".equals(anonMode) && (mainBody || noMainBody)) {
                return mainBody ? EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY : EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY;
            }
            if ("10".equals(specificEvaluator) && "20".equals(anonMode) && (mainBody || noMainBody)) {
                return mainBody ? EvaluatorTypeEnum.ANON_MAIN_BODY : EvaluatorTypeEnum.ANON_NO_MAIN_BODY;
            }
        }
        return null;
    }

    /**
     * The no-login setting in force: the content's own setting when evaluators need no account
     * (anonymous evaluation without specific evaluators, or with anonymous evaluators that are not
     * accounts), and "1" (log in) for every other content.
     */
    public String getNoLoginSettingParam(String realAnonymous, String specificEvaluator, String anonMode,
        String noLoginSetting) {
        boolean noAccount = "2".equals(realAnonymous) && ("20".equals(specificEvaluator) || "20".equals(anonMode));
        return noAccount && noLoginSetting != null && !noLoginSetting.isEmpty() ? noLoginSetting : "1";
    }

    /** The no-login setting in force for a content, found by its id (the task id may be null). */
    public String getNoLoginSettingParam(Long evalTaskId, Long evalContentId) {
        DynamicObject evalTask = evalTaskId != null ? EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(evalTaskId)
            : EvalViewDomainServiceImpl.TASK_HELPER.queryOne("id", new QFilter("contententryentity.id", "=", evalContentId).toArray());
        DynamicObject content = EvalViewDomainServiceImpl.contentOf(evalTask, evalContentId);
        return getNoLoginSettingParam(evalTask.getString("realorcryptonym"), content.getString("specificevaluator"),
            content.getString("anonmode"), content.getString("nologinsetting"));
    }

    /**
     * Records answers given without logging in (content id to answer records): each record
     * replaces the stored sub-task of the same device and evaluated object, or is stored as a new
     * one, and the tracked results of the tasks are refreshed.
     */
    public void recordAnswerData(Map<Long, List<DynamicObject>> contentSubTasks) {
        List<Long> taskIds = new ArrayList<>();
        for (List<DynamicObject> records : contentSubTasks.values()) {
            for (DynamicObject record : records) {
                String objField = record.get("objinfoorgentryid") != null ? "objinfoorgentryid" : "objinfoperentryid";
                QFilter sameAnswerer = new QFilter("evaltask", "=", record.getLong("evaltask"))
                    .and("taskcontentid", "=", record.getLong("taskcontentid"))
                    .and("clientip", "=", record.getString("clientip"))
                    .and(objField, "=", record.getLong(objField));
                DynamicObject stored = EvalViewDomainServiceImpl.SUB_TASK_HELPER.queryOne("id", sameAnswerer.toArray());
                if (stored != null) {
                    record.set("id", stored.getLong("id"));
                }
                EvalViewDomainServiceImpl.SUB_TASK_HELPER.saveOne(record);
                if (!taskIds.contains(record.getLong("evaltask"))) {
                    taskIds.add(record.getLong("evaltask"));
                }
            }
        }
        refreshEvalResult(taskIds);
    }

    /**
     * Submits the sub-tasks of an evaluator without specific evaluation assignments (content id to
     * sub-tasks): every one not waived becomes submitted, all are saved and the tracked results of
     * their tasks are refreshed.
     */
    public void noSpecificEvaluatorSubmit(Map<Long, List<DynamicObject>> contentSubTasks, String evaluatorEnum) {
        List<DynamicObject> subTasks = contentSubTasks.values().stream().flatMap(List::stream).collect(Collectors.toList());
        for (DynamicObject subTask : subTasks) {
            if (!EvalOnlineStatusEnum.WAIVER.getCode().equals(subTask.getString("evalstatus"))) {
                subTask.set("evalstatus", EvalOnlineStatusEnum.EVALED.getCode());
            }
        }
        EvalViewDomainServiceImpl.SUB_TASK_HELPER.save(subTasks.toArray(new DynamicObject[0]));
        refreshEvalResult(subTasks.stream().map(subTask -> subTask.getLong("evaltask")).distinct().collect(Collectors.toList()));
    }

    /**
     * Recomputes the tracked result of every evaluated object of the tasks from the sub-tasks:
     * the objects' status, the number of submitted and waived sub-tasks, and the average total of
     * the submitted sub-tasks that have one.
     */
    public void refreshEvalResult(List<Long> evalTaskIds) {
        for (Long evalTaskId : evalTaskIds) {
            DynamicObject evalTask = EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(evalTaskId);
            for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
                String evalObjType = content.getString("evaledobjtype");
                String objField = EvalViewDomainServiceImpl.objField(evalObjType);
                QFilter ofContent = new QFilter("evaltask", "=", evalTaskId).and("taskcontentid", "=", content.getLong("id"));
                Map<Long, List<DynamicObject>> subTasksByObj = Arrays.stream(
                        EvalViewDomainServiceImpl.SUB_TASK_HELPER.loadDynamicObjectArray(ofContent.toArray()))
                    .collect(Collectors.groupingBy(subTask -> subTask.getLong(objField)));
                HRBaseServiceHelper trackHelper = trackHelper(evalObjType);
                Map<Long, DynamicObject> tracked = Arrays.stream(trackHelper.loadDynamicObjectArray(ofContent.toArray()))
                    .collect(Collectors.toMap(track -> track.getLong(objField), track -> track, (first, second) -> first));
                List<DynamicObject> changed = new ArrayList<>();
                for (DynamicObject obj : content.getDynamicObjectCollection(EvalViewDomainServiceImpl.objEntry(evalObjType))) {
                    List<DynamicObject> subTasks = subTasksByObj.getOrDefault(obj.getLong("id"), new ArrayList<>());
                    DynamicObject track = tracked.computeIfAbsent(obj.getLong("id"), objId -> {
                        DynamicObject created = trackHelper.generateEmptyDynamicObject();
                        created.set("evaltask", evalTaskId);
                        created.set("taskcontentid", content.getLong("id"));
                        created.set(objField, objId);
                        return created;
                    });
                    List<DynamicObject> submitted = subTasks.stream()
                        .filter(subTask -> EvalOnlineStatusEnum.EVALED.getCode().equals(subTask.getString("evalstatus")))
                        .collect(Collectors.toList());
                    track.set("evalstatus", EvalViewDomainServiceImpl.contentStatus(
                        subTasks.stream().map(subTask -> subTask.getString("evalstatus")).collect(Collectors.toList())));
                    track.set("evaluatornum", submitted.size());
                    track.set("waivernum", subTasks.stream()
                        .filter(subTask -> EvalOnlineStatusEnum.WAIVER.getCode().equals(subTask.getString("evalstatus"))).count());
                    track.set("totalscore", average(submitted.stream().map(subTask -> subTask.getBigDecimal("totalscore"))
                        .filter(Objects::nonNull).collect(Collectors.toList()), content));
                    changed.add(track);
                }
                trackHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }

    /** The average of the totals at the content's accuracy and carry rule; null when there are none. */
    private static BigDecimal average(List<BigDecimal> totals, DynamicObject content) {
        if (totals.isEmpty()) {
            return null;
        }
        String carryType = content.getString("carrytype");
        RoundingMode mode = "20".equals(carryType) ? RoundingMode.CEILING
            : "30".equals(carryType) ? RoundingMode.FLOOR : RoundingMode.HALF_UP;
        return totals.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
            .divide(BigDecimal.valueOf(totals.size()), content.getInt("scoreaccuracy"), mode);
    }
}

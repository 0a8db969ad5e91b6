/*
 * Working replacement of the sibling evaluation module's evaluation view domain service: reads
 * evaluation tasks, contents and the evaluator's sub-tasks from the in-memory store and builds the
 * sub-task updates for the evaluator's answers.
 *
 * Record layout of the whole replacement (ids are longs; references are kept as bare ids):
 *
 * bes_evaltask — an evaluation task
 *   header: id, name, number, evaltaskstatus ("E" open for evaluation, "F" ended, any other value
 *     not started yet), realorcryptonym ("1" real name, "2" anonymous), responsemode ("1" one
 *     evaluated object at a time, "2" one indicator across all objects), allow ("1" waiver
 *     allowed), urlmode ("2" one URL shared by many persons), scoreaccuracy, planenddate (Date)
 *   contententryentity — the contents; row id = content id: contentname, evaledobjtype ("10"
 *     persons, "20" organisations), evalmainbody ("10"/"20" with/without evaluation bodies),
 *     specificevaluator ("10" specific evaluators, "20" none), anonmode ("10" anonymous accounts,
 *     "20" anonymous evaluators without accounts), nologinsetting ("1" log in, "2" answer without
 *     logging in, told apart by device, "4" QR code bound to the first device), evaluatornummax
 *     (most evaluators that may submit, 0 no limit), indicatorevaltype ("10" not scored),
 *     calcmethod ("1" weighted, "3" average, other sum), carrytype ("20" up, "30" down, other
 *     half-up), scoreaccuracy, and the grids under it:
 *     groupsubentry — indicator groups: id, groupname, groupdescription
 *     indicatorsubentry — indicators: id, indicatorgroup (group id, 0 none), indicatorname,
 *       indicatordescription, indicatortype ("A" single choice, "B" multiple choice, "C" number,
 *       "D" short answer), indicatorclassify ("2" the total), isrequired (Boolean), areacode ("0"
 *       counts to the total), weight, defaultmum, minimum, maximum, needresopt (options that need
 *       a reason, "1,3"), needresscorebelow, needresscorehigh, pclayout, moblayout
 *     optsubentry — options: id, indicator (indicator id), optsindicaseq ("1", "2", ...),
 *       optname, optscore
 *     objinfopersubentry — evaluated persons: id, pername, pernumber, gender, birthday (Date),
 *       age, headsculpture, evalobjinfo (the person as EvalObjectPerDTO JSON)
 *     objinfoorgsubentry — evaluated organisations: id, orgname, orgnumber, evalobjinfo (the
 *       organisation as EvalObjectOrgDTO JSON)
 *     discsubentry — display settings of the objects' fields: discontent (field key, e.g.
 *       "gender"), isdisplay (Boolean)
 *     evaluatoranonsubentry — anonymous evaluators: id, accountanon, passwordanon
 *
 * bes_evalsubtask — one evaluator's work on one evaluated object of one content
 *   header: id, evaltask (task id), taskcontentid (content id), objinfoperentryid or
 *     objinfoorgentryid (the object's row id, by the content's evaledobjtype), the evaluator
 *     fields that "subTaskField" names: evalinternalper (person id), evaloutsiderentryid
 *     (outsider id), evalorouttel (phone), accountanon (anonymous account), evaluatoranonentryid
 *     (anonymous evaluator row id), clientip (device address), evalstatus ("B" to evaluate or
 *     saved, "C" submitted, "D" waived), totalscore (BigDecimal)
 *   entryentity — the answers: evalindicatorentryid (indicator id), indicatortype,
 *     indicatorclassify, singlechoice, multiplechoice ("1,3"), numerical, shortanswer, reason
 *
 * bes_trackevalobjper / bes_trackevalobjorg — the tracked result of one evaluated person /
 *   organisation of one content: evaltask, taskcontentid, objinfoperentryid or
 *   objinfoorgentryid, evalstatus (as a content status below), evaluatornum (submitted
 *   sub-tasks), waivernum (waived sub-tasks), totalscore (average of the submitted totals),
 *   clientips (comma-separated devices that answered without logging in)
 *
 * bes_loginbizparam — stored login parameters: id, evaltaskid, evalcontentid, evaluatortype,
 *   evaluatorid, evalbody
 *
 * A content's (or the header's) status for an evaluator: "B" while any of its objects is to be
 * evaluated, "D" when every object was waived, "C" when every object is submitted or waived.
 *
 * The online forms read the task from their "evaltask" header field (its id) and keep a copy of
 * the contents in their own "contententryentity" rows (contentid, contentstatus, indicatorinfo
 * with objsubentryentity: evalobjid, evalobjinfo, evalstatus, score; and resultsubentryentity:
 * unicode "objId_indicatorId", evalindicatorentryid and the answer fields of entryentity above).
 */
package kd.hrmp.bes.business.domain.evalpreview;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

public class EvalViewDomainServiceImpl implements EvalViewDomainService {

    public static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    public static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    /** The sub-task field holding the evaluated object's id: the person or the organisation entry. */
    public static String objField(String evalObjType) {
        return "20".equals(evalObjType) ? "objinfoorgentryid" : "objinfoperentryid";
    }

    /** The content grid of the evaluated objects: persons or organisations. */
    public static String objEntry(String evalObjType) {
        return "20".equals(evalObjType) ? "objinfoorgsubentry" : "objinfopersubentry";
    }

    /** The content row of the task with the given id, or null. */
    public static DynamicObject contentOf(DynamicObject evalTask, long contentId) {
        return evalTask.getDynamicObjectCollection("contententryentity").stream()
            .filter(content -> content.getLong("id") == contentId).findFirst().orElse(null);
    }

    /** The sub-tasks of the task (and content, unless null) whose evaluator field holds the value. */
    public static DynamicObject[] evaluatorSubTasks(long evalTaskId, Long contentId, String subTaskField, Object fieldValue) {
        QFilter filter = new QFilter("evaltask", "=", evalTaskId).and(subTaskField, "=", fieldValue);
        if (contentId != null) {
            filter.and("taskcontentid", "=", contentId);
        }
        return SUB_TASK_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    /** The status of a content (or a set of objects) from the statuses of its objects. */
    public static String contentStatus(Collection<String> objStatuses) {
        if (!objStatuses.isEmpty() && objStatuses.stream().allMatch(EvalOnlineStatusEnum.WAIVER.getCode()::equals)) {
            return EvalOnlineStatusEnum.WAIVER.getCode();
        }
        boolean done = !objStatuses.isEmpty() && objStatuses.stream().allMatch(
            status -> EvalOnlineStatusEnum.EVALED.getCode().equals(status) || EvalOnlineStatusEnum.WAIVER.getCode().equals(status));
        return done ? EvalOnlineStatusEnum.EVALED.getCode() : EvalOnlineStatusEnum.TOEVAL.getCode();
    }

    /** The answer held in a sub-task's answer row. */
    public static ResultObjectDTO toResult(DynamicObject row) {
        ResultObjectDTO result = new ResultObjectDTO();
        result.setIndicatorId(row.getLong("evalindicatorentryid"));
        result.setIndicatorType(row.getString("indicatortype"));
        result.setIndicatorClassify(row.getString("indicatorclassify"));
        result.setSingleChoice(row.getString("singlechoice"));
        result.setMultipleChoice(row.getString("multiplechoice"));
        result.setNumerical(row.getBigDecimal("numerical"));
        result.setEvaluate(row.getString("shortanswer"));
        result.setReason(row.getString("reason"));
        return result;
    }

    /** Writes the answers into the sub-task's answer rows, one row per indicator; the total answer sets totalscore. */
    public static void writeAnswers(DynamicObject subTask, List<ResultObjectDTO> results) {
        DynamicObjectCollection rows = subTask.getDynamicObjectCollection("entryentity");
        for (ResultObjectDTO result : results) {
            DynamicObject row = rows.stream().filter(r -> r.getLong("evalindicatorentryid") == result.getIndicatorId())
                .findFirst().orElseGet(rows::addNew);
            row.set("evalindicatorentryid", result.getIndicatorId());
            row.set("indicatortype", result.getIndicatorType());
            row.set("indicatorclassify", result.getIndicatorClassify());
            row.set("singlechoice", result.getSingleChoice());
            row.set("multiplechoice", result.getMultipleChoice());
            row.set("numerical", result.getNumerical());
            row.set("shortanswer", result.getEvaluate());
            row.set("reason", result.getReason());
            if ("2".equals(result.getIndicatorClassify())) {
                subTask.set("totalscore", result.getNumerical());
            }
        }
    }

    @Override
    public DynamicObject getEvalTaskWithAllContent(Long evalTaskId) {
        return TASK_HELPER.loadSingle(evalTaskId);
    }

    /** The task with only the given content left in its contents. */
    public DynamicObject getEvalTaskById(Long evalTaskId, Long evalContentId) {
        DynamicObject evalTask = TASK_HELPER.loadSingle(evalTaskId);
        evalTask.getDynamicObjectCollection("contententryentity").removeIf(content -> content.getLong("id") != evalContentId);
        return evalTask;
    }

    /** The evaluator type of the task, from its realorcryptonym and its first content's settings. */
    @Override
    public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalTaskId) {
        DynamicObject evalTask = TASK_HELPER.loadSingle(evalTaskId);
        DynamicObject content = evalTask.getDynamicObjectCollection("contententryentity").get(0);
        return EvalTaskDomainServiceImpl.getEvaluatorTypeEnumByContentObj(evalTask.getString("realorcryptonym"),
            content.getString("evalmainbody"), content.getString("specificevaluator"), content.getString("anonmode"));
    }

    /** The task's contents in their order, only those with the given ids unless the ids are null. */
    @Override
    public List<DynamicObject> getContentByTask(DynamicObject evalTask, List<Long> contentIds) {
        return evalTask.getDynamicObjectCollection("contententryentity").stream()
            .filter(content -> contentIds == null || contentIds.contains(content.getLong("id")))
            .collect(Collectors.toList());
    }

    /**
     * The sub-task field that identifies the evaluator: the device for anonymous evaluation without
     * evaluators, the account or the anonymous evaluator row for anonymous evaluators, and for real
     * names the phone (id type "1"), the account (id type "2"), or else the outsider (outsider
     * true) or the internal person.
     */
    @Override
    public String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum evaluatorType, String evaluatorIdType, boolean... outsider) {
        if (evaluatorType == EvaluatorTypeEnum.ANON_NO_EVALUATOR) {
            return "clientip";
        }
        if (evaluatorType == EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY || evaluatorType == EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY) {
            return "accountanon";
        }
        if (evaluatorType == EvaluatorTypeEnum.ANON_MAIN_BODY || evaluatorType == EvaluatorTypeEnum.ANON_NO_MAIN_BODY) {
            return "evaluatoranonentryid";
        }
        if ("1".equals(evaluatorIdType)) {
            return "evalorouttel";
        }
        if ("2".equals(evaluatorIdType)) {
            return "accountanon";
        }
        return outsider.length > 0 && outsider[0] ? "evaloutsiderentryid" : "evalinternalper";
    }

    /** The ids of the contents in which the evaluator has sub-tasks, in the order first met. */
    @Override
    public List<Long> getAllEvalContByEvaluator(Long evalTaskId, String subTaskField, Object fieldValue) {
        return Arrays.stream(evaluatorSubTasks(evalTaskId, null, subTaskField, fieldValue))
            .map(subTask -> subTask.getLong("taskcontentid")).distinct().collect(Collectors.toList());
    }

    /** Evaluated object id to the status of the evaluator's sub-task for it, in the content. */
    @Override
    public Map<Long, String> getEvalSubStatusWithObjEntry(Long evalTaskId, Long evalContentId, String evalObjType,
        String subTaskField, Object fieldValue) {
        Map<Long, String> statusMap = new LinkedHashMap<>();
        for (DynamicObject subTask : evaluatorSubTasks(evalTaskId, evalContentId, subTaskField, fieldValue)) {
            statusMap.put(subTask.getLong(objField(evalObjType)), subTask.getString("evalstatus"));
        }
        return statusMap;
    }

    /**
     * Content id to the evaluator's status in it, for each of the given contents: "B" while the
     * evaluator has an object to evaluate there (or no sub-task yet), "C" or "D" when done.
     */
    @Override
    public Map<Long, String> getEvalStatusWithContent(Long evalTaskId, List<Long> evalContentIds, String realType,
        LoginParamDTO loginParam, String subTaskField, Object fieldValue) {
        Map<Long, List<String>> statuses = Arrays.stream(evaluatorSubTasks(evalTaskId, null, subTaskField, fieldValue))
            .collect(Collectors.groupingBy(subTask -> subTask.getLong("taskcontentid"),
                Collectors.mapping(subTask -> subTask.getString("evalstatus"), Collectors.toList())));
        Map<Long, String> contentStatusMap = new LinkedHashMap<>();
        for (Long contentId : evalContentIds) {
            contentStatusMap.put(contentId, contentStatus(statuses.getOrDefault(contentId, new ArrayList<>())));
        }
        return contentStatusMap;
    }

    /** The content's evaluated objects, only those in the status map (the evaluator's) unless it is null. */
    @Override
    public List<DynamicObject> getEvalObjByEntryId(DynamicObject content, Map<Long, String> evalSubStatusMap) {
        return content.getDynamicObjectCollection(objEntry(content.getString("evaledobjtype"))).stream()
            .filter(obj -> evalSubStatusMap == null || evalSubStatusMap.containsKey(obj.getLong("id")))
            .collect(Collectors.toList());
    }

    /** Each content of the task as it is stored now, with its evaluated objects. */
    public List<Pair<DynamicObject, List<DynamicObject>>> getAllEvalObjByEvalTask(DynamicObject evalTask) {
        DynamicObject stored = TASK_HELPER.loadSingle(evalTask.getLong("id"));
        return stored.getDynamicObjectCollection("contententryentity").stream()
            .map(content -> Pair.of(content, getEvalObjByEntryId(content, null)))
            .collect(Collectors.toList());
    }

    /** The content's indicators by group: the ungrouped ones first under "", then each group by its name. */
    @Override
    public List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject content) {
        DynamicObjectCollection indicators = content.getDynamicObjectCollection("indicatorsubentry");
        List<Pair<String, List<DynamicObject>>> groups = new ArrayList<>();
        List<DynamicObject> ungrouped = indicators.stream().filter(ind -> ind.getLong("indicatorgroup") == 0L)
            .collect(Collectors.toCollection(ArrayList::new));
        if (!ungrouped.isEmpty()) {
            groups.add(Pair.of("", ungrouped));
        }
        for (DynamicObject group : content.getDynamicObjectCollection("groupsubentry")) {
            List<DynamicObject> members = indicators.stream().filter(ind -> ind.getLong("indicatorgroup") == group.getLong("id"))
                .collect(Collectors.toCollection(ArrayList::new));
            if (!members.isEmpty()) {
                groups.add(Pair.of(group.getString("groupname"), members));
            }
        }
        return groups;
    }

    /** Indicator id to its options, in the order of their sequence numbers. */
    @Override
    public Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject content) {
        return content.getDynamicObjectCollection("optsubentry").stream()
            .sorted(Comparator.comparingInt(opt -> opt.getInt("optsindicaseq")))
            .collect(Collectors.groupingBy(opt -> opt.getLong("indicator"), LinkedHashMap::new,
                Collectors.toCollection(ArrayList::new)));
    }

    /** true to the object fields the content displays, false to those it hides. */
    @Override
    public Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject content) {
        Map<Boolean, List<String>> discMap = new HashMap<>(2);
        discMap.put(Boolean.TRUE, new ArrayList<>());
        discMap.put(Boolean.FALSE, new ArrayList<>());
        for (DynamicObject disc : content.getDynamicObjectCollection("discsubentry")) {
            discMap.get(disc.getBoolean("isdisplay")).add(disc.getString("discontent"));
        }
        return discMap;
    }

    /**
     * The evaluator's saved answers in the content. With response mode "1" the object is an
     * evaluated object and the answers are keyed by indicator id; in the other mode it is an
     * indicator and its answers are keyed by evaluated object id. fieldAndValue holds the
     * evaluator's sub-task field and value.
     */
    @Override
    public Map<Long, ResultObjectDTO> getEvalSubResultEntry(long evalTaskId, long evalContentId, String evalObjType,
        String responseMode, long evalObjId, Object... fieldAndValue) {
        Map<Long, ResultObjectDTO> results = new LinkedHashMap<>();
        for (DynamicObject subTask : evaluatorSubTasks(evalTaskId, evalContentId, (String) fieldAndValue[0], fieldAndValue[1])) {
            long objId = subTask.getLong(objField(evalObjType));
            for (DynamicObject row : subTask.getDynamicObjectCollection("entryentity")) {
                if ("1".equals(responseMode) && objId == evalObjId) {
                    results.put(row.getLong("evalindicatorentryid"), toResult(row));
                } else if (!"1".equals(responseMode) && row.getLong("evalindicatorentryid") == evalObjId) {
                    results.put(objId, toResult(row));
                }
            }
        }
        return results;
    }

    /**
     * The evaluator's saved answers in each of the contents: content id to, with response mode
     * "1", object id to indicator id to answer, and in the other mode indicator id to object id to
     * answer.
     */
    @Override
    public Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> getEvalSubResultEntryBySubTask(long evalTaskId,
        List<DynamicObject> contents, String responseMode, Object... fieldAndValue) {
        Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> contentResults = new LinkedHashMap<>();
        for (DynamicObject content : contents) {
            Map<Long, Map<Long, ResultObjectDTO>> results = new LinkedHashMap<>();
            String objField = objField(content.getString("evaledobjtype"));
            for (DynamicObject subTask : evaluatorSubTasks(evalTaskId, content.getLong("id"), (String) fieldAndValue[0], fieldAndValue[1])) {
                long objId = subTask.getLong(objField);
                for (DynamicObject row : subTask.getDynamicObjectCollection("entryentity")) {
                    long indicatorId = row.getLong("evalindicatorentryid");
                    if ("1".equals(responseMode)) {
                        results.computeIfAbsent(objId, id -> new LinkedHashMap<>()).put(indicatorId, toResult(row));
                    } else {
                        results.computeIfAbsent(indicatorId, id -> new LinkedHashMap<>()).put(objId, toResult(row));
                    }
                }
            }
            contentResults.put(content.getLong("id"), results);
        }
        return contentResults;
    }

    /** Evaluated object id to the evaluator's total for it, cut to the accuracy; objects without a total are left out. */
    public Map<Long, String> getAllPerTotal(Long evalTaskId, Long evalContentId, String evalObjType, int scoreAccuracy,
        String subTaskField, Object fieldValue) {
        Map<Long, String> totals = new LinkedHashMap<>();
        for (DynamicObject subTask : evaluatorSubTasks(evalTaskId, evalContentId, subTaskField, fieldValue)) {
            if (subTask.get("totalscore") != null) {
                totals.put(subTask.getLong(objField(evalObjType)),
                    subTask.getBigDecimal("totalscore").setScale(scoreAccuracy, RoundingMode.DOWN).toString());
            }
        }
        return totals;
    }

    /**
     * Saves the evaluator's answers for one evaluated object into the evaluator's sub-task for it
     * (found by the sub-task field and value in fieldAndValue; made when there is none yet).
     */
    @Override
    public void updateEvalObjByEntry(long evalTaskId, long evalContentId, String evalObjType, Long evalObjId,
        Map<Long, List<ResultObjectDTO>> resultMap, Object... fieldAndValue) {
        String field = (String) fieldAndValue[0];
        DynamicObject subTask = Arrays.stream(evaluatorSubTasks(evalTaskId, evalContentId, field, fieldAndValue[1]))
            .filter(sub -> sub.getLong(objField(evalObjType)) == evalObjId).findFirst()
            .orElseGet(() -> newSubTask(evalTaskId, evalContentId, objField(evalObjType), evalObjId, Map.of(field, fieldAndValue[1])));
        writeAnswers(subTask, resultMap.getOrDefault(evalObjId, new ArrayList<>()));
        SUB_TASK_HELPER.saveOne(subTask);
    }

    /**
     * Applies the answers (content id to object id to answers) and the statuses (content id to
     * object id to status) to the evaluator's sub-tasks and returns the changed sub-tasks, unsaved.
     * The evaluator is the one the login names, told apart by device when the content is answered
     * without logging in. With newSubTask true the sub-tasks are built afresh as answer records,
     * not looked up, for recordAnswerData to merge into the store.
     */
    @Override
    public List<DynamicObject> mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType, LoginParamDTO loginParam,
        Map<Long, Map<Long, List<ResultObjectDTO>>> contentResultMap, Map<Long, Map<Long, String>> contentStatusMap,
        DynamicObject evalTask, DynamicObject content, Boolean newSubTask) {
        long evalTaskId = evalTask.getLong("id");
        Map<String, Object> evaluator = evaluatorFields(evaluatorEnum, loginParam, evalTask, content);
        Map.Entry<String, Object> key = evaluator.entrySet().iterator().next();
        String objField = objField(evalObjType);
        List<DynamicObject> subTasks = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, List<ResultObjectDTO>>> contentResults : contentResultMap.entrySet()) {
            long contentId = contentResults.getKey();
            Map<Long, String> statusMap = contentStatusMap.getOrDefault(contentId, new HashMap<>(0));
            Map<Long, DynamicObject> existing = Boolean.TRUE.equals(newSubTask) ? new HashMap<>(0)
                : Arrays.stream(evaluatorSubTasks(evalTaskId, contentId, key.getKey(), key.getValue()))
                    .collect(Collectors.toMap(sub -> sub.getLong(objField), sub -> sub, (first, second) -> first));
            List<Long> objIds = new ArrayList<>(contentResults.getValue().keySet());
            statusMap.keySet().stream().filter(objId -> !objIds.contains(objId)).forEach(objIds::add);
            for (Long objId : objIds) {
                DynamicObject subTask = existing.computeIfAbsent(objId,
                    id -> newSubTask(evalTaskId, contentId, objField, id, evaluator));
                List<ResultObjectDTO> results = contentResults.getValue().get(objId);
                if (results != null) {
                    writeAnswers(subTask, results);
                }
                String status = statusMap.get(objId);
                if (status != null) {
                    subTask.set("evalstatus", status);
                    if (EvalOnlineStatusEnum.WAIVER.getCode().equals(status)) {
                        subTask.set("totalscore", null);
                    }
                }
                subTasks.add(subTask);
            }
        }
        return subTasks;
    }

    /**
     * The evaluator fields the login fills, the identifying one first: the device address when
     * the content is answered without logging in, then the field the evaluator type names.
     */
    private Map<String, Object> evaluatorFields(String evaluatorEnum, LoginParamDTO loginParam, DynamicObject evalTask,
        DynamicObject content) {
        Map<String, Object> fields = new LinkedHashMap<>();
        String noLoginSetting = new EvalTaskDomainServiceImpl().getNoLoginSettingParam(evalTask.getString("realorcryptonym"),
            content.getString("specificevaluator"), content.getString("anonmode"), content.getString("nologinsetting"));
        if ("2".equals(noLoginSetting) || "4".equals(noLoginSetting)) {
            fields.put("clientip", RequestContext.get().getLoginIP());
        }
        EvaluatorTypeEnum type = Arrays.stream(EvaluatorTypeEnum.values())
            .filter(value -> value.getCode().equals(evaluatorEnum)).findFirst().orElse(null);
        String field = getEvalSubTaskFieldByEnum(type, loginParam.getEvaluatorIdType(), "2".equals(loginParam.getEvaluatorType()));
        Object value = "clientip".equals(field) ? RequestContext.get().getLoginIP()
            : "evalorouttel".equals(field) || "accountanon".equals(field) ? loginParam.getEvaluator() : loginParam.getEvaluatorId();
        if (value != null) {
            fields.putIfAbsent(field, value);
        }
        return fields;
    }

    private static DynamicObject newSubTask(long evalTaskId, long contentId, String objField, long objId, Map<String, Object> evaluator) {
        DynamicObject subTask = SUB_TASK_HELPER.generateEmptyDynamicObject();
        subTask.set("evaltask", evalTaskId);
        subTask.set("taskcontentid", contentId);
        subTask.set(objField, objId);
        evaluator.forEach(subTask::set);
        subTask.set("evalstatus", EvalOnlineStatusEnum.TOEVAL.getCode());
        return subTask;
    }
}

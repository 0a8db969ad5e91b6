/*
 * Reads and writes evaluation scores for the mobile online evaluation form, where many evaluators
 * score many objects across dimensions. mulPerTotalScoreSetValue takes a totals map that the
 * parent view left in its page cache, writes each total into the matching entry row, and then
 * clears that cache entry. mulPerPutScoreCache builds that totals cache through
 * EvalViewFormService. The two Map methods fill in or replace entries in per-object result lists
 * keyed by evaluation object id. The cache-backed and query-backed lookups go through the shared
 * EvalViewCacheService, bes_evalsubtask records and page-cache keys that the form sets elsewhere.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import org.apache.commons.lang3.tuple.Pair;

public class EvalOnlineMobFormService implements EvalPreviewConstants {

    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

    /**
     * Static, so every instance of this service uses the same cache-service object; the other
     * services are created per instance.
     */
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();

    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    /***
     * 多人多维打分缓存一个map数据，左侧对象的id和对应的总分，右侧设置进去，适用于总分取值
     */
    public void mulPerTotalScoreSetValue(IFormView view) {
        // The indicator arrives as a Base64-serialized DynamicObject in the form's custom
        // parameter "indicator"; if that parameter is absent the cast and deserialization run on
        // null.
        DynamicObject indicator = (DynamicObject) SerializationUtils
                .deSerializeFromBase64((String) view.getFormShowParameter().getCustomParam("indicator"));
        // 并且计算类型是计算分值
        if (HRStringUtils.equals("C", indicator.getString("indicatortype")) && //如果等于计算
                HRStringUtils.equals("2", indicator.getString("indicatorclassify"))) {//如果等于维度
            DynamicObjectCollection dynObjectColl = view.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            // The totals are read from the parent view's page cache, not this form's, so the
            // parent must have stored "totalscore" before this runs; when it is absent nothing
            // changes.
            String mapStr = view.getParentView().getPageCache().get("totalscore");
            // 缓存是数据转换的map
            if (mapStr != null) {
                // Keys are evaluation object ids and values carry the total in their numerical
                // field.
                Map<Long, ResultObjectDTO> totalScoreMap = (Map) SerializationUtils.deSerializeFromBase64(mapStr);
                Set<Map.Entry<Long, ResultObjectDTO>> entries = totalScoreMap.entrySet();
                for (Map.Entry<Long, ResultObjectDTO> entry : entries) {
                    // Each cached total is matched against every entry row, so rows sharing an id
                    // all get the same score. Example: map {101 → 85} and rows with evnlonobjid
                    // [100, 101] sets score 85 on row index 1 only.
                    for (int index = 0; index < dynObjectColl.size(); index++) {
                        long evnLonObjId = dynObjectColl.get(index).getLong("evnlonobjid");
                        // 如果取到了对应的
                        if (entry.getKey().equals(evnLonObjId)) {
                            view.getModel().setValue("score", entry.getValue().getNumerical(), index);
                        }
                    }
                }
                // Clearing the cache after applying it keeps a later call from writing the same
                // totals again; the form action is then pushed to the parent so the parent also
                // sees the change.
                view.getParentView().getPageCache().put("totalscore", null);
                view.sendFormAction(view.getParentView());
                view.updateView();
            }
        }
    }

    /**
     * 将各评价对象的总分结果回写到其结果列表中，替换同一指标的原结果
     */
    public Map<Long, List<ResultObjectDTO>> reInstallSaveResultObjectDTOMap(Map<Long, List<ResultObjectDTO>> noScoreCacheListMap,
                                                                            Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap) {
        // Precondition: every object id in the totals map must have a list in noScoreCacheListMap,
        // otherwise iterator() is called on null.
        for (Map.Entry<Long, ResultObjectDTO> objIdTotalResultObjectDTOEntry : objIdTotalResultObjectDTOMap.entrySet()) {
            Long evalObjId = objIdTotalResultObjectDTOEntry.getKey();
            List<ResultObjectDTO> resultObjectDTOList = noScoreCacheListMap.get(evalObjId);
            Iterator<ResultObjectDTO> iterator = resultObjectDTOList.iterator();
            while (iterator.hasNext()) {
                ResultObjectDTO resultObjectDTO = iterator.next();
                // The first result with the same indicator id as the total is dropped and the
                // total is appended, so the replacement moves to the end of the list; lists with
                // no such indicator are left unchanged.
                if (resultObjectDTO.getIndicatorId() == objIdTotalResultObjectDTOEntry.getValue().getIndicatorId()) {
                    iterator.remove();
                    resultObjectDTOList.add(objIdTotalResultObjectDTOEntry.getValue());
                    // The break is required because adding through the list, not the iterator,
                    // would make a further next() call fail with ConcurrentModificationException.
                    break;
                }
            }
            // The list is changed in place, so putting it back stores the same object; the map
            // passed in is also the one returned.
            noScoreCacheListMap.put(evalObjId, resultObjectDTOList);
        }
        return noScoreCacheListMap;
    }

    /**
     * 多人多维多测评下的存储总分数据到缓存的方法
     */
    private void mulPerPutScoreCache(IFormView view, DynamicObject evalContent) {
        // Value "10" means indicators are scored one by one; any other evaluation type needs total
        // scores cached.
        String cordScoreString = evalContent.getString("evaltemp.indicatorevaltype");
        // 如果不是单个打分
        boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
        if (isCordScore) {
            // cache_tabpageid holds a JSON list of tab page ids; it must be present, since a null
            // list fails in the for loop.
            List<String> pageIdAll = SerializationUtils
                    .fromJsonString(view.getPageCache().get("cache_tabpageid"), List.class);
            List<Long> indicatorIds = new ArrayList<>(10);
            for (String pageIdString : pageIdAll) {
                // A three-part id such as "tab_123_x" yields indicator id 123 from its middle
                // part; a non-numeric middle part throws NumberFormatException. Any other shape
                // falls back to the current entity's tabpageinfoid.
                String[] pageIdParts = pageIdString.split("_");
                long indId;
                if (pageIdParts.length == 3) {
                    indId = Long.parseLong(pageIdParts[1]);
                } else {
                    indId = view.getModel().getDataEntity().getLong("tabpageinfoid");
                }
                indicatorIds.add(indId);
            }
            DynamicObjectCollection indicatorSubEntry = evalContent.getDynamicObjectCollection("indicatorsubentry");
            // putTotalScoreCache runs once for each calculated ("C") dimension ("2") indicator in
            // the content, always with the same view, id list and content.
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify"))
                        && HRStringUtils.equals(indDynamicObject.getString("indicatortype"), "C")) {
                    EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
                    EVAL_VIEW_FORM_SERVICE.putTotalScoreCache(view, indicatorIds, evalContent);
                }
            }
        }
    }

    /**
     * 多人多维下为各评价对象补全未打分指标的结果数据
     */
    public Map<Long, List<ResultObjectDTO>> mulSaveResDtoMap(IFormView view, LoginParamDTO loginParam,
                                                             DynamicObject content, Map<Long, List<ResultObjectDTO>> resultMap) {
        // Indicator ids that have no cached result; the method adds results only when this list
        // holds entries, and otherwise returns resultMap unchanged.
        List<Long> noCacheIndicatorIdList = new ArrayList<>(10);
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        if (noCacheIndicatorIdList.size() != 0) {
            // The no-login setting for the content decides, with the evaluator enum, whether
            // results are built from defaults or loaded from stored subtasks.
            String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(null, content.getLong("id"));
            // Evaluator enums "2" and "3", or a no-login setting of "4", use stored subtask data;
            // every other case builds fresh results from the indicator definitions.
            if (!HRStringUtils.equals(evaluatorEnum, "2") && !HRStringUtils.equals(evaluatorEnum, "3")
                    && !HRStringUtils.equals(noLoginSettingParam, "4")) {
                Map<Long, DynamicObject> noCacheIndInfoMap = new HashMap<>(16);
                List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content);
                // Indicators come grouped; flattening them and keying by id lets each uncached
                // indicator id be resolved directly.
                List<DynamicObject> indicatorEntryList = indList.stream()
                        .flatMap(ind -> ind.getValue().stream()).collect(Collectors.toList());
                for (DynamicObject dynamicObject : indicatorEntryList) {
                    long indicatorId = dynamicObject.getLong("id");
                    noCacheIndInfoMap.put(indicatorId, dynamicObject);
                }
                Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
                Set<Long> objIdList = evalObjListMap.keySet();
                for (Long objId : objIdList) {
                    // A new list is built so existing results are kept and the uncached indicators
                    // are appended after them.
                    List<ResultObjectDTO> allResultObjectDTOList = new ArrayList<>(10);
                    List<ResultObjectDTO> resultObjectDTOList = resultMap.get(objId);
                    if (Objects.nonNull(resultObjectDTOList)) {
                        allResultObjectDTOList.addAll(resultObjectDTOList);
                    }
                    for (Long noCacheIndicatorId : noCacheIndicatorIdList) {
                        DynamicObject indicator = noCacheIndInfoMap.get(noCacheIndicatorId);
                        // Ids not found among the content's indicators are skipped and get no
                        // result.
                        if (indicator == null) continue;
                        String indicatorType = indicator.getString("indicatortype");
                        ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                        resultObjectDTO.setIndicatorId(noCacheIndicatorId);
                        resultObjectDTO.setIndicatorType(indicatorType);
                        // Only calculated indicators get a value, taken from defaultmum; other
                        // types are added with just their id and type.
                        if (HRStringUtils.equals(indicatorType, "C")) {
                            BigDecimal defaultMum = indicator.getBigDecimal("defaultmum");
                            resultObjectDTO.setNumerical(defaultMum);
                        }
                        allResultObjectDTOList.add(resultObjectDTO);
                    }
                    resultMap.put(objId, allResultObjectDTOList);
                }
            } else {
                Long contentId = content.getLong("id");
                Long evalTaskId = loginParam.getEvalTaskId();
                Long evaluatorId = loginParam.getEvaluatorId();
                QFilter evaluatorQFilter = null;
                String evalObjType = content.getString("evaledobjtype");
                String filed = null;
                // The evaluated object type picks the subtask field holding the object id: "10"
                // uses the person entry, "20" the organization entry.
                if (HRStringUtils.equals(evalObjType, "10")) {
                    filed = "objinfoperentryid";
                } else if (HRStringUtils.equals(evalObjType, "20")) {
                    filed = "objinfoorgentryid";
                }
                Map<Long, Pair<String, String>> allObjMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
                List<Long> allObjIdList = new ArrayList<>(allObjMap.keySet());
                QFilter qFilter = new QFilter("evaltask", "=", evalTaskId);
                qFilter.and(new QFilter("taskcontentid", "=", contentId));
                String evaluatorIdType = loginParam.getEvaluatorIdType();
                String evaluatorType = loginParam.getEvaluatorType();
                // Evaluator id type "0" filters by internal person ("1") or outsider entry ("2")
                // using the evaluator id. Types "1" and "2" match the evaluator string against the
                // phone and anonymous-account fields.
                if (HRStringUtils.equals(evaluatorIdType, "0")) {
                    if (HRStringUtils.equals(evaluatorType, "1")) {
                        evaluatorQFilter = new QFilter("evalinternalper", "=", evaluatorId);
                    } else if (HRStringUtils.equals(evaluatorType, "2")) {
                        evaluatorQFilter = new QFilter("evaloutsiderentryid", "=", evaluatorId);
                    }
                } else if (HRStringUtils.equals(evaluatorIdType, "1")) {
                    evaluatorQFilter = new QFilter("evalorouttel", "=", loginParam.getEvaluator());
                } else if (HRStringUtils.equals(evaluatorIdType, "2")) {
                    evaluatorQFilter = new QFilter("accountanon", "=", loginParam.getEvaluator());
                }
                qFilter.and(evaluatorQFilter);
                // With no-login setting "4", subtasks are further narrowed by a field name and
                // value the form stored in its page cache.
                if (HRStringUtils.equals(noLoginSettingParam, "4")) {
                    qFilter.and(new QFilter(view.getPageCache().get("subTaskField"), "=", view.getPageCache().get("fieldValue")));
                }
                // Only subtasks for objects known to the content's object cache are loaded.
                QFilter evalObjIdqFilter = new QFilter(filed, "in", allObjIdList);
                DynamicObject[] evalTaskDynS = new HRBaseServiceHelper("bes_evalsubtask")
                        .loadDynamicObjectArray(new QFilter[]{qFilter, evalObjIdqFilter});
                if (evalTaskDynS.length != 0) {
                    for (DynamicObject evalTaskDyn : evalTaskDynS) {
                        // Every field of the stored entry is copied into the result for each entry
                        // whose indicator is in the uncached list.
                        long evalObjId = evalTaskDyn.getLong(filed);
                        DynamicObjectCollection evalColl = evalTaskDyn.getDynamicObjectCollection("entryentity");
                        for (DynamicObject dynamicObject : evalColl) {
                            if (noCacheIndicatorIdList.contains(dynamicObject.getLong("evalindicatorentryid"))) {
                                ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                                resultObjectDTO.setIndicatorId(dynamicObject.getLong("evalindicatorentryid"));
                                resultObjectDTO.setIndicatorType(dynamicObject.getString("indicatortype"));
                                resultObjectDTO.setSingleChoice(dynamicObject.getString("singlechoice"));
                                resultObjectDTO.setMultipleChoice(dynamicObject.getString("multiplechoice"));
                                resultObjectDTO.setNumerical(dynamicObject.getBigDecimal("numerical"));
                                resultObjectDTO.setEvaluate(dynamicObject.getString("shortanswer"));
                                resultObjectDTO.setReason(dynamicObject.getString("reason"));
                                resultObjectDTO.setIndicatorClassify(dynamicObject.getString("indicatorclassify"));
                                // The object's list is copied before adding because the first
                                // result is stored as an immutable singletonList, and adding to
                                // that list directly would throw UnsupportedOperationException.
                                if (resultMap.containsKey(evalObjId)) {
                                    List<ResultObjectDTO> allResultObjectDTOList = new ArrayList<>(10);
                                    List<ResultObjectDTO> resultObjectDTOList = resultMap.get(evalObjId);
                                    allResultObjectDTOList.addAll(resultObjectDTOList);
                                    allResultObjectDTOList.add(resultObjectDTO);
                                    resultMap.put(evalObjId, allResultObjectDTOList);
                                } else {
                                    resultMap.put(evalObjId, Collections.singletonList(resultObjectDTO));
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultMap;
    }
}

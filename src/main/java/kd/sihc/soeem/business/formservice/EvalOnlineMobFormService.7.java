/*
 * Collects answers entered on a set of child pages, caches them as JSON in the parent view's page
 * cache under the evaluation content id, and then writes them to evaluation subtask records unless
 * the form was opened with the imitate parameter. cacheDataNoSave drives this flow. It reads each
 * child page's entryentity grid and turns the rows into ResultObjectDTO objects through
 * setResultObjDTO. It then merges them with data cached earlier and either hands the subtasks to
 * recordAnswerData or saves bes_evalsubtask directly. Which of these happens depends on the
 * response mode, the cached subTaskField and the no-login setting; the other methods convert
 * between grid rows, DTOs and page values.
 */
package kd.sihc.soeem.business.formservice;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.ITrackDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;
import org.apache.commons.collections4.CollectionUtils;

public class EvalOnlineMobFormService implements EvalPreviewConstants {
    private static final Log LOG = LogFactory.getLog(EvalOnlineMobFormService.class);

    /**
     * Domain services are created once per instance of this class and shared by every call made on
     * that instance.
     */
    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    private final ITrackDomainService trackDomainService = new TrackDomainServiceImpl();

    //缓存当前页面数据到pageCache中，并更新子任务分录
    public void cacheDataNoSave(IFormView view, DynamicObject evalTask, DynamicObject evalContent,
                                List<String> pageIdAll) {
        // The same "10" test appears in setTotalScoreCache: any indicatorevaltype other than "10"
        // counts as scored, and only then are totals computed.
        String cordScoreString = evalContent.getString("indicatorevaltype");
        boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
        String evalObjType = evalContent.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        // cache_evaluatorenum and the login parameters are read once here and passed unchanged to
        // every mulUpdateSubTaskResultEntry call below.
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        LoginParamDTO loginParam = getLoginParam(view);
        // Every evaluated object seen on a page is marked "B" here; this status map is later
        // wrapped under the content id and passed to the subtask update.
        Map<Long, String> statusMap = new HashMap<>(16);

        // The label lets the imitate checks below leave the whole if/else. The page cache has
        // already been written at that point, but no subtask is updated or saved.
        bec_answer_1:
        if ("1".equals(responseMode)) {
            if (pageIdAll != null && pageIdAll.size() > 0) {
                // In this branch the shared map is keyed by the row's indicatorid, and resultMap
                // groups DTO lists by evaluated object id.
                Map<Long, ResultObjectDTO> map = new HashMap<>(16);
                Long evnLonObjId = 0L;
                try {
                    for (String pageId : pageIdAll) {
                        IFormView formView = view.getView(pageId);

                        DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true)
                                .getDynamicObjectCollection("entryentity");
                        // All rows on one page are filed under the object id of the page's first
                        // row. An empty grid makes get(0) throw, and the catch below then ends the
                        // loop for all remaining pages.
                        evnLonObjId = dynObjColl.get(0).get("evnlonobjid") != null ?
                                dynObjColl.get(0).getLong("evnlonobjid") :
                                0L;
                        statusMap.put(evnLonObjId, "B");

                        List<ResultObjectDTO> resultObjList = new ArrayList<>(dynObjColl.size());
                        for (DynamicObject dynObj : dynObjColl) {
                            ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                            setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
                            resultObjList.add(resultObjectDTO);
                            map.put(dynObj.getLong("indicatorid"), resultObjectDTO);
                        }
                        // Pages that share an object id are merged. For example, page A with
                        // object 7 and two rows, followed by page B with object 7 and three rows,
                        // leaves five DTOs under key 7, with B's three first.
                        List<ResultObjectDTO> resultObjectDTOS = resultMap.get(evnLonObjId);
                        if (resultObjectDTOS != null && resultObjectDTOS.size() > 0) {
                            resultObjList.addAll(resultObjectDTOS);
                        }
                        resultMap.put(evnLonObjId, resultObjList);
                    }
                } catch (Exception exception) {
                    // A failure is only logged, so the method goes on with whatever the earlier
                    // pages produced; if no page was read, evnLonObjId is still 0 and the block
                    // below is skipped.
                    LOG.info("evalonlinemobform.cacheDataOrSave.oneerror:{}", exception);
                }

                if (evnLonObjId != 0) {
                    long contentId = evalContent.getLong("id");
                    String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
                            contentId);

                    // Cache layout for this branch: the outer key is the object id and the inner
                    // key is the indicator id. Earlier entries for other objects are kept, and the
                    // entry for this object id (from the last page read) is replaced.
                    Map<Long, Map<Long, ResultObjectDTO>> contentCacheMap = new HashMap<>(1);
                    String contentMapStr = view.getPageCache().get(String.valueOf(contentId));
                    if (Objects.nonNull(contentMapStr)) {
                        Map<Long, Map<Long, ResultObjectDTO>> contentMap = BesSerializationUtils.deserialize(
                                contentMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                                });
                        contentCacheMap.putAll(contentMap);
                    }
                    contentCacheMap.put(evnLonObjId, map);
                    String contentCacheMapStr = BesSerializationUtils.serialize(contentCacheMap);
                    view.getPageCache().put(String.valueOf(evalContent.getLong("id")), contentCacheMapStr);
                    view.getPageCache().saveChanges();
                    // setTotalScoreCache is run after the cache is saved, so the cached
                    // per-indicator map never contains the totals added to resultMap.
                    resultMap = setTotalScoreCache(view, evnLonObjId, evalContent, resultMap);

                    //将当前问询对象的数据记录到EvalSubTaskEntry中
                    if (null != (view.getFormShowParameter().getCustomParam("imitate"))) {
                        break bec_answer_1;
                    }

                    // subTaskField and fieldValue come from the page cache; fieldValue must hold a
                    // parseable long when subTaskField is evaluatoranonentryid, or parseLong
                    // throws.
                    String subTaskField = view.getPageCache().get("subTaskField");
                    String fieldValue = view.getPageCache().get("fieldValue");

                    //匿名问询对象：按分录更新评价对象
                    if ("evaluatoranonentryid".equals(subTaskField)) {
                        EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTask.getLong("id"), evalContent.getLong("id"),
                                evalObjType, evnLonObjId, resultMap, new Object[]{subTaskField, Long.parseLong(
                                        fieldValue)});
                    } else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {

                        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
                        if (!"1".equals(evaluateType)) {
                        }
                    }

                    //更新子任务分录信息
                    if ("clientip".equals(subTaskField)) {
                        Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
                        result.put(evalContent.getLong("id"), resultMap);

                        Map<Long, Map<Long, String>> newStatusMap = new HashMap<>(1);
                        newStatusMap.put(evalContent.getLong("id"), statusMap);

                        // If the no-login setting is "2", the built subtasks go to
                        // recordAnswerData with the flag set to TRUE and are not saved here. Any
                        // other value saves them straight to bes_evalsubtask and then tries to
                        // update the tracked IP information.
                        if (HRStringUtils.equals("2", noLoginSettingParam)) {
                            LOG.info("FMKstart 015");
                            List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(
                                    evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTask, evalContent,
                                    Boolean.TRUE);

                            Map<Long, List<DynamicObject>> oneContentSubTaskCacheObj = new HashMap<>(1);
                            oneContentSubTaskCacheObj.put(contentId, subTaskList);
                            EVAL_TASK_DOMAIN_SERVICE.recordAnswerData(oneContentSubTaskCacheObj);
                        } else {
                            LOG.info("FMKstart 016");
                            List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(
                                    evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTask, evalContent,
                                    Boolean.FALSE);
                            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                            dynamicObjectCollection.addAll(subTaskList);
                            new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                            updateTrackObjIPInfo(dynamicObjectCollection, noLoginSettingParam);
                        }
                    } else if ("accountanon".equals(subTaskField) || "evalorouttel".equals(subTaskField)) {
                        Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
                        result.put(evalContent.getLong("id"), resultMap);

                        Map<Long, Map<Long, String>> newStatusMap = new HashMap<>(1);
                        newStatusMap.put(evalContent.getLong("id"), statusMap);

                        LOG.info("FMKstart 017");
                        List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(
                                evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTask, evalContent,
                                Boolean.FALSE);
                        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                        dynamicObjectCollection.addAll(subTaskList);
                        new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                    }
                }
            }
        } else {

            // In this branch the keys are swapped compared with the branch above: the shared map
            // is keyed by evaluated object id, and the cache's outer key is the indicator id of
            // each page's first row.
            if (pageIdAll != null && pageIdAll.size() > 0) {
                Map<Long, ResultObjectDTO> map = new HashMap<>(16);
                long indicatorIdStr = 0;
                try {
                    for (String pageId : pageIdAll) {
                        IFormView formView = view.getView(pageId);
                        DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true)
                                .getDynamicObjectCollection("entryentity");
                        indicatorIdStr = dynObjColl.get(0).get("indicatorid") != null ?
                                dynObjColl.get(0).getLong("indicatorid") :
                                0L;
                        // Every row on every page is added to the same map, so when pages repeat
                        // an object id the later page's DTO replaces the earlier one.
                        for (DynamicObject dynObj : dynObjColl) {
                            ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                            long evnLonObjId = dynObj.getLong("evnlonobjid");
                            setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
                            map.put(evnLonObjId, resultObjectDTO);
                            statusMap.put(evnLonObjId, "B");
                        }
                    }
                } catch (Exception exception) {
                    LOG.info("evalonlinemobform.cacheDataOrSave.mulerror:{}", exception);
                }

                // When nothing is cached yet, the empty map is used. The entry for this page's
                // indicator is replaced, and entries for other indicators cached by earlier calls
                // are kept.
                Map<Long, Map<Long, ResultObjectDTO>> oldContMap = new HashMap<>(1);
                String oldContMapStr = view.getPageCache().get(String.valueOf(evalContent.getLong("id")));
                if (Objects.nonNull(oldContMapStr)) {
                    oldContMap = BesSerializationUtils.deserialize(
                            oldContMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                            });
                }
                oldContMap.put(indicatorIdStr, map);
                String newContMapStr = BesSerializationUtils.serialize(oldContMap);
                view.getPageCache().put(String.valueOf(evalContent.getLong("id")), newContMapStr);
                view.getPageCache().saveChanges();

                //将当前问询对象的数据记录到EvalSubTaskEntry中
                if (null != (view.getFormShowParameter().getCustomParam("imitate"))) {
                    break bec_answer_1;
                }

                // The cache is read back after the save so that indicatorIdS lists every indicator
                // cached so far, not only the pages passed in this call.
                Map<Long, Map<Long, ResultObjectDTO>> indicatorIdSMap = BesSerializationUtils.deserialize(
                        view.getPageCache().get(String.valueOf(evalContent.getLong("id"))),
                        new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                        });

                List<Long> indicatorIdS = new ArrayList<>(1);
                indicatorIdS.addAll(indicatorIdSMap.keySet());
                // resultMap is rebuilt from every cached indicator, and the totals from
                // updateTotalScore are then merged back into it through
                // reInstallSaveResultObjectDTOMap.
                resultMap = mulSaveResDtoMap(view, indicatorIdS, loginParam, evalContent);
                Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = updateTotalScore(evalContent, resultMap);
                resultMap = reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
                Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
                result.put(evalContent.getLong("id"), resultMap);

                Map<Long, Map<Long, String>> newStatusMap = new HashMap<>(1);
                newStatusMap.put(evalContent.getLong("id"), statusMap);

                String evaluateType = view.getPageCache().get("cache_evaluatorenum");
                String subTaskField = view.getPageCache().get("subTaskField");

                // Evaluator types outside GNETASKANONTYPE are always saved directly. For types
                // inside it, only a clientip subTaskField leads to any update; any other field
                // leaves the subtasks untouched.
                if (!GNETASKANONTYPE.contains(evaluateType)) {
                    LOG.info("FMKstart 018");
                    List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(
                            evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTask, evalContent,
                            Boolean.FALSE);
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.addAll(subTaskList);
                    new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                } else if ("clientip".equals(subTaskField)) {
                    newStatusMap.put(evalContent.getLong("id"), statusMap);
                    String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
                            evalContent.getLong("id"));

                    // This repeats the "2" choice made in the branch above: recordAnswerData when
                    // the setting is "2", otherwise a direct save followed by the IP-tracking
                    // update.
                    if (HRStringUtils.equals("2", noLoginSettingParam)) {
                        LOG.info("FMKstart 019");
                        List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(
                                evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTask, evalContent,
                                Boolean.TRUE);

                        Map<Long, List<DynamicObject>> oneContentSubTaskCacheObj = new HashMap<>(16);
                        oneContentSubTaskCacheObj.put(evalContent.getLong("id"), subTaskList);
                        EVAL_TASK_DOMAIN_SERVICE.recordAnswerData(oneContentSubTaskCacheObj);
                    } else {
                        LOG.info("FMKstart 020");
                        List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(
                                evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTask, evalContent,
                                Boolean.FALSE);
                        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                        dynamicObjectCollection.addAll(subTaskList);
                        new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                        noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
                                evalContent.getLong("id"));
                        updateTrackObjIPInfo(dynamicObjectCollection, noLoginSettingParam);
                    }

                }
            }
        }


    }

    //无需登录填写问卷时,需根据ip更新追踪对象信息
    private void updateTrackObjIPInfo(DynamicObjectCollection evalSubTaskColl, String noLoginSettingParam) {
        // Only the no-login setting "4" updates tracking data. Every other value, and an empty
        // subtask collection, returns without doing anything.
        if (!"4".equals(noLoginSettingParam)) {
            return;
        }
        if (CollectionUtils.isEmpty(evalSubTaskColl)) {
            return;
        }
        // Only the first saved subtask is passed on; each call above builds the collection for one
        // evaluation content.
        DynamicObject evalSubTask = evalSubTaskColl.get(0);
        trackDomainService.updateIPInfoByEvalSubTask(evalSubTask);
    }

    /**
     * Adds total scores to resultMap for scored content and also caches them under
     * EVAL_ONLINE_OBJ_ID_TOTAL as JSON. An empty resultMap, or indicatorevaltype "10", returns the
     * map unchanged.
     */
    private Map<Long, List<ResultObjectDTO>> setTotalScoreCache(IFormView view, Long evnLonObjId,
                                                                DynamicObject evalContent,
                                                                Map<Long, List<ResultObjectDTO>> resultMap) {
        if (resultMap.size() == 0) {
            return resultMap;
        }
        String indicatorEvalType = evalContent.getString("indicatorevaltype");
        if (!HRStringUtils.equals("10", indicatorEvalType)) {
            Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = updateTotalScore(evalContent, resultMap);
            // The totals key is written only when at least one total was produced, so an earlier
            // value stays in place after an empty result.
            if (!objIdTotalResultObjectDTOMap.isEmpty()) {
                view.getPageCache().put("EVAL_ONLINE_OBJ_ID_TOTAL",
                        SerializationUtils.toJsonString(objIdTotalResultObjectDTOMap));
            }
            resultMap = reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
        }
        return resultMap;
    }

    /**
     * Copies one grid row's answer fields into the given DTO. The indicator id comes from
     * evalindicatorentryid, while cacheDataNoSave keys its maps by indicatorid, so the two ids can
     * differ.
     */
    public void setResultObjDTO(DynamicObject dynObj, ResultObjectDTO evalResultDTO, Boolean isCordCore,
                                DynamicObject content) {
        dynObj.getLong("evalindicatorentryid");
        evalResultDTO.setIndicatorId(dynObj.getLong("evalindicatorentryid"));
        String indicatorType = dynObj.getString("indicatortype");
        evalResultDTO.setIndicatorType(indicatorType);
        String indicatorClassify = dynObj.getString("indicatorclassify");
        evalResultDTO.setIndicatorClassify(indicatorClassify);
        String selectBox = dynObj.getString("singlechoice");
        evalResultDTO.setSingleChoice(selectBox);
        evalResultDTO.setMultipleChoice(dynObj.getString("multiplechoice"));
        evalResultDTO.setNumerical(dynObj.getBigDecimal("numerical"));
        String evaluate = dynObj.getString("shortanswer");
        evalResultDTO.setEvaluate(evaluate);
        String reason = dynObj.getString("reason");
        evalResultDTO.setReason(reason);
    }

    /**
     * Builds a new DTO with the same field mapping as setResultObjDTO; the two must be changed
     * together to stay in step.
     */
    public ResultObjectDTO buildResultObjDTO(DynamicObject dynObj) {
        ResultObjectDTO evalResultDTO = new ResultObjectDTO();
        evalResultDTO.setIndicatorId(dynObj.getLong("evalindicatorentryid"));
        String indicatorType = dynObj.getString("indicatortype");
        evalResultDTO.setIndicatorType(indicatorType);
        String indicatorClassify = dynObj.getString("indicatorclassify");
        evalResultDTO.setIndicatorClassify(indicatorClassify);
        String selectBox = dynObj.getString("singlechoice");
        evalResultDTO.setSingleChoice(selectBox);
        evalResultDTO.setMultipleChoice(dynObj.getString("multiplechoice"));
        evalResultDTO.setNumerical(dynObj.getBigDecimal("numerical"));
        String evaluate = dynObj.getString("shortanswer");
        evalResultDTO.setEvaluate(evaluate);
        String reason = dynObj.getString("reason");
        evalResultDTO.setReason(reason);
        return evalResultDTO;
    }

    /**
     * For each selected flag field, the digits in its name are read as a number, increased by one
     * and appended. For example, selected fields whose names carry 0 and 2 give "1,3".
     */
    public StringBuilder getMulInfoColl(DynamicObject dynObj) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String str : MUL_SELECTSICON) {
            if (dynObj.getBoolean(str)) {
                // All non-digits are removed, so a name with digits in two places, such as one
                // holding 1 and 2, is read as 12 and gives 13; a name without digits is skipped.
                String numStr = str.replaceAll("[^0-9]", "");
                if (HRStringUtils.isNotEmpty(numStr)) {
                    int num = Integer.parseInt(numStr) + 1;
                    stringBuilder.append(num);
                    stringBuilder.append(',');
                }
            }
        }
        // Removes the trailing comma; when no flag is selected the builder stays empty.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder;
    }

    /**
     * Fills the current view's entryentity rows from the given map, using the long in column
     * paramStr of each row as the key. A row whose key has no entry passes null on for that row
     * index.
     */
    public void setPageEntryValue(IFormView view, String pcLayout, Map<Long, ResultObjectDTO> evalSubResultEntry,
                                  String paramStr) {
        DynamicObjectCollection dynObjectColl = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");

        for (int num = 0; num < dynObjectColl.size(); num++) {
            //修改页面
            ResultObjectDTO resultObjectDTO = evalSubResultEntry.get(dynObjectColl.get(num).getLong(paramStr));
            setPageEntryLineValue(view, pcLayout, resultObjectDTO, num);
        }
    }
}

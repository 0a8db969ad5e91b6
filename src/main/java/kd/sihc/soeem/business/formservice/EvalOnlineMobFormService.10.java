/*
 * Prepares data for the mobile online-evaluation form. It merges cached and saved indicator
 * results per evaluation object, and picks which evaluation contents a logged-in evaluator may
 * see. It also parses JSON object and indicator info into DTOs, derives the header evaluation
 * status, and shows or hides action buttons from that status. Most methods read state that other
 * code puts in the view's page cache and in the form model's contententryentity and indinfoentity
 * entries. getMobHeaderStatus returns the same B/C/D status codes that
 * updateButtonVisibleByEvalStatus branches on.
 */
package kd.sihc.soeem.business.formservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/*
 * Mobile form helpers that load evaluation results, check which evaluation contents a task
 * offers, parse evaluation object and indicator info, and set button visibility by evaluation status.
 */
public class EvalOnlineMobFormService implements EvalPreviewConstants {
    /**
     * The domain services are created per instance, while the cache service and the result-model
     * service below are static and shared by every instance of this class.
     */
    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE = new EvalOnlineViewDateModelService();

    /**
     * 重新获取缓存数据
     *
     * @param view        视图
     * @param indicatorIdS 指标id
     * @param loginParam  登录信息
     * @param content     评价内容
     * @return 各评价对象的指标结果
     */
    public Map<Long, List<ResultObjectDTO>> mulSaveResDtoMap(IFormView view, List<Long> indicatorIdS,
                                                             LoginParamDTO loginParam, DynamicObject content) {
        // Ids of indicators without a cached result. Only when this list is non-empty does the
        // method add default or saved results; otherwise it returns the cached map as the service
        // gave it.
        List<Long> noCacheIndicatorIdList = new ArrayList<>(10);
        //未修改的，去保存记录中去捞数据，没有则生成默认代码,缓存中的保留
        Map<Long, List<ResultObjectDTO>> resultMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMapByIndicator(view,
            content.getLong("id"), indicatorIdS);
        // 数据来源：匿名类型  评价码
        final String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        if (CollectionUtils.size(noCacheIndicatorIdList) != 0) {
            // The no-login setting is read once and used twice: to choose between default results
            // and saved results, and, when it is 4, to add the page-cached sub-task field filter
            // to the query.
            final String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(null, content.getLong("id"));
            // 评价人类型不为2、3且免登录参数不为4时，为未存的指标生成默认结果
            if (!HRStringUtils.equals(evaluatorEnum, "2") && !HRStringUtils.equals(evaluatorEnum, "3")
                && !HRStringUtils.equals(noLoginSettingParam, "4")) {
                //保存内容的指标
                Map<Long, DynamicObject> noCacheIndInfoMap = new HashMap<>(16);
                //获取当前评价内容全部指标
                final List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content);
                // Flattens the grouped indicators into one list so that each definition can be
                // looked up by id; a later entry with the same id overwrites an earlier one in
                // noCacheIndInfoMap.
                final List<DynamicObject> indicatorEntryList = indList.stream().flatMap(i -> i.getValue().stream()).collect(Collectors.toList());
                for (DynamicObject dynamicObject : indicatorEntryList) {
                    long indicatorId = dynamicObject.getLong("id");
                    noCacheIndInfoMap.put(indicatorId, dynamicObject);
                }

                // Evaluation objects come from the view cache keyed by content name, so every
                // cached object gets an entry in resultMap, even one that had no cached results.
                final Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
                //获取对象列表
                final Set<Long> objIdList = evalObjListMap.keySet();
                for (Long objId : objIdList) {
                    //我们还需要返回指标代码和数值，同时需要保留缓存的，所以定义一个完整的结果列表
                    List<ResultObjectDTO> allResultObjectDTOList = new ArrayList<>(10);
                    // Cached results are added first, so the default entries are appended after
                    // them rather than replacing them.
                    final List<ResultObjectDTO> resultObjectDTOList = resultMap.get(objId);
                    if(Objects.nonNull(resultObjectDTOList)){
                        //获取缓存的，先添加进去
                        allResultObjectDTOList.addAll(resultObjectDTOList);
                    }
                    //然后添加未存的指标默认信息
                    for (Long noCacheIndicatorId : noCacheIndicatorIdList) {
                        //当前指标
                        DynamicObject indicator = noCacheIndInfoMap.get(noCacheIndicatorId);
                        // An indicator id that has no definition in the current content gets no
                        // default entry.
                        if (indicator == null) {
                            continue;
                        }
                        // 指标类型
                        final String indicatorType = indicator.getString("indicatortype");
                        // 指标结果Dto
                        final ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                        resultObjectDTO.setIndicatorId(noCacheIndicatorId);
                        resultObjectDTO.setIndicatorType(indicatorType);
                        // 量化指标取默认值
                        if (HRStringUtils.equals(indicatorType, "C")) {
                            // Only type C indicators carry a default number, taken from
                            // defaultmum; every other type gets a DTO with just the id and the
                            // type set.
                            final BigDecimal defaultMum = indicator.getBigDecimal("defaultmum");
                            resultObjectDTO.setNumerical(defaultMum);
                        }
                        allResultObjectDTOList.add(resultObjectDTO);
                    }
                    // Replaces the object's list with a new mutable list holding its cached
                    // entries followed by its default entries.
                    resultMap.put(objId, allResultObjectDTOList);
                }
            }
            // 其余情况从评价子任务中加载已保存的结果
            else {
                // Loads saved results from bes_evalsubtask rows that match this task, this
                // content, the logged-in evaluator and the content's cached objects.
                final Long contentId = content.getLong("id");
                final Long evalTaskId = loginParam.getEvalTaskId();
                final Long evaluatorId = loginParam.getEvaluatorId();
                QFilter evaluatorQFilter = null;
                // The field name chosen here is used twice: it filters the query by object id, and
                // it reads each loaded row's object id.
                final String evalObjType = content.getString("evaledobjtype");
                String filed = null;
                //评价对象个人
                if (HRStringUtils.equals(evalObjType, "10")) {
                    filed = "objinfoperentryid";
                    //评价对象组织
                } else if (HRStringUtils.equals(evalObjType, "20")) {
                    filed = "objinfoorgentryid";
                }
                //当前评价内容全部评价对象
                final Map<Long, Pair<String, String>> allObjMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
                //全部对象id
                final List<Long> allObjIdList = new ArrayList<>(allObjMap.keySet());
                QFilter qFilter = new QFilter("evaltask", "=", evalTaskId);
                qFilter.and(new QFilter("taskcontentid", "=", contentId));
                //获取当前登录的评价人获取评价人的类型
                final String evaluatorIdType = loginParam.getEvaluatorIdType();
                final String evaluatorType = loginParam.getEvaluatorType();
                // Id-based logins filter with the numeric evaluatorId, while phone and
                // anonymous-account logins filter with the evaluator string.
                if (HRStringUtils.equals(evaluatorIdType, "0")) {
                    //内部人员
                    if (HRStringUtils.equals(evaluatorType, "1")) {
                        evaluatorQFilter = new QFilter("evalinternalper", "=", evaluatorId);
                        //外部人员
                    } else if (HRStringUtils.equals(evaluatorType, "2")) {
                        evaluatorQFilter = new QFilter("evaloutsiderentryid", "=", evaluatorId);
                    }
                    //手机号获取
                } else if (HRStringUtils.equals(evaluatorIdType, "1")) {
                    evaluatorQFilter = new QFilter("evalorouttel", "=", loginParam.getEvaluator());
                    //匿名账号获取
                } else if (HRStringUtils.equals(evaluatorIdType, "2")) {
                    evaluatorQFilter = new QFilter("accountanon", "=", loginParam.getEvaluator());
                }
                qFilter.and(evaluatorQFilter);

                // 快捷登录 评价任务参数为带过滤登录时，得加上过滤登录字段到该QFilter中
                if (HRStringUtils.equals(noLoginSettingParam, "4")) {
                    // The sub-task field name and its value both come from the page cache, so both
                    // must be set before this call in the filtered quick-login case.
                    qFilter.and(new QFilter(view.getPageCache().get("subTaskField"), "=", view.getPageCache().get("fieldValue")));
                }

                //评价对象id
                final QFilter evalObjIdqFilter = new QFilter(filed, "in", allObjIdList);
                // Both filters are passed together, so only sub-tasks of objects cached for this
                // content are loaded.
                final DynamicObject[] evalTaskDynS = new HRBaseServiceHelper("bes_evalsubtask")
                    .loadDynamicObjectArray(new QFilter[]{qFilter, evalObjIdqFilter});
                if (evalTaskDynS.length != 0) {
                    for (DynamicObject evalTaskDyn : evalTaskDynS) {
                        long evalObjId = evalTaskDyn.getLong(filed);
                        final DynamicObjectCollection evalColl = evalTaskDyn.getDynamicObjectCollection("entryentity");
                        for (DynamicObject dynamicObject : evalColl) {
                            //未修改的
                            if (!noCacheIndicatorIdList.contains(dynamicObject.getLong("evalindicatorentryid"))) {
                                continue;
                            }
                            final ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                            resultObjectDTO.setIndicatorId(dynamicObject.getLong("evalindicatorentryid"));
                            resultObjectDTO.setIndicatorType(dynamicObject.getString("indicatortype"));
                            //单选代码加载
                            resultObjectDTO.setSingleChoice(dynamicObject.getString("singlechoice"));
                            //多选代码加载
                            resultObjectDTO.setMultipleChoice(dynamicObject.getString("multiplechoice"));
                            resultObjectDTO.setNumerical(dynamicObject.getBigDecimal("numerical"));
                            resultObjectDTO.setEvaluate(dynamicObject.getString("shortanswer"));
                            resultObjectDTO.setReason(dynamicObject.getString("reason"));
                            resultObjectDTO.setIndicatorClassify(dynamicObject.getString("indicatorclassify"));
                            // A new list is built on every append because a list made by
                            // Collections.singletonList cannot be added to. For example, a second
                            // saved indicator for object 5 copies the one-element list and adds to
                            // the copy.
                            if (resultMap.containsKey(evalObjId)) {
                                List<ResultObjectDTO> allResultObjectDTOList = new ArrayList<>(10);
                                final List<ResultObjectDTO> resultObjectDTOList = resultMap.get(evalObjId);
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
        // Keys are evaluation object ids, and each value may mix cached, default and saved
        // results.
        return resultMap;
    }

    /**
     * 按登录的评价人获取任务下的评价内容
     *
     * @param view        视图
     * @param evalTask    任务
     * @param loginParam  评价人信息
     * @return 需要在界面展现的评价内容
     */
    public List<DynamicObject> checkEvalContentByTask(IFormView view, DynamicObject evalTask, LoginParamDTO loginParam) {
        // Returns null for a missing task, and also when an id-based evaluator has no assigned
        // contents, so callers must handle null as well as a list.
        if (evalTask == null) {
            return null;
        }
        Long evalTaskId = evalTask.getLong("id");
        EvaluatorTypeEnum evaluatorTypeEnum = EVAL_VIEW_DOMAIN_SERVICE.getEvaluatorTypeEnumByTask(evalTaskId);
        List<DynamicObject> contentByTask;

        // Only the two real-user evaluator types filter contents by evaluator. Every other task
        // type, and logins that carry the imitate custom parameter, call getContentByTask with a
        // null id list.
        if (evaluatorTypeEnum.equals(EvaluatorTypeEnum.REAL_USER_MAIN_BODY) || evaluatorTypeEnum.equals(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY)) {
            //若是模拟评价人登陆，直接看到全部
            if (view.getFormShowParameter().getCustomParam("imitate") != null) {
                contentByTask = EVAL_VIEW_DOMAIN_SERVICE.getContentByTask(evalTask, null);
            } else {
                String evaluatorIdType = loginParam.getEvaluatorIdType();
                if (HRStringUtils.equals(evaluatorIdType, "0")) {
                    final String evaluatorType = loginParam.getEvaluatorType();
                    // The sub-task field is resolved from the evaluator type enum and the id type;
                    // the boolean array flags whether evaluatorType is 2.
                    String subTaskField = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubTaskFieldByEnum(evaluatorTypeEnum, loginParam.getEvaluatorIdType(),
                        new boolean[]{"2".equals(evaluatorType)});
                    // Phone and anonymous-account fields are matched with the evaluator string,
                    // while the three entry-id fields use the numeric evaluator id.
                    if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
                        final String evaluator = loginParam.getEvaluator();
                        List<Long> evalContId = EVAL_VIEW_DOMAIN_SERVICE.getAllEvalContByEvaluator(evalTaskId, subTaskField, evaluator);
                        contentByTask = EVAL_VIEW_DOMAIN_SERVICE.getContentByTask(evalTask, evalContId);
                    } else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
                        final long evaluatorId = loginParam.getEvaluatorId();
                        List<Long> evalContId = EVAL_VIEW_DOMAIN_SERVICE.getAllEvalContByEvaluator(evalTaskId, subTaskField, evaluatorId);
                        // A null or empty id list ends the method with null instead of querying
                        // contents.
                        if (evalContId == null || evalContId.size() <= 0) {
                            //找不到对应的
                            return null;
                        }
                        contentByTask = EVAL_VIEW_DOMAIN_SERVICE.getContentByTask(evalTask, evalContId);
                    } else {
                        //其余类型看到的都是全部评分内容
                        contentByTask = EVAL_VIEW_DOMAIN_SERVICE.getContentByTask(evalTask, null);
                    }
                    //手机号获取，按手机号过滤评价内容
                } else if (HRStringUtils.equals(evaluatorIdType, "1")) {
                    final String evaluator = loginParam.getEvaluator();
                    // Id type 1 always filters by evalorouttel without resolving a sub-task field,
                    // and unlike the id path it does not return null on an empty list.
                    List<Long> evalContId = EVAL_VIEW_DOMAIN_SERVICE.getAllEvalContByEvaluator(evalTaskId, "evalorouttel", evaluator);
                    contentByTask = EVAL_VIEW_DOMAIN_SERVICE.getContentByTask(evalTask, evalContId);
                } else {
                    //其余类型看到的都是全部评分内容
                    contentByTask = EVAL_VIEW_DOMAIN_SERVICE.getContentByTask(evalTask, null);
                }
            }
        } else {
            contentByTask = EVAL_VIEW_DOMAIN_SERVICE.getContentByTask(evalTask, null);
        }
        return contentByTask;
    }

    /**
     * Blank input yields an empty DTO rather than null; otherwise fastjson parses the string into
     * EvalObjectPerDTO.
     */
    public EvalObjectPerDTO getEvalObjPerInfo(String evalObjInfo) {
        if (HRStringUtils.isEmpty(evalObjInfo)) {
            return new EvalObjectPerDTO();
        }
        return JSON.parseObject(evalObjInfo, EvalObjectPerDTO.class);
    }
    /**
     * Same rule as the person variant: blank input gives an empty EvalObjectOrgDTO, and anything
     * else is parsed as JSON.
     */
    public EvalObjectOrgDTO getEvalObjOrgInfo(String evalObjInfo) {
        if (HRStringUtils.isEmpty(evalObjInfo)) {
            return new EvalObjectOrgDTO();
        }
        return JSON.parseObject(evalObjInfo, EvalObjectOrgDTO.class);
    }

    /**
     * Blank input gives an empty EvalContentIndicatorDTO; anything else is parsed as JSON.
     */
    public EvalContentIndicatorDTO getEvalIndicatorInfo(String indicatorInfo) {
        if (HRStringUtils.isEmpty(indicatorInfo)) {
            return new EvalContentIndicatorDTO();
        }
        return JSON.parseObject(indicatorInfo, EvalContentIndicatorDTO.class);
    }

    /**
     * @param view 视图
     * @param multiResponseMode 是否是批量模式下（从列表进入）
     * @return 表头展示的评价状态
     */
    public String getMobHeaderStatus(final IFormView view, final boolean multiResponseMode){
        // B is the fallback whenever there are no contents, when the first status is blank, or
        // when a batch set holds no known code.
        DynamicObjectCollection contentEntity = view.getModel().getEntryEntity("contententryentity");
        if(kd.bos.orm.util.CollectionUtils.isEmpty(contentEntity)){
            return "B";
        }
        //评价对象状态
        final String firstStatus = contentEntity.get(0).getDynamicObjectCollection("objsubentryentity").get(0).getString("evalstatus");
        // The first object of the first content acts as a gate: if its status is blank the header
        // is B, whatever the other rows hold. Both collections must have at least one row here.
        if(HRStringUtils.isEmpty(firstStatus)){
            return "B";
        }
        // In batch mode, the content used is the one whose contentId matches cache_many_contentid,
        // or the first content when that key is blank.
        if(multiResponseMode){
            final String contentIdString = view.getPageCache().get("cache_many_contentid");
            Set<String> statusSet;
            if(HRStringUtils.isEmpty(contentIdString)){
                DynamicObject content = contentEntity.get(0);
               statusSet = content.getDynamicObjectCollection("objsubentryentity").stream().map(obj -> obj.getString("evalstatus"))
                    .collect(Collectors.toSet());
            }else {
                 // findFirst().get() throws NoSuchElementException if no content row matches the
                 // cached content id.
                 statusSet = contentEntity.stream().filter(co -> HRStringUtils.equals(contentIdString, String.valueOf(co.getLong("contentId")))).findFirst().get()
                    .getDynamicObjectCollection("objsubentryentity").stream().map(obj -> obj.getString("evalstatus")).collect(Collectors.toSet());
            }
            if(statusSet.isEmpty()){
                return "B";
            }
            // Statuses of all objects are ranked D over B over C. For example, {C, D} gives D and
            // {C, B} gives B.
            if(statusSet.contains("D")){
                return "D";
            }
            if(statusSet.contains("B")) {
                return "B";
            }
            if(statusSet.contains("C")) {
                return "C";
            }
            // Reached when the set holds only other codes, such as a blank or an unknown status.
            return "B";
        }
        // 单模式直接取缓存的评价对象id去对应区分取当前评价内容涉及当前评价对象的状态
        String contentIdString = view.getPageCache().get("cache_contentid");
        // Single mode returns one object's status as is, without the ranking used in batch mode.
        String evalobjIdString = view.getPageCache().get("cache_evalobjid");
        if(HRStringUtils.isEmpty(contentIdString) || HRStringUtils.isEmpty(evalobjIdString)){
            // 如果对应的内容或者对象id为空，则取第一条评价内容下第一个评价对象的状态
            DynamicObject content = contentEntity.get(0);
            return content.getDynamicObjectCollection("objsubentryentity").get(0).getString("evalstatus");
        }
        // Both lookups end in get(), so the cached content id and object id must match existing
        // rows. Ids are compared as strings: content id 1001 matches the cached text 1001.
        String evalStatus = contentEntity.stream().filter(co -> HRStringUtils.equals(contentIdString, String.valueOf(co.getLong("contentId")))).findFirst().get()
            .getDynamicObjectCollection("objsubentryentity").stream().filter(obj -> HRStringUtils.equals(evalobjIdString, String.valueOf(obj.getLong("evalobjid")))).map(obj -> obj.getString("evalstatus")).findFirst().get();
        return evalStatus;

    }

    public void updateButtonVisibleByEvalStatus(IFormView view, String status, DynamicObject evalContent,String responseMode) {
        // A blank status is treated as B before any button checks.
        if (HRStringUtils.isEmpty(status)) {
            //为空视为未开始评价
            status = "B";
        }
        // 当前页签
        String tabKey = view.getPageCache().get("cache_curtabpageid");
        // The content rows are counted so that btn_nextcon is shown only when there is more than
        // one content.
        DynamicObjectCollection contentCollection = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");

        String tabPageIdStr = view.getPageCache().get("cache_tabpageid");
        // The tab page ids are kept as JSON in the page cache. getCurNum derives curNum from them
        // and the current tab key, and curNum is compared with the list size to decide
        // btn_nextcon.
        final List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
        int curNum = getCurNum(tabPageIds, tabKey);
        // responseMode 1 and all other modes handle the buttons differently; in both, nothing
        // changes unless the status is C or D.
        if(HRStringUtils.equals(responseMode, "1")){
            if("C".equals(status) || "D".equals(status)) {
                String evaluateType = view.getPageCache().get("cache_evaluatorenum");
                // 评价人类型为匿名登录时
                if(GNETASKANONTYPE.contains(evaluateType)){
                    // For evaluator types in GNETASKANONTYPE, btn_annowaiver is always hidden.
                    // btn_submitall and the btn_nextcon rule apply only when funcJudgeSubmitAll
                    // returns false. Other types hide save, waiver and submit instead.
                    view.setVisible(false,"btn_annowaiver");
                    if(!funcJudgeSubmitAll(view,evalContent)) {
                        view.setVisible(false, "btn_submitall");
                        view.setVisible(curNum == tabPageIds.size() && contentCollection.size() > 1, "btn_nextcon");
                    }
                } else {
                    view.setVisible(Boolean.FALSE, "btn_save", "btn_waiver", "btn_submit");
                }
                // 7 8 类型的需要再次判定：全部评价对象都弃权时显示提交全部
                if ("7".equals(evaluateType) ||
                    "8".equals(evaluateType) ) {
                    // Runs after the hiding above, so btn_submitall can be shown again for types 7
                    // and 8. That needs cache_dowaiver to be set and every object of the content
                    // to have the waiver status; the first non-waiver object ends the method.
                    if(HRStringUtils.isNotEmpty(view.getPageCache().get("cache_dowaiver"))){
                        final DynamicObjectCollection objSubentryEntity = evalContent.getDynamicObjectCollection("objsubentryentity");
                        for(DynamicObject entity: objSubentryEntity){
                            if(!EvalOnlineStatusEnum.WAIVER.getCode().equals(entity.getString("evalstatus"))){
                                return;
                            }
                        }
                        view.setVisible(true,"btn_submitall");
                    }
                }
            }
        } else {
            // Outside mode 1, a COMPLE status is mapped to TOEVAL before the C/D check, so it
            // follows the same path as TOEVAL.
            if (EvalOnlineStatusEnum.COMPLE.getCode().equals(status)) {
                status = EvalOnlineStatusEnum.TOEVAL.getCode();
            }
            if ("C".equals(status) || "D".equals(status)) {
                // btn_submitall is hidden for C and D whatever funcJudgeSubmitAll returns; the
                // block below only adds the btn_nextcon rule when it returns false.
                view.setVisible(Boolean.FALSE, "btn_submitall");
                if(!funcJudgeSubmitAll(view,evalContent)) {
                    view.setVisible(false, "btn_submitall");
                    // 如果已经是最后一个评价内容了 并且评价内容多于一个
                    view.setVisible(curNum == tabPageIds.size() && contentCollection.size() > 1, "btn_nextcon");
                }
            }
        }


    }

    /**
     * 获取指标卡片分录当前选中行的指标id
     * @param view 视图
     * @return 指标id
     */
    public long getIndicatorId(IFormView view) {
        // Uses the first selected row of the indinfoentity card entry, or row 0 when nothing is
        // selected, so the entry must have at least one row.
        int currentIndex = this.getCurrentIndex(view, "indinfoentity");
        final long indicatorId = view.getModel().getEntryEntity("indinfoentity").get(currentIndex).getLong("indicatorid");
        return indicatorId;
    }

    /**
     *
     * @param view 视图
     * @param card 卡片分录标识
     * @return 当前选中行下标，无选中行时为0
     */
    private int getCurrentIndex(IFormView view, String card) {
        // Returns 0 when the control is not found or has no selection; with several rows selected,
        // only the first index is used.
        CardEntry cardEntry = view.getControl(card);
        if (cardEntry != null) {
            int[] selectRows = cardEntry.getSelectRows();
            return ArrayUtils.isEmpty(selectRows) ? 0 : selectRows[0];
        }
        return 0;
    }

}

/*
 * Builds the evaluator login parameters from a mobile form's custom parameters, and lays out the
 * evaluation child pages inside that form. getLoginParam checks its sources in a fixed order and
 * hands the last three cases to the three builder methods. showOnePageInfo (multi-level
 * indicators) and setMulPageInfo (single-level indicators) take the status from the view cache
 * service and use it to set buttons and the edit or view state. They then create numbered flex
 * panels under the groupflex container with addFlexPanelAp and open child forms, built by the
 * parameter helpers, into them. Both store the opened page ids, in container order, in the page
 * cache under the tab key, so a tab's child pages can be looked up from that key.
 *
 * Prepares mobile scoring pages and keeps their score rows consistent while a user fills them in.
 * The two show-parameter builders pack their inputs into custom parameters, serializing each
 * collection to Base64. The opened page's events then come back here: setFiledMessage checks a
 * posted score against the row's range, and setInfoVisible shows or hides the reason card after a
 * value changes. The two share the page-cache flags "isvispass" and "cache_timeflag".
 * sendParentViewResultDto merges the changed indicator result into the parent view's page cache,
 * keyed by content id, then object id, then indicator id, and pushes the parent view to the
 * client.
 *
 * Supports a mobile online evaluation form in two ways: it shows a per-card reason field when an
 * answered indicator calls for one, and it resolves which evaluation contents and submission
 * statuses belong to the current evaluator. The evaluator is matched through a sub-task field
 * name. That name comes from the no-login setting or from the evaluator type and login parameters.
 * getEvalSubStatusMap stores the field name and the matching value in the page cache under
 * "subTaskField" and "fieldValue". getAllEvalStatusByContent reads them back, so it must run after
 * getEvalSubStatusMap on the same view. When the "imitate" custom parameter is present (browsing a
 * sample), evaluator-specific lookups are skipped.
 *
 * Drives the mobile online-evaluation form: it fills one tab page, sets the action buttons and
 * saves the answers. In multi-object mode each tab is one indicator scored across every evaluated
 * object; in single-object mode (response mode "1") each tab is one evaluated object. Objects,
 * indicator groups, options and descriptions come from EvalViewDomainService, and the form is
 * handed results, totals and a status. The page cache holds state shared between calls.
 * "cache_evaluatorenum" must already hold the evaluator-type code before loadCurTabPage or
 * setOneBtnVis runs, and loadCurTabPage writes "cache_total" and "cache_groupname".
 *
 * Saves the scores entered for one evaluated object on the online evaluation form, then refreshes
 * the form's scores, statuses and shown results. saveOneEvnObj resolves the content, the evaluated
 * object and the sub-task field that identifies the evaluator. It gathers that object's result
 * rows and sends them down one of several persistence paths in the evaluation view and task domain
 * services. After a save, updateObjEntryTotal copies cached totals into the object sub-entries,
 * then calls setEvalTaskStatusAndScore and loadResultByOperate. Those two pick the content row
 * matching "concombo" and branch on whether the form is the mobile form and whether the task's
 * response mode is "2".
 *
 * Fills the mobile online evaluation page and stores what the evaluator entered.
 * setEvalTaskStatusAndScoreForMob either sets one header status (multi-response mode) or finds the
 * sub-entry for the object id in the page cache, shows its score and status, and relabels every
 * tab with the object's name and score. cacheDataOrSave reads the "entryentity" rows of each child
 * page and turns them into ResultObjectDTOs. It merges them into a serialized map kept in the page
 * cache under the content id, and then, unless the "imitate" parameter is set, saves them in a way
 * chosen by the page-cache value "subTaskField". The page cache is the shared state:
 * "cache_evalobjid", "cache_evaluatorenum", "subTaskField", "fieldValue" and the content-id key
 * must be filled before these methods run.
 *
 * Collects answers entered on a set of child pages, caches them as JSON in the parent view's page
 * cache under the evaluation content id, and then writes them to evaluation subtask records unless
 * the form was opened with the imitate parameter. cacheDataNoSave drives this flow. It reads each
 * child page's entryentity grid and turns the rows into ResultObjectDTO objects through
 * setResultObjDTO. It then merges them with data cached earlier and either hands the subtasks to
 * recordAnswerData or saves bes_evalsubtask directly. Which of these happens depends on the
 * response mode, the cached subTaskField and the no-login setting; the other methods convert
 * between grid rows, DTOs and page values.
 *
 * Loads, seeds and totals evaluation results for an online mobile evaluation form and writes one
 * result row into the form's card entry. Results come from a serialized page-cache entry keyed by
 * content id, or else from EvalViewDomainService, filtered by the subTaskField and fieldValue
 * values held in the page cache. Default results are built with per-indicator preset scores, and
 * updateTotalScore sums option scores or entered scores per evaluation object. The total is
 * weighted, averaged or plain according to the content's calcmethod, and rounded by its carrytype
 * and scoreaccuracy. getTotalValue then reads that total back as display text.
 *
 * Reads and writes evaluation scores for the mobile online evaluation form, where many evaluators
 * score many objects across dimensions. mulPerTotalScoreSetValue takes a totals map that the
 * parent view left in its page cache, writes each total into the matching entry row, and then
 * clears that cache entry. mulPerPutScoreCache builds that totals cache through
 * EvalViewFormService. The two Map methods fill in or replace entries in per-object result lists
 * keyed by evaluation object id. The cache-backed and query-backed lookups go through the shared
 * EvalViewCacheService, bes_evalsubtask records and page-cache keys that the form sets elsewhere.
 *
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
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.isc.util.misc.Json;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.ITrackDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.business.formservice.evalonline.EvalOnlineViewButtonShowService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Implementing EvalPreviewConstants brings its constants, such as GNETASKANONTYPE, into scope
 * without qualification.
 *
 * Implements EvalPreviewConstants only so that GNETASKTYPE and GNETASKANONTYPE can be used without
 * qualification.
 *
 * Form service for the mobile online evaluation page: sets the evaluation status and scores
 * on the mobile view, and caches or saves the evaluation results for each evaluated object.
 *
 * <p> 评估在线填写 业务逻辑处理
 *
 * Mobile form helpers that load evaluation results, check which evaluation contents a task
 * offers, parse evaluation object and indicator info, and set button visibility by evaluation status.
 *
 * @class:EvalOnlineMobFormService
 * @desc:在线评分移动端控制器业务类
 */
public class EvalOnlineMobFormService implements EvalPreviewConstants {
    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(EvalOnlineMobFormService.class);
    /**
     * Domain service, created with each form service instance; sendParentViewResultDto uses it to
     * load the evaluation task with all its content rows.
     *
     * Each form-service instance gets its own domain service, used for reading objects and
     * indicators and for building sub-task result entries on save.
     *
     * Created once per instance and shared by the save path, which uses it to resolve the sub-task
     * field name and to write entry and sub-task results.
     *
     * Each service instance is built with this form service, so every EvalOnlineMobFormService
     * owns its own helpers.
     *
     * Domain services are created once per instance of this class and shared by every call made on
     * that instance.
     *
     * One domain service instance per form service object; every result query in this class goes
     * through it.
     *
     * The domain services are created per instance, while the cache service and the result-model
     * service below are static and shared by every instance of this class.
     */
    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    /**
     * Shared by all instances; it supplies the cached content and object status values and the
     * submit-all decision used by the page layout methods.
     *
     * Static and shared by all instances; it reads the per-object online status held for the view.
     *
     * Static, so every instance of this service uses the same cache-service object; the other
     * services are created per instance.
     */
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    /**
     * Resolves the no-login setting parameter and records answer data on the client-IP save path.
     */
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    /**
     * loadCurTabPage declares its own local evalViewFormService, so this field is not used inside
     * that method.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
    private final ITrackDomainService trackDomainService = new TrackDomainServiceImpl();
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE = new EvalOnlineViewDateModelService();
    private static final String HEADER_STATUS = "header_status";

    /**
     * Sources are checked in this order, and the first match wins: to-do login (evaltaskrealid
     * present), call from another system (imitate present), one-URL-many-person mode, proxy record
     * ("ispoxyrecord" equals "1"), and finally the stored business parameter record.
     */
    public LoginParamDTO getLoginParam(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Only whether this parameter is present matters; its value is never read, and the ids
        // come from the other to-do parameters below.
        Object evalTaskRealId = formShowParameter.getCustomParam("evaltaskrealid");
        // 待办登录
        if(Objects.nonNull(evalTaskRealId)){
            LoginParamDTO loginParamDTO = new LoginParamDTO();
            // These parameters are cast straight to Long (and evalbodyid to String), so they must
            // already be stored with those types or the cast throws ClassCastException; a missing
            // one simply gives null.
            loginParamDTO.setEvalTaskId((Long)formShowParameter.getCustomParam("evaltaskid"));//任务ID
            loginParamDTO.setEvalContentId((Long)formShowParameter.getCustomParam("taskcontentid"));//内容ID
            loginParamDTO.setEvaluatorType("1");
            loginParamDTO.setEvaluatorId((Long)formShowParameter.getCustomParam("evalinternalperid"));//评价者ID
            loginParamDTO.setEvaluatorIdType("0");
            loginParamDTO.setEvalBody((String)formShowParameter.getCustomParam("evalbodyid"));
            LOG.info("evalonlinemobform.waithandle.loginParamDTO:{}",loginParamDTO);
            return loginParamDTO;
        };
        // 其它系统调用评价
        Object imitate = formShowParameter.getCustomParam("imitate");
        if(imitate != null){
            LoginParamDTO loginParamDTO = new LoginParamDTO();
            Object taskId = formShowParameter.getCustomParam("taskId");
            // A missing id becomes 0, and a non-numeric one makes Long.parseLong throw
            // NumberFormatException; the builder methods below handle ids the same way.
            loginParamDTO.setEvalTaskId(taskId != null ? Long.parseLong(taskId.toString()) : 0);//任务ID
            Object contentId = formShowParameter.getCustomParam("contentId");
            loginParamDTO.setEvalContentId(contentId != null ? Long.parseLong(contentId.toString()) : 0);//内容ID
            LOG.info("evalonlinemobform.imitate.loginParamDTO:{}",loginParamDTO);
            return loginParamDTO;
        }
        // One-URL mode is decided before the proxy flag, so in that mode ispoxyrecord is ignored.
        boolean isOneUrlManyPersonMode = LoginEvalInfoServiceHelper.isOneUrlManyPersonMode(formShowParameter);
        LoginParamDTO loginParamDTO = new LoginParamDTO();
        if(isOneUrlManyPersonMode){
            loginParamDTO = oneUrlManyPersonModeLoginParamDTO(formShowParameter, loginParamDTO);
        }else {
            //页面判断是否代理、不代理下的logind名参数设置
            if(HRStringUtils.equals((String)formShowParameter.getCustomParam("ispoxyrecord"),"1")){
                loginParamDTO = ispoxyrecordLoginParamDTO(formShowParameter, loginParamDTO);
            }else {
                loginParamDTO = isNotpoxyrecordLoginParamDTO(formShowParameter, loginParamDTO);
            }
        }
        return loginParamDTO;
    }

    /**
     * Task, content, evaluator type and evaluation body come from a stored business parameter
     * record, while the evaluator identity comes from the form parameters.
     */
    public LoginParamDTO isNotpoxyrecordLoginParamDTO(FormShowParameter formShowParameter, LoginParamDTO loginParamDTO){
        Object bizCustomParamId = formShowParameter.getCustomParam("bizCustomParam");
        // The record id is the bizCustomParam custom parameter; bizCustom is used without a null
        // check, so the record must exist.
        DynamicObject bizCustom = LoginBizParamDomainService.getInstance().queryOne(bizCustomParamId);
        loginParamDTO.setEvalTaskId(bizCustom.getLong("evaltaskid"));//任务id
        loginParamDTO.setEvalContentId(bizCustom.getLong("evalcontentid"));//内容id
        loginParamDTO.setEvaluatorType(bizCustom.getString("evaluatortype"));//评价者来源
        Object evalIdType = formShowParameter.getCustomParam("evaluatoridtype");
        loginParamDTO.setEvalNum((String)formShowParameter.getCustomParam("evalNum"));
        // A non-null evaluatoridtype other than "0" takes the anonymous branch, which sets the
        // evaluator as a string; null or "0" takes the real-name branch.
        if(evalIdType != null && !HRStringUtils.equals(evalIdType.toString(),"0")){//匿名
            Object evaluator = formShowParameter.getCustomParam("evaluatorid");
            loginParamDTO.setEvaluator(evaluator != null ? evaluator.toString():"");//评价者ID
            loginParamDTO.setEvaluatorIdType(evalIdType.toString());//评价者实名类型
        }else {//实名
            loginParamDTO.setEvaluatorIdType("0");
            // The record's evaluator id wins when non-zero; e.g. a record id of 0 with evaluatorid
            // "123" in the parameters gives 123, and with neither present the result is 0.
            if(bizCustom.getLong("evaluatorid") == 0){
                Object evaluatorId = formShowParameter.getCustomParam("evaluatorid");
                loginParamDTO.setEvaluatorId(evaluatorId != null ? Long.parseLong(evaluatorId.toString()) : 0);//评价者ID
            }else {
                loginParamDTO.setEvaluatorId(bizCustom.getLong("evaluatorid"));//评价者ID
            }
        }
        // Unlike the proxy and one-URL builders, which always set "0", this path copies the
        // evaluation body from the record.
        loginParamDTO.setEvalBody(bizCustom.getString("evalbody"));//评价主体
        LOG.info("evalonlinemobform.otherhandle.loginParamDTO:{}",loginParamDTO);
        return loginParamDTO;

    }

    /**
     * Reads task, content and employee ids from the URL parameters, and always uses real-name type
     * "0" and evaluation body "0".
     */
    public LoginParamDTO oneUrlManyPersonModeLoginParamDTO(FormShowParameter formShowParameter, LoginParamDTO loginParamDTO){
        Object taskId = formShowParameter.getCustomParam("taskId");
        loginParamDTO.setEvalTaskId(taskId != null ? Long.parseLong(taskId.toString()) : 0);//任务ID
        Object contentId = formShowParameter.getCustomParam("contentId");
        loginParamDTO.setEvalContentId(contentId != null ? Long.parseLong(contentId.toString()) : 0);//内容ID
        Object evalType = formShowParameter.getCustomParam("evaluatorsource");
        LOG.info("evalonlinemobform.mulhandle.evalType:{}",evalType);
        // With no evaluatorsource parameter the evaluator type defaults to "1", the same value the
        // to-do path uses.
        if(evalType == null){
            loginParamDTO.setEvaluatorType("1");
        }else {
            loginParamDTO.setEvaluatorType(evalType.toString());
        }
        Object employeeId = formShowParameter.getCustomParam("employeeId");
        loginParamDTO.setEvaluatorId(employeeId != null ? Long.parseLong(employeeId.toString()) : 0);//评价者ID
        loginParamDTO.setEvaluatorIdType("0");
        loginParamDTO.setEvalBody("0");
        LOG.info("evalonlinemobform.mulhandle.loginParamDTO:{}",loginParamDTO);
        return loginParamDTO;

    }

    /**
     * Like the one-URL builder, but also supports anonymous evaluators by the same evaluatoridtype
     * test as the stored-record path.
     */
    public LoginParamDTO ispoxyrecordLoginParamDTO(FormShowParameter formShowParameter, LoginParamDTO loginParamDTO){
        Object taskId = formShowParameter.getCustomParam("taskId");
        loginParamDTO.setEvalTaskId(taskId != null ? Long.parseLong(taskId.toString()) : 0);//任务ID
        Object contentId = formShowParameter.getCustomParam("contentId");
        loginParamDTO.setEvalContentId(contentId != null ? Long.parseLong(contentId.toString()) : 0);//内容ID
        Object evalType = formShowParameter.getCustomParam("evaluatorsource");
        LOG.info("evalonlinemobform.mulhandle.evalType:{}",evalType);
        if(evalType == null){
            loginParamDTO.setEvaluatorType("1");
        }else {
            loginParamDTO.setEvaluatorType(evalType.toString());
        }
        Object evalIdType = formShowParameter.getCustomParam("evaluatoridtype");
        if(evalIdType != null && !HRStringUtils.equals(evalIdType.toString(),"0")){//匿名
            Object evaluator = formShowParameter.getCustomParam("evaluatorid");
            loginParamDTO.setEvaluator(evaluator != null ? evaluator.toString():"");//评价者ID
            loginParamDTO.setEvaluatorIdType(evalIdType.toString());//评价者实名类型
        }else {//实名
            // In the real-name case the evaluator id is taken from employeeId, not from
            // evaluatorid.
            Object employeeId = formShowParameter.getCustomParam("employeeId");
            loginParamDTO.setEvaluatorId(employeeId != null ? Long.parseLong(employeeId.toString()) : 0);//评价者ID
            loginParamDTO.setEvaluatorIdType("0");
        }
        loginParamDTO.setEvalBody("0");
        LOG.info("evalonlinemobform.mulhandle.loginParamDTO:{}",loginParamDTO);
        return loginParamDTO;
    }

    /**
     * 多级指标-获取二级数据信息
     * @param view 表单
     * @param tabKey 页签标识
     * @param status 评价对象状态（会按缓存重新取值）
     * @param evalObjType 评价对象类型
     * @param evalSubResultEntry 评价结果明细
     * @param objectDyn 评价对象
     * @param indList 评价内容指标集
     * @param optionMap 评价内容指标选项集
     * @param discMap 评价对象信息
     * @param scoreAccuracy 精度
     * @param evalIndGroupDisc 指标组名称及说明
     */
    public void showOnePageInfo(IFormView view, String tabKey, String status, String evalObjType, Map<Long, ResultObjectDTO> evalSubResultEntry,
        DynamicObject objectDyn, List<Pair<String, List<DynamicObject>>> indList, Map<Long, List<DynamicObject>> optionMap, Map<Boolean, List<String>> discMap,
        int scoreAccuracy, Map<String, String> evalIndGroupDisc) {
        // The content id comes from the concombo field; when that field is null the id stays 0,
        // and a non-numeric value throws NumberFormatException.
        long evalContentId = 0L;
        if(Objects.nonNull(view.getModel().getDataEntity().getString("concombo"))){
            evalContentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        }
        // The passed-in status is always replaced by the cached status of this object under this
        // content.
        status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(view, evalContentId, objectDyn.getLong("id"));
        if(HRStringUtils.isEmpty(status)){
            // 考核对象状态(B、或没传值)
            status = "B" ;
        }
        OperationStatus operationStatus = OperationStatus.EDIT;
        // Status C or D opens the indicator group pages read-only; any other status leaves them
        // editable.
        if ("C".equals(status) || "D".equals(status)) {
			operationStatus = OperationStatus.VIEW;
            // 获取参与者类型
            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
            // 如果是匿名参评 且 全部提交按钮显示 则 隐藏全部提交按钮
            if (GNETASKANONTYPE.contains(evaluateType)) {
                view.setVisible(false, new String[]{"btn_annowaiver"});
                // 判断是否展示全部提交 false不展示；true展示
                 if(!EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(view,evalContentId)){
                     view.setVisible(false, new String[]{"btn_submitall"});
                     // 获得内容ID集合用于判断是否显示"下一个被评对象"
                     String contentIdStr = view.getPageCache().get("contentIds");
                     // contentIds can be null when nothing is cached, which the next-button test
                     // guards against; tabPageIds is used without such a guard.
                     List<Long> contentIds = (List<Long>) SerializationUtils.fromJsonString(contentIdStr, List.class);
                     // 获取页签缓存
                     String tabPageIdStr = view.getPageCache().get("cache_tabpageid");
                     List<String> tabPageIds = (List<String>) SerializationUtils.fromJsonString(tabPageIdStr, List.class);
                     // 获取 当前页签位置
                     int curNum = getCurNum(tabPageIds, tabKey);
                     //如果是最后一个页签 展示 下一个被评 否则隐藏
                     if (curNum == tabPageIds.size() && Objects.nonNull(contentIds) && contentIds.size() > 1) {
                         view.setVisible(true, new String[]{"btn_nextcon"});
                     } else {
                         view.setVisible(false, new String[]{"btn_nextcon"});
                     }
                 }
            } else {
                // For evaluators that are not anonymous, save, waiver and submit are hidden
                // together.
                view.setVisible(Boolean.FALSE, new String[]{"btn_save", "btn_waiver", "btn_submit"});
            }
       }
        // 存放 页签标识加容器key信息
        List<String> pageIds = new ArrayList<>(16);
        // 添加对象 容器
        FlexPanelAp flexPanel = addFlexPanelAp(view, tabKey, 0);
        // 添加对象 页面
        MobileFormShowParameter showParameter = getFormShowParameter("soeem_evalonlineobject", flexPanel.getKey(), ShowType.InContainer, status, "",
            evalObjType,objectDyn,discMap);
        pageIds.add(showParameter.getPageId());
        view.showForm(showParameter);
        // 添加多组指标页面
        for (int num = 1; num < indList.size() + 1; num++) {
            // 创建容器
            FlexPanelAp subFlexPanel = addFlexPanelAp(view, tabKey, num);
            // 获取 指标 页面
            MobileBillShowParameter showBillParameter =
                    getBillOneShowParameter("soeem_evalonline_m_group_mob", subFlexPanel.getKey(), ShowType.InContainer, objectDyn.getLong("id"), indList.get(num - 1),optionMap,evalSubResultEntry,scoreAccuracy,evalIndGroupDisc);
            pageIds.add(showBillParameter.getPageId());
            // Only the indicator group pages get the computed edit or view status; the object page
            // is opened without one.
            showBillParameter.setStatus(operationStatus);
            view.showForm(showBillParameter);
        }
        // 将页面及容器标识添加到 页签缓存里
        String pageIdStr = SerializationUtils.toJsonString(pageIds);
        // The cached list is in container order, with the object page id first and then the group
        // pages.
        view.getPageCache().put(tabKey, pageIdStr);
    }

    /**
     * 单级指标-显示主控件中 评价明细数据
     *
     * @param view         表单
     * @param tabKey       页签标识
     * @param evalContentId 评价内容Id
     * @param evalSubResultEntry 评价结果明细
     * @param evalObjList 评价对象
     * @param indDyn       项目indDynmic
     * @param optionMap    指标所对应的选项数据
     * @param discMap 评价对象信息
     * @param scoreAccuracy 精度
     */
    public void setMulPageInfo(IFormView view, String tabKey, Long evalContentId, Map<Long, ResultObjectDTO> evalSubResultEntry,
        List<DynamicObject> evalObjList, DynamicObject indDyn, Map<Long, List<DynamicObject>> optionMap, Map<Boolean, List<String>> discMap,
        int scoreAccuracy) {
        // Single-level layout takes the status of the whole content, not of a single evaluated
        // object.
        String status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineDTOStatus(view, evalContentId);// 考核内容状态(B、C或没传值)
        //如果评价内容为已完成 则返回参数为待完成
        if(EvalOnlineStatusEnum.COMPLE.getCode().equals(status)){
            // A completed content is reported with the to-be-evaluated code, which is also the
            // value passed to setInfoStatus below.
            status = EvalOnlineStatusEnum.TOEVAL.getCode();
        }
        OperationStatus operationStatus = OperationStatus.EDIT;
        // Status C or D hides submit-all at once and opens the indicator page read-only; the
        // next-content test that follows is the same as in showOnePageInfo.
        if ("C".equals(status) || "D".equals(status)) {
            view.setVisible(Boolean.FALSE, new String[]{"btn_submitall"});
			operationStatus = OperationStatus.VIEW;
            //判断是否展示全部提交接口 false:不展示   true:展示
            if (!EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(view, evalContentId)) {
                view.setVisible(false, new String[]{"btn_submitall"});
                String contentIdStr = view.getPageCache().get("contentIds");
                List<Long> contentIds = (List<Long>) SerializationUtils.fromJsonString(contentIdStr, List.class);
                // 获取页签缓存
                String tabPageIdStr = view.getPageCache().get("cache_tabpageid");
                List<String> tabPageIds = (List<String>) SerializationUtils.fromJsonString(tabPageIdStr, List.class);
                // 获取 当前页签位置
                int curNum = getCurNum(tabPageIds, tabKey);
                //如果是最后一个页签 展示 下一个被评 否则隐藏
                if (curNum == tabPageIds.size() && Objects.nonNull(contentIds) && contentIds.size() > 1) {
                    view.setVisible(true, new String[]{"btn_nextcon"});
                } else {
                    view.setVisible(false, new String[]{"btn_nextcon"});
                }
            }
        }
        EvalViewFormService evalViewFormService = new EvalViewFormService();
        // 设置表单上显示 考核内容信息
        evalViewFormService.setInfoStatus(view, "con", status);
        // 存放 页签标识加容器key信息
        List<String> pageIds = new ArrayList<>(16);
        // 添加对象 容器
        FlexPanelAp flexPanel = addFlexPanelAp(view, tabKey, 0);
        // 添加对象 页面
        MobileFormShowParameter showParameter = getFormShowParameter("soeem_evalonlineproblem", flexPanel.getKey(), ShowType.InContainer, null,"",null,indDyn,null);
        showParameter.setCustomParam("scoreAccuracy",scoreAccuracy);
        pageIds.add(showParameter.getPageId());
        view.showForm(showParameter);
        // 创建容器
        FlexPanelAp subFlexPanel = addFlexPanelAp(view, tabKey, 1);
        // 获取 指标 页面
        MobileBillShowParameter showBillParameter = getBillMulShowParameter("soeem_evalonline_m_mul_mob", subFlexPanel.getKey(),
            ShowType.InContainer, evalObjList, discMap,indDyn,optionMap.get(indDyn.getLong("id")),evalSubResultEntry,scoreAccuracy);
        pageIds.add(showBillParameter.getPageId());
        showBillParameter.setStatus(operationStatus);
        view.showForm(showBillParameter);
        // 将页面及容器标识添加到 页签缓存里
        String pageIdStr = SerializationUtils.toJsonString(pageIds);
        // Here the list always has two page ids: the problem page first, then the indicator page.
        view.getPageCache().put(tabKey, pageIdStr);
    }

    // 判断是否展示全部提交 false不展示；true展示
    public boolean funcJudgeSubmitAll(IFormView formView, DynamicObject evalContent) {
        DynamicObjectCollection objSubentryEntity = evalContent.getDynamicObjectCollection("objsubentryentity");
        // 判断评价内容对象状态
        int noFinishNum = 0;
        for (DynamicObject entity : objSubentryEntity) {
            if (EvalOnlineStatusEnum.TOEVAL.getCode().equals(entity.getString("evalstatus")))
                noFinishNum++;
        }
        if (noFinishNum >= 1)
            return true;
        else
            return false;
    }

    // 获取页签位置
    public int getCurNum(List<String> tabPage, String tabKey) {
        int number = 0;
        for (int num = 0; num < tabPage.size(); num++) {
            if (tabPage.get(num).equals(tabKey)) {
                number = num;
                break;
            }
        }
        return number + 1;
    }

    /**
     * 添加容器
     *
     * @param view 当前表单的视图对象
     * @param key  容器唯一标识
     * @param num  容器序号
     * @return 新添加的容器
     */
    public FlexPanelAp addFlexPanelAp(IFormView view, String key, int num) {
        Container container = view.getControl("groupflex");
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexpan" + key + num);
        // Grow 0 keeps each panel at its content size inside the groupflex container.
        flexPanelAp.setGrow(0);
        // The control is appended to the existing groupflex children, so calling it again with the
        // same key and number adds a second panel with the same key.
        container.addControls(Collections.singletonList(flexPanelAp.createControl()));
        return flexPanelAp;
    }

    /**
     * 传递参数到目标页面
     *
     * @param formId 注册单据时的pagekey标识
     * @param targetKey 容器标识
     * @param showType 目标页面展示类型
     * @param paramDyn 需要传递的目标页面的自定义参数（动态对象）
     * @return 页面展示参数
     */
    public MobileFormShowParameter getFormShowParameter(String formId, String targetKey, ShowType showType, String status,String score,String evalObjType,DynamicObject paramDyn,Map<Boolean, List<String>> discMap) {
        // 打开内容页面
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        // 容器标识
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // 表单加载方式
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("status",status);//考核对象交互_考核对象页面。用作判断考核对象的展示
        showParameter.setCustomParam("score",score);
        showParameter.setCustomParam("evaledobjtype",evalObjType);
        // 参数不为空的情况，才将参数带入子控件，防止空指针异常。
        if (paramDyn != null) {
            showParameter.setCustomParam("evalobjinfo", paramDyn.getString("evalobjinfo"));
        }
        if(discMap != null){
            // The map is Base64-serialized so it travels as one string parameter, and the
            // receiving page has to deserialize it the same way.
            String discMapStr = SerializationUtils.serializeToBase64(discMap);
            showParameter.setCustomParam("discMapStr",discMapStr);
        }
        return showParameter;
    }

    /**
     * 评价指标界面传值获取参数对象
     */
    public MobileFormShowParameter getOneToManyFormShowParameter(String formId, String targetKey, ShowType showType, EvalContentIndicatorDTO indicatorDTO,String groupName) {
        // 打开内容页面
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        // 容器标识
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // 表单加载方式
        showParameter.getOpenStyle().setShowType(showType);
        // fastjson serializes the DTO's bean properties, so only fields exposed by getters reach
        // the target page.
        String indStr = JSON.toJSONString(indicatorDTO);
        showParameter.setCustomParam("indicatorinfo",indStr);
        showParameter.setCustomParam("cache_groupname",groupName);
        return showParameter;
    }

    /**
     * Builds the show parameter for scoring a single object. Each collection argument is added
     * only when it is non-null, and evalIndGroupDisc only when it is also non-empty, so the
     * receiving page must allow for missing keys. scoreaccuracy is always set, and setInfoVisible
     * and setFiledMessage later unbox it from the same key.
     */
    public MobileBillShowParameter getBillOneShowParameter(String formId, String targetKey, ShowType showType, Long evnLonObjId, Pair<String, List<DynamicObject>> indicatorPair, Map<Long, List<DynamicObject>> optionMap, Map<Long, ResultObjectDTO> evalSubResultEntry, int scoreAccuracy, Map<String, String> evalIndGroupDisc) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("evnlonobjid", evnLonObjId);
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        if (indicatorPair != null) {
            showParameter.setCustomParam("indicatorpair", SerializationUtils.serializeToBase64(indicatorPair));
        }
        if (optionMap != null) {
            showParameter.setCustomParam("optionmap", SerializationUtils.serializeToBase64(optionMap));
        }
        if (evalSubResultEntry != null) {
            showParameter.setCustomParam("evalSubResultEntry", SerializationUtils.serializeToBase64(evalSubResultEntry));
        }
        if (MapUtils.isNotEmpty(evalIndGroupDisc)) {
            showParameter.setCustomParam("evalIndGroupDisc", SerializationUtils.serializeToBase64(evalIndGroupDisc));
        }
        return showParameter;
    }

    /**
     * Builds the show parameter for scoring several objects against one indicator. Unlike the
     * single-object builder it sets no evnlonobjid, and its "optionmap" key holds a serialized
     * List rather than a Map, so a reader must know which builder opened the page before
     * deserializing.
     */
    public MobileBillShowParameter getBillMulShowParameter(String formId, String targetKey, ShowType showType, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, DynamicObject indDyn, List<DynamicObject> optionList, Map<Long, ResultObjectDTO> evalSubResultEntry, int scoreAccuracy) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        if (evalObjList != null) {
            showParameter.setCustomParam("paramdyn", SerializationUtils.serializeToBase64(evalObjList));
        }
        if (discMap != null) {
            showParameter.setCustomParam("discMapStr", SerializationUtils.serializeToBase64(discMap));
        }
        if (indDyn != null) {
            showParameter.setCustomParam("indicator", SerializationUtils.serializeToBase64(indDyn));
        }
        if (optionList != null) {
            showParameter.setCustomParam("optionmap", SerializationUtils.serializeToBase64(optionList));
        }
        if (evalSubResultEntry != null) {
            showParameter.setCustomParam("evalSubResultEntry", SerializationUtils.serializeToBase64(evalSubResultEntry));
        }
        return showParameter;
    }

    /**
     * Reacts to a changed field in the card entry by deciding whether that row's reason card is
     * shown. It takes the row from the first change only. Single-select, multi-select and type C
     * score fields each have their own rule, and hiding the card usually also clears "reason".
     */
    public void setInfoVisible(IFormView view, PropertyChangedArgs propertyChangedArgs) {
        String propertyName = propertyChangedArgs.getProperty().getName();
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        // Only the first change is used; an empty change set would fail here.
        ChangeData changeData = changeSet[0];
        // 设置精度
        int scoreAccuracy = (Integer) view.getFormShowParameter().getCustomParam("scoreaccuracy");
        int rowIndex = changeData.getRowIndex();
        // getDataEntity(true) loads the full entity, so the entry rows are available to index by
        // rowIndex.
        DynamicObject entryRow = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
        CardEntry cardEntry = (CardEntry) view.getControl("entryentity");
        String indicatorType = entryRow.getString("indicatortype");
        if ("sin_selectbox".equals(propertyName)) {
            String selectbox = entryRow.getString("sin_selectbox");
            if (HRStringUtils.isNotEmpty(selectbox)) {
                //选择了哪个选项A
                String needReasonOptions = entryRow.getString("needresopt");
                // needresopt is a comma-separated list of the options that require a reason, so it
                // must be non-null whenever an option is selected.
                String[] split = needReasonOptions.split(",");
                // The first match shows the card and ends the loop. Only an option that needs no
                // reason at all hides the card and clears "reason".
                for (String need : split) {
                    //需要原因的选项
                    int selectedOption = Integer.parseInt(selectbox);
                    if (String.valueOf(selectedOption).equals(need)) {
                        cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
                        break;
                    } else if (!Arrays.asList(split).contains(String.valueOf(selectedOption))) {
                        cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                        view.getModel().setValue("reason", null, rowIndex);
                    }
                }
            }
        } else if (propertyName.startsWith("mul_selecticon")) {
            StringBuilder selectBoxStr = getMulInfoColl(entryRow);
            // The collected text is split on commas below; an empty result means nothing is
            // selected.
            if (selectBoxStr.length() > 0) {
                //选择了哪个选项B
                //多选项，需要原因
                String[] selectbox = selectBoxStr.toString().split(",");
                String needReasonOptions = entryRow.getString("needresopt");
                String[] split = needReasonOptions.split(",");
                boolean noReasonNeeded = true;
                // The labelled break leaves both loops at the first selected option found in
                // needresopt. With selected "1,3" and needresopt "3", comparing "1" hides the
                // card, then "3" shows it and stops. noReasonNeeded stays true only when no selected
                // option needs a reason.
                selectedOptionLoop:
                for (String select : selectbox) {
                    for (String need : split) {
                        if (select.equals(need)) {
                            //需要原因的选项
                            cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
                            noReasonNeeded = false;
                            break selectedOptionLoop;
                        } else {
                            cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                        }
                    }
                }
                if (noReasonNeeded) {
                    view.getModel().setValue("reason", null, rowIndex);
                }
            } else {
                // Nothing selected, so the reason card is hidden and its text cleared.
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
            }
        } else if ("score".equals(propertyName) && "C".equals(indicatorType)) {
            if (entryRow.getBigDecimal("score") == null) {
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
            } else {
                boolean hasNeedRes = true;
                // Scores are truncated, not rounded, to the configured precision: with accuracy 1,
                // 7.86 becomes 7.8. The bounds below are truncated the same way so the comparison
                // is like for like.
                BigDecimal score = entryRow.getBigDecimal("score").setScale(scoreAccuracy, RoundingMode.DOWN);
                String isVisPass = view.getPageCache().get("isvispass");
                // "0" is written by setFiledMessage when a posted score fell outside the row's
                // range. The first score change seen afterwards resets the flag to "1" and clears
                // the score instead of evaluating the reason rule.
                if ("0".equals(isVisPass)) {
                    view.getPageCache().put("isvispass", "1");
                    view.getModel().setValue("score", null, rowIndex);
                } else {
                    // The defaults make a missing bound count as passed. A reason is not needed
                    // only when the score is strictly above needresscorebelow and strictly below
                    // needresscorehigh. With 60 and 90, a score of 75 hides and clears the reason;
                    // 60 or 90 shows it.
                    int belRes = 1;
                    int higRes = -1;
                    if (entryRow.getBigDecimal("needresscorebelow") != null) {
                        BigDecimal below = entryRow.getBigDecimal("needresscorebelow").setScale(scoreAccuracy, RoundingMode.DOWN);
                        belRes = score.compareTo(below);
                    }
                    if (entryRow.getBigDecimal("needresscorehigh") != null) {
                        BigDecimal high = entryRow.getBigDecimal("needresscorehigh").setScale(scoreAccuracy, RoundingMode.DOWN);
                        higRes = score.compareTo(high);
                    }
                    if (belRes > 0 && higRes < 0) {
                        hasNeedRes = false;
                    }
                    if (hasNeedRes) {
                        cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
                    } else {
                        cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                        view.getModel().setValue("reason", null, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Records a changed score or single choice in the parent view's result cache. It acts only for
     * type A or C rows whose indicatorclassify is not "2", and ignores edits to "reason". If the
     * parent has no cached results for the current object yet, they are rebuilt first. The new
     * result then replaces any earlier one with the same indicator id.
     */
    public void sendParentViewResultDto(PropertyChangedArgs propertyChangedArgs, IFormView view, String formType) {
        // findFirst().get() throws NoSuchElementException if the change set is empty.
        ChangeData changeData = Arrays.stream(propertyChangedArgs.getChangeSet()).findFirst().get();
        DynamicObject dataEntity = changeData.getDataEntity();
        BigDecimal score = dataEntity.getBigDecimal("score");
        String indicatorClassify = dataEntity.getString("indicatorclassify");
        String indicatorType = dataEntity.getString("indicatortype");
        ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
        if (("A".equals(indicatorType) || "C".equals(indicatorType)) && !"2".equals(indicatorClassify) && !(propertyChangedArgs.getProperty().getName().equals("reason"))) {
            resultObjectDTO.setNumerical(score);
            resultObjectDTO.setIndicatorType(indicatorType);
            Long indicatorId = dataEntity.getLong("indicatorid");
            resultObjectDTO.setIndicatorId(indicatorId);
            if (HRStringUtils.equals("A", indicatorType)) {
                ChangeData firstChange = Arrays.stream(propertyChangedArgs.getChangeSet()).findFirst().get();
                // For type A the changed value is the chosen option, and it must be a String for
                // this cast.
                String newVal = (String) firstChange.getNewValue();
                resultObjectDTO.setSingleChoice(newVal);
            }
            LoginParamDTO loginParam = this.getLoginParam(view.getParentView());

            Long evalTaskId = loginParam.getEvalTaskId();
            // The parent's concombo field holds the current content id as text, and it must parse
            // as a long.
            Long evalContentId = Long.parseLong(view.getParentView().getModel().getDataEntity().getString("concombo"));
            DynamicObject evalTask = this.EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTaskId);
            DynamicObject content = this.getConById(evalTask, evalContentId.toString());
            Long objId = this.getObjId(view, formType);
            // The parent cache value under a content id is a serialized Map from object id to a
            // Map from indicator id to result.
            String evalContentMapStr = view.getParentView().getPageCache().get(evalContentId.toString());
            Map<Long, ResultObjectDTO> resultObjectDTOMap = null;
            if (StringUtils.isNotEmpty(evalContentMapStr)) {
                Map<Long, Map<Long, ResultObjectDTO>> evalObjMap = BesSerializationUtils.deserialize(evalContentMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                });
                if (Objects.nonNull(evalObjMap)) {
                    resultObjectDTOMap = evalObjMap.get(objId);
                }
            }
            // 缓存为空，手动缓存一边数据
            if (resultObjectDTOMap == null) {
                // Only "Mob" and "PC" trigger a rebuild. For any other formType value a missing
                // entry stays missing.
                if (HRStringUtils.equals(formType, "Mob")) {
                    String curTabPageId = view.getParentView().getPageCache().get("cache_curtabpageid");
                    String curPageIdStr = view.getParentView().getPageCache().get(curTabPageId);
                    List<String> pageIdAll = (List<String>) SerializationUtils.fromJsonString(curPageIdStr, List.class);
                    // For mobile, the first id in the current tab's page list is dropped before
                    // the rest are handed to cacheDataNoSave.
                    pageIdAll.remove(0);
                    this.cacheDataNoSave(view.getParentView(), evalTask, content, pageIdAll);
                } else if (HRStringUtils.equals(formType, "PC")) {
                    String subPage = view.getParentView().getPageCache().get("subpages");
                    List<String> pageIdAll = (List<String>) SerializationUtils.fromJsonString(subPage, List.class);
                    this.cacheDataNoSave(view.getParentView(), evalTask, content, pageIdAll);
                }
            }
            // The cache is read again so that anything stored by the rebuild above is picked up.
            evalContentMapStr = view.getParentView().getPageCache().get(evalContentId.toString());
            Map<Long, Map<Long, ResultObjectDTO>> evalObjMap = BesSerializationUtils.deserialize(evalContentMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
            });
            // A fresh map receives a copy of the object's existing results, and the whole
            // per-object map is replaced when written back.
            Map<Long, ResultObjectDTO> indicatorMap = new HashMap<>(1);
            if (Objects.nonNull(evalObjMap)) {
                resultObjectDTOMap = evalObjMap.get(objId);
                indicatorMap.putAll(resultObjectDTOMap);
            }
            // Both branches write back only when the parent cache held a map. Putting the same
            // indicator id again overwrites the earlier result, so each indicator keeps just its
            // latest value.
            if (HRStringUtils.equals("A", indicatorType)) {
                if (Objects.nonNull(evalObjMap)) {
                    indicatorMap.put(indicatorId, resultObjectDTO);
                    evalObjMap.put(objId, indicatorMap);
                    LOG.info("EvalOnlineMobFormService.sendParentViewResultDto.caltolscore.indicatorId:{}, indicatorMap is:{}", indicatorId, Json.toString(indicatorMap));
                    String evalObjMapStr = BesSerializationUtils.serialize(evalObjMap);
                    view.getParentView().getPageCache().put(evalContentId.toString(), evalObjMapStr);
                    view.getParentView().getPageCache().saveChanges();
                }
            } else if (HRStringUtils.equals("C", indicatorType)) {
                indicatorMap.put(indicatorId, resultObjectDTO);
                LOG.info("EvalOnlineMobFormService.sendParentViewResultDto.caltolscore.indicatorId:{},indicatorMap is:{}", indicatorId, Json.toString(indicatorMap));
                if (Objects.nonNull(evalObjMap)) {
                    indicatorMap.put(indicatorId, resultObjectDTO);
                    evalObjMap.put(objId, indicatorMap);
                    String evalObjMapStr = BesSerializationUtils.serialize(evalObjMap);
                    view.getParentView().getPageCache().put(evalContentId.toString(), evalObjMapStr);
                    view.getParentView().getPageCache().saveChanges();
                }
            }
            view.getParentView().getPageCache().saveChanges();
            LOG.info("EvalOnlineMobFormService.sendParentViewResultDto.caltolscore.indicatorId:{},evalObjMap set is {}", indicatorId, Json.toString(evalObjMap));
            // Sends the parent view's pending actions to the client so the parent reflects the
            // updated cache.
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * Linear search of the task's content rows, comparing ids as strings. Null rows are skipped,
     * and null is returned when no id matches.
     */
    public DynamicObject getConById(DynamicObject evalTask, String contentId) {
        DynamicObject content = null;
        for (DynamicObject contentDO : evalTask.getDynamicObjectCollection("contententryentity")) {
            if (contentDO != null && contentDO.getString("id").equals(contentId)) {
                content = contentDO;
                break;
            }
        }
        return content;
    }

    /**
     * Resolves the id of the object currently being scored from the parent view. For "Mob" it is
     * the middle part of a three-part tab page id such as "a_123_b", which gives 123; otherwise
     * the parent's tabpageinfoid is used. Any other formType value reads the current row's perid
     * when cache_evaledobjtype is "10", else the current row's orgid.
     */
    public Long getObjId(IFormView view, String formType) {
        Long objId;
        if (HRStringUtils.equals(formType, "Mob")) {
            // 手机端是TabTadId
            String curTabPageId = view.getParentView().getPageCache().get("cache_curtabpageid");
            String[] tabParts = curTabPageId.split("_");
            // 分成三段时，objId为中间一段
            if (tabParts.length == 3) {
                objId = Long.parseLong(tabParts[1]);
            } else {
                objId = view.getParentView().getModel().getDataEntity().getLong("tabpageinfoid");
            }
        } else {
            String evalObjType = view.getParentView().getPageCache().get("cache_evaledobjtype");
            DynamicObject objEntity;
            if (HRStringUtils.equals(evalObjType, "10")) {
                int index = view.getParentView().getModel().getEntryCurrentRowIndex("perinfoentity");
                objEntity = view.getParentView().getModel().getEntryEntity("perinfoentity").get(index);
                objId = objEntity.getLong("perid");
            } else {
                int index = view.getParentView().getModel().getEntryCurrentRowIndex("orginfoentity");
                objEntity = view.getParentView().getModel().getEntryEntity("orginfoentity").get(index);
                objId = objEntity.getLong("orgid");
            }
        }
        return objId;
    }

    //分值输入框控制
    public void setFiledMessage(IFormView view, BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        // Checks a type C score before the posted value reaches the model. A value outside the
        // row's minimum and maximum is rejected: the score and reason are cleared and the reason
        // card is hidden. An empty or null posted value is not checked.
        String fieldKey = beforeFieldPostBackEvent.getKey();
        int rowIndex = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject entryRow = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
        CardEntry cardEntry = (CardEntry) view.getControl("entryentity");

        // 设置精度
        int scoreAccuracy = (Integer) view.getFormShowParameter().getCustomParam("scoreaccuracy");

        String indicatorType = entryRow.getString("indicatortype");
        if ("score".equals(fieldKey) && "C".equals(indicatorType)) {
            if (beforeFieldPostBackEvent.getValue() == null || "".equals(beforeFieldPostBackEvent.getValue())) {
                return;
            }
            // Type C rows must carry both minimum and maximum, since they are truncated without a
            // null check.
            BigDecimal minimum = entryRow.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
            BigDecimal maximum = entryRow.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
            // Truncation happens before the range check. With accuracy 0 and a range of 0 to 100,
            // an input of 100.7 becomes 100 and -0.5 becomes 0, so both pass.
            BigDecimal score = new BigDecimal(beforeFieldPostBackEvent.getValue().toString()).setScale(scoreAccuracy, RoundingMode.DOWN);
            int minCompare = score.compareTo(minimum);
            int maxCompare = score.compareTo(maximum);
            if (minCompare < 0 || maxCompare > 0) {
                // Tells setInfoVisible to discard the next score change for this page.
                view.getPageCache().put("isvispass", "0");
                String timeStr = view.getPageCache().get("cache_timeflag");
                // The stored time is refreshed only when a tip is actually shown, so the 1500 ms
                // window is measured from the last tip shown.
                if (timeStr == null) {
                    view.getPageCache().put("cache_timeflag", String.valueOf(System.currentTimeMillis()));
                    view.showTipNotification(ResManager.loadKDString("评价分值不在要求范围内。", "EvalOnlineMobFormService_0", "hrmp-bes-business", new Object[0]));
                } else {
                    long curTime = System.currentTimeMillis();
                    // 1.5秒内最多只弹出一次
                    if (curTime - Long.parseLong(timeStr) > 1500) {
                        view.showTipNotification(ResManager.loadKDString("评价分值不在要求范围内。", "EvalOnlineMobFormService_0", "hrmp-bes-business", new Object[0]));
                        view.getPageCache().put("cache_timeflag", String.valueOf(System.currentTimeMillis()));
                    }
                }
                view.getModel().setValue("score", null, rowIndex);
                view.getModel().setValue("reason", null, rowIndex);
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
            }
        }
    }

    /**
     * Walks every row of "entryentity" and decides, by indicator type, whether that row's
     * "cardentryreason" child should be visible. Types A and B only ever turn it on. Type C turns
     * it off only when there is no score or the indicator classify is "2". No branch turns it off
     * otherwise, so a reason shown by an earlier call stays shown.
     */
    public void setAssignInfoVisible(IFormView view, int scoreAccuracy) {
        DynamicObjectCollection entDynObjColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        CardEntry cardEntry = (CardEntry) view.getControl("entryentity");
        for (int num = 0; num < entDynObjColl.size(); num++) {
            String indicatorType = entDynObjColl.get(num).getString("indicatortype");
            // 单选 选择框
            if ("A".equals(indicatorType)) {
                String selectBox = entDynObjColl.get(num).getString("sin_selectbox");
                if (HRStringUtils.isNotEmpty(selectBox)) {
                    String needResOpt = entDynObjColl.get(num).getString("needresopt");
                    // Needed options are stored comma-separated, for example "1,3". Each one is
                    // compared as a string with the selection, and the loop stops at the first
                    // match.
                    String[] split = needResOpt.split(",");
                    for (String needOpt : split) {
                        // The selection is parsed to int and printed again, so a stored "03"
                        // matches a needed option "3". A non-numeric selection throws
                        // NumberFormatException.
                        int selectInt = Integer.parseInt(selectBox);
                        if (String.valueOf(selectInt).equals(needOpt)) {
                            cardEntry.setChildVisible(true, num, "cardentryreason");
                            break;
                        }
                    }
                }
            }
            // 多选 选择框
            else if ("B".equals(indicatorType)) {
                // The selected options must come back comma-separated, because setMulSelectRes
                // splits them on commas. An empty result leaves the row untouched.
                StringBuilder selectBoxStr = getMulInfoColl(entDynObjColl.get(num));
                if (selectBoxStr.length()>0){
                    setMulSelectRes(entDynObjColl, cardEntry, num, selectBoxStr);
                }
            }
            // 分值
            else if ("C".equals(indicatorType)) {
                // With no score, or with indicator classify "2", the reason is hidden and the
                // range checks are skipped. This also avoids calling setScale on a null score.
                if (entDynObjColl.get(num).getBigDecimal("score") == null ||
                        "2".equals(entDynObjColl.get(num).getString("indicatorclassify"))) {
                    cardEntry.setChildVisible(false, num, "cardentryreason");
                    continue;
                }
                // Score, minimum and maximum are all truncated to scoreAccuracy decimals before
                // comparing. Example: with accuracy 1 and a threshold of 60, a score of 59.97
                // becomes 59.9, and 59.9 is below 60.0.
                BigDecimal score = entDynObjColl.get(num).getBigDecimal("score").setScale(scoreAccuracy, RoundingMode.DOWN);
                BigDecimal minimum = entDynObjColl.get(num).getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
                BigDecimal maximum = entDynObjColl.get(num).getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);

                BigDecimal below,high;
                // When a threshold is missing it falls back to the minimum or maximum. The
                // visibility test below still requires the threshold itself to be set, so a
                // fallback value never opens the reason.
                if (entDynObjColl.get(num).getBigDecimal("needresscorebelow") != null){
                    below = entDynObjColl.get(num).getBigDecimal("needresscorebelow").setScale(scoreAccuracy, RoundingMode.DOWN);
                }else {
                    below = minimum;
                }
                if (entDynObjColl.get(num).getBigDecimal("needresscorehigh") != null){
                    high = entDynObjColl.get(num).getBigDecimal("needresscorehigh").setScale(scoreAccuracy, RoundingMode.DOWN);
                }else {
                    high = maximum;
                }
                int belRes = score.compareTo(below);
                int higRes = score.compareTo(high);
                // 如果当前分数不高于设定的下限 或者 当前分数不低于设定的上限 打开原因框
                if (((entDynObjColl.get(num).getBigDecimal("needresscorebelow") != null) && (belRes <= 0)) ||
                        ((entDynObjColl.get(num).getBigDecimal("needresscorehigh") != null) && (higRes >= 0))) {
                    cardEntry.setChildVisible(true, num, "cardentryreason");
                }
            }
        }
    }

    /**
     * Selected options are compared with needed options as exact strings, with no numeric parsing,
     * so "03" does not match "3". Example: selections "1,3" and needed "3,4" match on "3", and the
     * reason is shown. The method returns at the first match.
     */
    private void setMulSelectRes(DynamicObjectCollection entDynObjColl, CardEntry cardEntry, int num, StringBuilder selectBoxStr) {
        String[] selectBox = selectBoxStr.toString().split(",");
        String needResOpt = entDynObjColl.get(num).getString("needresopt");
        String[] split = needResOpt.split(",");
        for (String select : selectBox) {
            for (String needOpt : split) {
                if (select.equals(needOpt)) {
                    cardEntry.setChildVisible(true, num, "cardentryreason");
                    return;
                }
            }
        }
    }

    /**
     * Returns null when there is no task. Content is filtered by evaluator only for the two
     * real-user evaluator types outside imitate mode. Id type "0" picks the sub-task field from
     * the enum. Id type "1" looks contents up by the evaluator string under "evalorouttel". Every
     * other case loads all of the task's contents.
     */
    public List<DynamicObject> getEvalContentByTask(IFormView view, DynamicObject evalTask, LoginParamDTO loginParam) {
        if (evalTask == null) {
            return null;
        }
        List<DynamicObject> contentByTask;
        Long evalTaskId = evalTask.getLong("id");
        EvaluatorTypeEnum evaluatorTypeEnum = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvaluatorTypeEnumByTask(view);
        if ((EvaluatorTypeEnum.REAL_USER_MAIN_BODY.equals(evaluatorTypeEnum)
                || EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY.equals(evaluatorTypeEnum))
                && view.getFormShowParameter().getCustomParam("imitate") == null) {
            String evaluatorIdType = loginParam.getEvaluatorIdType();
            if (HRStringUtils.equals(evaluatorIdType, "0")) {
                String evaluatorType =  loginParam.getEvaluatorType();
                // The third argument is true only when the login evaluator type is "2". The same
                // rule is used in noLoginSettingParamNotTwoOrFour.
                String subTaskField = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubTaskFieldByEnum(evaluatorTypeEnum,
                        loginParam.getEvaluatorIdType(), "2".equals(evaluatorType));
                contentByTask = getEvalContentEvaluatorIdTypeZero(subTaskField, loginParam, view, evalTaskId);
            } else if (HRStringUtils.equals(evaluatorIdType, "1")) {
                String evaluator = loginParam.getEvaluator();
                List<Long> evalContId = EVAL_VIEW_DOMAIN_SERVICE.getAllEvalContByEvaluator(evalTaskId, "evalorouttel", evaluator);
                contentByTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentByIds(view, evalContId);
            } else {
                contentByTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(view);
            }
        } else {
            contentByTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(view);
        }
        return contentByTask;
    }

    /**
     * Fields "evalorouttel" and "accountanon" are matched with the evaluator string. The three
     * entry-id fields are matched with the numeric evaluator id. Any other field loads all
     * contents. A null view yields null, but in the first two branches that check comes after the
     * domain lookup has already run.
     */
    public List<DynamicObject> getEvalContentEvaluatorIdTypeZero(String subTaskField, LoginParamDTO loginParam, IFormView view, Long evalTaskId) {
        List<DynamicObject> contentByTask;
        if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
            String evaluator = loginParam.getEvaluator();
            List<Long> evalContId = EVAL_VIEW_DOMAIN_SERVICE.getAllEvalContByEvaluator(evalTaskId, subTaskField, evaluator);
            if (view == null) {
                return null;
            }
            contentByTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentByIds(view, evalContId);
        }
        // 匿名人员
        else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField) ||
                "evalinternalper".equals(subTaskField)) {
            long evaluatorId = loginParam.getEvaluatorId();
            List<Long> evalContId = EVAL_VIEW_DOMAIN_SERVICE.getAllEvalContByEvaluator(evalTaskId, subTaskField, evaluatorId);
            if (view == null) {
                return null;
            }
            contentByTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentByIds(view, evalContId);
        } else {
            if (view == null) {
                return null;
            }
            contentByTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(view);
        }
        return contentByTask;
    }

    /**
     * Caches the evaluator enum code under "cache_evaluatorenum", or "1" when none resolves. It
     * then chooses the sub-task field and caches it together with the evaluator's value for later
     * calls to getAllEvalStatusByContent. It returns an empty map when there is no enum, in
     * imitate mode, or when the field is not recognised.
     */
    public Map<Long, String> getEvalSubStatusMap(IFormView view, Long evalTaskId, Long evalContentId, String evalObjType, LoginParamDTO loginParam) {
        String subTaskField = null;
        Map<Long, String> evalSubStatusMap;
        EvaluatorTypeEnum evaluatorEnum = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvaluatorTypeEnumByTask(view);
        if (evaluatorEnum == null) {
            view.getPageCache().put("cache_evaluatorenum","1");
            return new HashMap<>(1);
        }
        view.getPageCache().put("cache_evaluatorenum", evaluatorEnum.getCode());
        // 浏览范例
        if (view.getFormShowParameter().getCustomParam("imitate") != null) {
            return new HashMap<>(0);
        }
        String noLoginSettingParam = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getNoLoginSettingParam(view);
        // A no-login setting of "2" or "4" always matches by client IP. Every other setting
        // derives the field from the evaluator enum and the login parameters.
        if (HRStringUtils.equals(noLoginSettingParam, "2") || HRStringUtils.equals(noLoginSettingParam, "4")) {
            subTaskField = noLoginSettingParamTwoOrFour(subTaskField, view);
        } else {
            loginParam.getEvaluatorType();
            subTaskField = noLoginSettingParamNotTwoOrFour(subTaskField, view, loginParam, evaluatorEnum);
        }
        // 客户端IP
        if ("clientip".equals(subTaskField)) {
            // The login IP is cached as fieldValue, so later status lookups match on the same
            // address without reading the request again.
            String loginIP = RequestContext.get().getLoginIP();
            view.getPageCache().put("fieldValue", loginIP);
            evalSubStatusMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, subTaskField, loginIP);
        }
        // 员工匿名
        else if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
            String evaluator = loginParam.getEvaluator();
            view.getPageCache().put("fieldValue", evaluator);
            evalSubStatusMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, subTaskField, evaluator);
        }
        // 匿名人员
        else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
            long evaluatorId = loginParam.getEvaluatorId();
            // The id is cached as text. getAllEvalStatusByContent parses it back with
            // Long.parseLong for the same three fields.
            view.getPageCache().put("fieldValue", String.valueOf(evaluatorId));
            evalSubStatusMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, subTaskField, evaluatorId);
        } else {
            return new HashMap<>(1);
        }
        return evalSubStatusMap;
    }

    /**
     * Ignores the incoming subTaskField argument. It always caches and returns "clientip".
     */
    public String noLoginSettingParamTwoOrFour(String subTaskField, IFormView view) {
        subTaskField = "clientip";
        // 客户端IP，保存在页面缓存
        view.getPageCache().put("subTaskField", subTaskField);
        return subTaskField;
    }

    /**
     * The incoming subTaskField argument is overwritten. The value returned is the one that was
     * just stored under "subTaskField".
     */
    public String noLoginSettingParamNotTwoOrFour(String subTaskField, IFormView view, LoginParamDTO loginParam, EvaluatorTypeEnum evaluatorEnum) {
        String evaluatorType =  loginParam.getEvaluatorType();
        subTaskField = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubTaskFieldByEnum(evaluatorEnum,
                loginParam.getEvaluatorIdType(), "2".equals(evaluatorType));
        // 分录字段，保存在页面缓存
        view.getPageCache().put("subTaskField", subTaskField);
        return subTaskField;
    }

    /**
     * Relies entirely on the cached "subTaskField" and "fieldValue". If getEvalSubStatusMap has
     * not stored them for this view, the field is null and an empty map is returned. Imitate mode
     * also returns an empty map.
     */
    public Map<Long, String> getAllEvalStatusByContent(IFormView view, Long evalTaskId, List<Long> evalContentIdList, String realType, LoginParamDTO loginParam) {
        Map<Long, String> allEvalStatusByContent;
        String subTaskField = view.getPageCache().get("subTaskField");
        String fieldValue = view.getPageCache().get("fieldValue");
        // 浏览范例
        if (view.getFormShowParameter().getCustomParam("imitate") != null) {
            return new HashMap<>(0);
        }
        // 客户端IP
        if ("clientip".equals(subTaskField)) {
            allEvalStatusByContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalStatusWithContent(
                    evalTaskId, evalContentIdList, realType,  loginParam, subTaskField, fieldValue);
        }
        // 员工匿名
        else if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
            allEvalStatusByContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalStatusWithContent(
                    evalTaskId, evalContentIdList, realType,  loginParam, subTaskField, fieldValue);
        }
        // 匿名人员
        else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField) ||
                "evalinternalper".equals(subTaskField)) {
            // For entry-id fields the cached text is converted back to a long. A non-numeric
            // cached value throws NumberFormatException.
            allEvalStatusByContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalStatusWithContent(
                    evalTaskId, evalContentIdList, realType,  loginParam, subTaskField, Long.parseLong(fieldValue));
        } else {
            return new HashMap<>(1);
        }
        return allEvalStatusByContent;
    }

	/**
	 * 加载当前页签的内容信息
	 * @param view 视图
	 * @param tabKey 标签关键字
	 * @param loginParam 身份验证
	 * @param evalTaskId 评价任务id
	 * @param evalContentId 评价内容id
	 * @param evalTask 评价任务
	 * @param evalContent 评价内容
	 * @param evalObjType 评价对象类型
	 * @param responseMode 响应模式
	 */
	public void loadCurTabPage(IFormView view, String tabKey, LoginParamDTO loginParam, Long evalTaskId, Long evalContentId, DynamicObject evalTask, DynamicObject evalContent, String evalObjType, String responseMode) {
		// The status map is keyed by evaluated-object id; it filters the object list below and
		// supplies each object's status.
		Map<Long, String> evalSubStatusMap = getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
		String evaluateType = view.getPageCache().get("cache_evaluatorenum");
		if (view == null) {
			return;
		}
		List<DynamicObject> evalObjList;
		// Evaluator-type codes "1", "7" and "8" call getEvalObjByEntryId with a null status map,
		// while all other codes pass the status map read above.
		if ("1".equals(evaluateType) || "7".equals(evaluateType) || "8".equals(evaluateType)) {
			evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, null);
		} else {
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }
		// When there are no evaluated objects the tab is left as it is and the page cache is not
		// touched.
		if (evalObjList == null || evalObjList.size() == 0) {
			return;
		}
		List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);
		Map<Long, List<DynamicObject>> optionMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(evalContent);
		Map<Boolean, List<String>> discMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);
		// Used as the decimal scale for values; defaults are truncated with RoundingMode.DOWN, so
		// an accuracy of 1 turns 7.89 into 7.8.
		int scoreAccuracy = evalContent.getInt("scoreaccuracy");
		long objId;
		// A tab key with exactly three underscore-separated parts carries the id in its middle
		// part, so "tab_1024_x" gives 1024; any other key falls back to the tabpageinfoid field of
		// the data entity.
		String[] tabKeyParts = tabKey.split("_");
		if (tabKeyParts.length == 3) {
			objId = Long.parseLong(tabKeyParts[1]);
		} else {
			objId = view.getModel().getDataEntity().getLong("tabpageinfoid");
		}

		// Any response mode other than "1" takes the multi-object branch, where objId is matched
		// against indicator ids instead of object ids.
		if (!HRStringUtils.equals(responseMode, "1")) {
            mulPerPutScoreCache(view, evalContent);
			//多对象模式
			DynamicObject indDyn = null;
			// Every group is scanned without stopping, so if an id occurs more than once the last
			// match wins, and its group name is what ends up in cache_groupname.
			for (Pair<String, List<DynamicObject>> pairInd : indList) {
				for (DynamicObject indicator : pairInd.getValue()) {
					if (indicator.getLong("id") == objId) {
						indDyn = indicator;
						view.getPageCache().put("cache_groupname", pairInd.getKey());
					}
				}
			}
			if (indDyn == null) {
				return;
			}
			String status = "";
			// Ends with the status of the first object whose status is "B", or else the last
			// object's status: statuses A, B, C give B, and A, C give C.
			for (DynamicObject evalObj : evalObjList) {
				status = evalSubStatusMap.get(evalObj.getLong("id"));
				if ("B".equals(status)) {
					break;
				}
			}
			// The multi-object branch returns after this, so the total, waiver and button handling
			// below apply only to single-object mode.
			Map<Long, ResultObjectDTO> evalSubResultEntry = getResultObjectDTOMap(view, status, evalTaskId, evalContentId, evalObjType, responseMode, indDyn);
            setMulPageInfo(view, tabKey, evalContentId, evalSubResultEntry, evalObjList, indDyn, optionMap, discMap, scoreAccuracy);
            return;
		}
		// Single-object mode: the tab stands for one evaluated object; if ids repeat, the last
		// match is kept.
		DynamicObject objectDyn = null;
		for (DynamicObject evaObj : evalObjList) {
			if (evaObj.getLong("id") == objId) {
				objectDyn = evaObj;
			}
		}
		if (objectDyn == null) {
			return;
		}
		String status = evalSubStatusMap.get(objectDyn.getLong("id"));

		Map<Long, ResultObjectDTO> evalSubResultEntry = getResultObjectDTOMap(view, status, evalTaskId, evalContentId, evalObjType, responseMode, objectDyn);
		// With no stored results, one fresh DTO is made for every indicator in every group; only
		// type "C" indicators with a defaultmum get a value, truncated to scoreAccuracy.
		if (MapUtils.isEmpty(evalSubResultEntry)) {
			for (Pair<String, List<DynamicObject>> indPair : indList) {
				for (DynamicObject ind : indPair.getValue()) {
					ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
					resultObjectDTO.setIndicatorId(ind.getLong("id"));
					resultObjectDTO.setIndicatorType(ind.getString("indicatortype"));
					resultObjectDTO.setIndicatorClassify(ind.getString("indicatorclassify"));
					if (HRStringUtils.equals(ind.getString("indicatortype"), "C")
							&& ind.getBigDecimal("defaultmum") != null) {
						BigDecimal defaultMum = ind.getBigDecimal("defaultmum").setScale(scoreAccuracy, RoundingMode.DOWN);
						resultObjectDTO.setNumerical(defaultMum);
					}
					evalSubResultEntry.put(ind.getLong("id"), resultObjectDTO);
				}
			}
		}
		//总分计算
		List<ResultObjectDTO> indicatorResultObjectDTOList = evalSubResultEntry.values().stream().collect(Collectors.toList());
		Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
		resultMap.put(objId, indicatorResultObjectDTOList);
		Map<Long, ResultObjectDTO> resultObjectDTOMap =
				new EvalOnlineButtonFormService().calCulTotalScore(evalContent, resultMap, objId);
		// The total DTO is added to the same map under its own indicator id, so it is passed on to
		// the page along with the indicator rows.
		if (Objects.nonNull(resultObjectDTOMap)) {
			ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
			evalSubResultEntry.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
		}

		//弃权时清空分值
		status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(view, evalContentId, objectDyn.getLong("id"));
		// On waiver every value is cleared, including the total that was just added.
		if (HRStringUtils.equals(EvalOnlineStatusEnum.WAIVER.getCode(), status)) {
			for (Map.Entry<Long, ResultObjectDTO> resultObjectDTOEntry : evalSubResultEntry.entrySet()) {
				Long indicatorId = resultObjectDTOEntry.getKey();
				ResultObjectDTO resultObjectDTO = resultObjectDTOEntry.getValue();
				resultObjectDTO.setNumerical(null);
				evalSubResultEntry.put(indicatorId, resultObjectDTO);
			}
		}
		EvalViewFormService evalViewFormService = new EvalViewFormService();
		// Whether a total is shown depends only on the response mode and the content's
		// indicatorevaltype.
		boolean isTotalShow = evalViewFormService.isPerTotalShow(responseMode,
																evalContent.getString("indicatorevaltype"));
																
																
		// When the total is shown, it comes from the calculated total DTO, or from getTotalValue
		// when calCulTotalScore returned null; a calculated total with a null value leaves
		// cache_total unchanged.
		if (!isTotalShow) {
			view.getPageCache().put("cache_total", null);
		} else {
			if (Objects.nonNull(resultObjectDTOMap)) {
				ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
				if (Objects.nonNull(resultObjectDTO.getNumerical())) {
					view.getPageCache().put("cache_total", resultObjectDTO.getNumerical().toString());
				}
			} else {
				String totalValue = getTotalValue(scoreAccuracy, evalSubResultEntry);
				view.getPageCache().put("cache_total", totalValue);
			}
		}


		// The buttons are only set for evaluator types outside GNETASKANONTYPE.
		if (!GNETASKANONTYPE.contains(evaluateType)) {
			setOneBtnVis(view, evalTask);
		}


		Map<String, String> evalIndGroupDisc = evalViewFormService.getEvalIndGroupDisc(
				evalContent);
		showOnePageInfo(view, tabKey, status, evalObjType, evalSubResultEntry, objectDyn,
				indList, optionMap, discMap, scoreAccuracy, evalIndGroupDisc);
	}

	/**
	 * 配置保存、弃权和提交按钮可见性
	 */
	public void setOneBtnVis(IFormView view, DynamicObject evalTask) {

		// All three buttons are made visible first and then some are hidden. GNETASKTYPE codes
		// keep submit; "7" and "8" also lose save; waiver stays only when the task's allow field
		// is "1". Every other code shows submit alone.
		String evaluateType = view.getPageCache().get("cache_evaluatorenum");
		view.setVisible(Boolean.TRUE, "btn_save", "btn_waiver", "btn_submit");
		if (GNETASKTYPE.contains(evaluateType)) {
			if ("7".equals(evaluateType) || "8".equals(evaluateType)) {
				view.setVisible(Boolean.FALSE, "btn_save");

			}
			//校验是否允许弃权
			String allow = evalTask.getString("allow");
			if (!HRStringUtils.equals("1", allow)) {
				view.setVisible(Boolean.FALSE, "btn_waiver");
			}
		} else {
			view.setVisible(Boolean.FALSE, "btn_save", "btn_waiver");
		}

	}

	/**
	 * Used by saveMulEvnObj to load the full content record by its id.
	 *
	 * Used only to load the content entity by id for the content being saved.
	 */
	EvalOnlineViewDateModelService evalOnlineViewDateModelService = new EvalOnlineViewDateModelService();

	/**
	 * Passes null ids; in multi-object save a null content id falls back to the concombo value on
	 * the form.
	 */
	public void saveData(IFormView view, LoginParamDTO loginParam) {
		saveData(view, loginParam, null, null);
	}

	/**
	 * 保存数据
	 * @param view 视图
	 * @param loginParam 身份验证
	 * @param evnLonObjId  评价对象id
	 * @param evalContentId 评价内容id
	 */
	public void saveData(IFormView view, LoginParamDTO loginParam, Long evnLonObjId, Long evalContentId) {
		// The task is always taken from the form's evaltask field, so callers that already hold it
		// can use saveDataByevalTaskObj directly.
		DynamicObject evalTaskObj = view.getModel().getDataEntity().getDynamicObject("evaltask");


		saveDataByevalTaskObj(evalTaskObj, view, loginParam, evnLonObjId, evalContentId);
	}

	public void saveDataByevalTaskObj(DynamicObject evalTaskObj, IFormView view, LoginParamDTO loginParam, Long evnLonObjId, Long evalContentId) {
		// Response mode "1" saves a single object; every other value goes to the multi-object
		// save.
		String responseMode = evalTaskObj.getString("responsemode");
		if ("1".equals(responseMode)) {
			//进行单对象评价 的保存
			saveOneEvnObj(view, loginParam, evnLonObjId, evalContentId);
		} else {
			//进行多对象评价的保存
			saveMulEvnObj(view, loginParam, evalContentId);
		}
	}

    private void saveMulEvnObj(IFormView view, LoginParamDTO loginParam, Long contentId) {
        // Whenever the form was opened with an imitate custom parameter, nothing is saved.
        if (view.getFormShowParameter().getCustomParam("imitate") != null) {
            return;
        }
        DynamicObject evalTaskObj = view.getModel().getDataEntity().getDynamicObject("evaltask");
        DynamicObjectCollection contentEntryEntity = view.getModel().getDataEntity().getDynamicObjectCollection("contententryentity");
        // The argument is used unless it is null or 0; otherwise the concombo value is parsed as a
        // Long.
        Long evalContentId = contentId != null && contentId != 0L ? contentId : Long.valueOf(view.getModel().getValue("concombo").toString());
        // A content entry row with this contentid must exist, because Optional.get throws
        // NoSuchElementException when none matches.
        DynamicObject subContentObj = contentEntryEntity.stream().filter(dy -> dy.getLong("contentid") == evalContentId.longValue()).findFirst().get();
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        Map<Long, String> statusMap = new HashMap<>(16);
        DynamicObjectCollection resultSubEntryEntity = subContentObj.getDynamicObjectCollection("resultsubentryentity");
        DynamicObjectCollection objSubEntryEntity = subContentObj.getDynamicObjectCollection("objsubentryentity");
        // Each result row's unicode starts with the online object id before the first underscore,
        // so "301_17" is grouped under object 301, and every object found is given status "B".
        for (DynamicObject resultSubObj : resultSubEntryEntity) {
            String unicode = resultSubObj.getString("unicode");
            long onlineObjId = Long.parseLong(unicode.split("_")[0]);
            if (resultMap.containsKey(onlineObjId)) {
                resultMap.get(Long.valueOf(onlineObjId)).add(buildResultObjDTO(resultSubObj));
            } else {
                // The first DTO for an object goes into an anonymous ArrayList subclass; its
                // initializer block calls the outer instance's buildResultObjDTO.
                resultMap.put(Long.valueOf(onlineObjId), new ArrayList<ResultObjectDTO>() {
                    {
                        add(EvalOnlineMobFormService.this.buildResultObjDTO(resultSubObj));
                    }
                });
            }
            statusMap.put(Long.valueOf(onlineObjId), "B");
        }
        DynamicObject contentObj = evalOnlineViewDateModelService.getEvalContentById(view, Long.valueOf(subContentObj.getLong("contentid")));
        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        String evalMainBody = contentObj.getString("evalmainbody");
        String specificEvaluator = contentObj.getString("specificevaluator");
        String anonMode = contentObj.getString("anonmode");
        // The evaluator type comes from the task's realorcryptonym and the content's evalmainbody,
        // specificevaluator and anonmode; when none is resolved, code "1" is used.
        EvaluatorTypeEnum evaluatorTypeEnum = EvalTaskDomainServiceImpl.getEvaluatorTypeEnumByContentObj(realAnonymous, evalMainBody, specificEvaluator, anonMode);
        String evaluatorEnum = (evaluatorTypeEnum != null) ? evaluatorTypeEnum.getCode() : "1";
        String evalObjType = contentObj.getString("evaledobjtype");
        // Results pass through mulSaveResDtoMap before the per-object totals are calculated;
        // non-empty totals are stored as JSON in the page cache under EVAL_ONLINE_OBJ_ID_TOTAL.
        resultMap = mulSaveResDtoMap(view, loginParam, contentObj, resultMap);
        Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = updateTotalScore(contentObj, resultMap);
        if (!objIdTotalResultObjectDTOMap.isEmpty()) {
            view.getPageCache().put("EVAL_ONLINE_OBJ_ID_TOTAL", SerializationUtils.toJsonString(objIdTotalResultObjectDTOMap));
        }
        resultMap = reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
        // Results and statuses are both wrapped under the content record's id, which is the nested
        // shape that mulUpdateSubTaskResultEntry takes.
        Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
        result.put(contentObj.getLong("id"), resultMap);
        Map<Long, Map<Long, String>> newStatusMap = new HashMap<>(1);
        newStatusMap.put(contentObj.getLong("id"), statusMap);
        String noLoginSetting = contentObj.getString("nologinsetting");
        String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(realAnonymous, specificEvaluator, anonMode, noLoginSetting);
        String subTaskField = "";
        // No-login parameters "2" and "4" identify sub-tasks by client IP; otherwise the field
        // depends on the evaluator enum, the login's id type and whether its evaluator type is
        // "2".
        if (HRStringUtils.equals(noLoginSettingParam, "2") || HRStringUtils.equals(noLoginSettingParam, "4")) {
            subTaskField = "clientip";
        } else {
            String evaluatorType = loginParam.getEvaluatorType();
            subTaskField = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubTaskFieldByEnum(evaluatorTypeEnum, loginParam.getEvaluatorIdType(), new boolean[]{"2".equals(evaluatorType)});
        }
        // For these codes the object-entry totals are updated before saving; the branch below may
        // update them again.
        if ("1".equals(evaluatorEnum) || "8".equals(evaluatorEnum) || "7".equals(evaluatorEnum) || "4".equals(evaluatorEnum)) {
            updateObjEntryTotal(view, objSubEntryEntity, null);
        }
        // Types outside GNETASKANONTYPE save sub-tasks directly to bes_evalsubtask. Anonymous
        // types keyed by clientip either record answer data (parameter "2") or save and then
        // update the tracked IP info. Other anonymous types save nothing here.
        if (!GNETASKANONTYPE.contains(evaluatorEnum)) {
            LOG.info("FMKstart 003");
            List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.FALSE);
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            dynamicObjectCollection.addAll(subTaskList);
            new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
            updateObjEntryTotal(view, objSubEntryEntity, null);
        } else if ("clientip".equals(subTaskField)) {
            newStatusMap.put(contentObj.getLong("id"), statusMap);
            if (HRStringUtils.equals("2", noLoginSettingParam)) {
                LOG.info("FMKstart 004");
                // Only this path passes TRUE as the last argument, and its sub-tasks are handed to
                // recordAnswerData keyed by content id rather than saved through
                // HRBaseServiceHelper.
                List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.TRUE);
                Map<Long, List<DynamicObject>> oneContentSubTaskCacheObj = new HashMap<>(16);
                oneContentSubTaskCacheObj.put(contentObj.getLong("id"), subTaskList);
                EVAL_TASK_DOMAIN_SERVICE.recordAnswerData(oneContentSubTaskCacheObj);
                updateObjEntryTotal(view, objSubEntryEntity, null);
            } else {
                LOG.info("FMKstart 005");
                List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.FALSE);
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                dynamicObjectCollection.addAll(subTaskList);
                new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                updateObjEntryTotal(view, objSubEntryEntity, null);
                // The parameter is resolved again from the task and content ids, not from the
                // values computed above, before the tracked IP info is updated with the saved
                // sub-tasks.
                noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(Long.valueOf(evalTaskObj.getLong("id")), Long.valueOf(contentObj.getLong("id")));
                updateTrackObjIPInfo(dynamicObjectCollection, noLoginSettingParam);
            }
        }
    }

    /**
     * 保存单个评估对象评分数据
     * @param view
     * @param objId 评估对象ID
     * @param contentId 评估内容ID
     */
    private void saveOneEvnObj(IFormView view, LoginParamDTO loginParam, Long objId, Long contentId) {
        // The task header supplies the anonymity flag passed to both evaluator-type lookups and
        // the task id used when writing entry results.
        DynamicObject evalTaskObj = view.getModel().getDataEntity().getDynamicObject("evaltask");
        Map<Long, String> statusMap = new HashMap(16);

        // A null contentId falls back to the currently selected "concombo" value, parsed as a
        // long, so a non-numeric selection throws NumberFormatException.
        Long evalContentId = contentId == null ? Long.valueOf(view.getModel().getValue("concombo").toString()) : contentId;
        DynamicObject contentObj = evalOnlineViewDateModelService.getEvalContentById(view, evalContentId);

        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        String evalMainBody = contentObj.getString("evalmainbody");
        String specificEvaluator = contentObj.getString("specificevaluator");
        String anonMode = contentObj.getString("anonmode");
        String noLoginSetting = contentObj.getString("nologinsetting");
        // Derived from four content and task settings; when it returns null, evaluatorEnum below
        // defaults to code "1".
        EvaluatorTypeEnum evaluatorTypeEnum = EvalTaskDomainServiceImpl.getEvaluatorTypeEnumByContentObj(realAnonymous, evalMainBody, specificEvaluator, anonMode);
        //评估人匿名标识
        String evaluatorEnum = evaluatorTypeEnum != null ? evaluatorTypeEnum.getCode() : "1";

        String evalObjType = contentObj.getString("evaledobjtype");
        // 评估结果
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap(16);
        Long evnLonObjId = objId;//评估对象id
        // 当前数据行
        DynamicObject currentContent = view.getModel().getEntryEntity("contententryentity").stream()
                .filter(dy -> dy.getLong("contentid") == evalContentId.longValue()).findFirst().get();

        // currentContent is the first content entry whose contentid equals evalContentId; if none
        // matches, get() throws, so the chosen content must already exist in contententryentity.
        DynamicObjectCollection objSubEntryEntity = currentContent.getDynamicObjectCollection("objsubentryentity");

        DynamicObjectCollection resultSubEntryEntity = currentContent.getDynamicObjectCollection("resultsubentryentity");
        List<ResultObjectDTO> resultObjList = new ArrayList(resultSubEntryEntity.size());
        // When the object type is "10" or "20" and no object id was passed (null or 0), the id
        // comes from the current row of the person or organisation entry. For any other type the
        // passed value is kept as is.
        if ("10".equals(evalObjType) && (evnLonObjId == null || evnLonObjId == 0L)) {
            int currentRowIndex = view.getModel().getEntryCurrentRowIndex("perinfoentity");
            evnLonObjId = view.getModel().getDataEntity().getDynamicObjectCollection("perinfoentity").get(currentRowIndex).getLong("perid");
        } else if ("20".equals(evalObjType) && (evnLonObjId == null || evnLonObjId == 0L)) {
            int currentRowIndex = view.getModel().getEntryCurrentRowIndex("orginfoentity");
            evnLonObjId = view.getModel().getDataEntity().getDynamicObjectCollection("orginfoentity").get(currentRowIndex).getLong("orgid");
        }
        // Result rows belong to the object when their "unicode" begins with the object id as text,
        // e.g. object 1001 takes rows whose unicode starts with "1001".
        String evnLonObjIdStr = String.valueOf(evnLonObjId);
        List<DynamicObject> resultSubEntryList = resultSubEntryEntity.stream().filter((subObj) -> {
            return subObj.getString("unicode").startsWith(evnLonObjIdStr);
        }).collect(Collectors.toList());

        // The single object is put into the status map with "B"; this map is later wrapped by
        // content id for the sub-task update calls.
        statusMap.put(evnLonObjId, "B");

        for (DynamicObject resultSubObj : resultSubEntryList) {
            ResultObjectDTO resultObjectDTO = this.buildResultObjDTO(resultSubObj);
            resultObjList.add(resultObjectDTO);
        }

        List<ResultObjectDTO> resultObjectDTOS = resultMap.get(evnLonObjId);
        if (resultObjectDTOS != null && resultObjectDTOS.size() > 0) {
            resultObjList.addAll(resultObjectDTOS);
        }

        resultMap.put(evnLonObjId, resultObjList);
        // Nothing is persisted when the resolved id is 0. setTotalScoreCache may replace resultMap
        // with the map it returns, and that map is what the save calls receive.
        if (evnLonObjId != 0L) {
            resultMap = this.setTotalScoreCache(view, evnLonObjId, contentObj, resultMap);
            // When the "imitate" custom parameter is present, only the total-score cache step
            // runs; the method returns before any storage write or form refresh.
            if (view.getFormShowParameter().getCustomParam("imitate") != null) {
                return;
            }


            String fieldValue = null;
            // The no-login setting is derived from the same anonymity inputs plus the content's
            // nologinsetting, and it decides both the sub-task field and the IP sub-branch below.
            String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(realAnonymous, specificEvaluator, anonMode, noLoginSetting);

            String subTaskField;
            // 免登录设置为2或4时使用客户端ip
            if (HRStringUtils.equals(noLoginSettingParam, "2") ||
                    HRStringUtils.equals(noLoginSettingParam, "4")) {
                // With no-login setting "2" or "4" the sub-task is keyed by client IP. Otherwise
                // the field name comes from the evaluator type, the login's evaluator id type and
                // a flag that is true only when the login evaluator type is "2".
                subTaskField = "clientip";
            } else {
                String evaluatorType = loginParam.getEvaluatorType();
                subTaskField = this.EVAL_VIEW_DOMAIN_SERVICE.getEvalSubTaskFieldByEnum(evaluatorTypeEnum, loginParam.getEvaluatorIdType(), new boolean[]{"2".equals(evaluatorType)});
            }

            // fieldValue is the login IP, the login evaluator string, or the evaluator id as text,
            // depending on the field. For any other field name it stays null.
            if ("clientip".equals(subTaskField)) {
                fieldValue = RequestContext.get().getLoginIP();
            } else if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
                fieldValue = loginParam.getEvaluator();
            } else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
                long evaluatorId = loginParam.getEvaluatorId();
                // 存评估人id
                fieldValue = String.valueOf(evaluatorId);
            }

            // For evaluator codes 1, 8, 7 and 4 the form totals are refreshed here, before and
            // independent of whichever save branch runs next.
            if (
                    "1".equals(evaluatorEnum) ||
                    "8".equals(evaluatorEnum) ||
                    "7".equals(evaluatorEnum) ||
                    "4".equals(evaluatorEnum) ) {
                this.updateObjEntryTotal(view, objSubEntryEntity,evnLonObjId);
            }

            // Entry-based fields write results through updateEvalObjByEntry, passing the field
            // name and the evaluator id parsed back to a long. Code "1" never takes the outsider
            // and internal-person branch.
            if ("evaluatoranonentryid".equals(subTaskField)) {
                EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTaskObj.getLong("id"), contentObj.getLong("id"), evalObjType, evnLonObjId, resultMap, new Object[]{subTaskField, Long.valueOf(fieldValue)});
                this.updateObjEntryTotal(view, objSubEntryEntity,evnLonObjId);
            } else if (("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) && !"1".equals(evaluatorEnum)) {
                EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTaskObj.getLong("id"), contentObj.getLong("id"), evalObjType, evnLonObjId, resultMap, new Object[]{subTaskField, Long.valueOf(fieldValue)});
                this.updateObjEntryTotal(view, objSubEntryEntity,evnLonObjId);
            }
            // The IP path wraps this content's result and status maps under the content id, the
            // shape mulUpdateSubTaskResultEntry takes.
            if ("clientip".equals(subTaskField)) {
                Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap(1);
                result.put(contentObj.getLong("id"), resultMap);
                Map<Long, Map<Long, String>> newStatusMap = new HashMap(1);
                newStatusMap.put(contentObj.getLong("id"), statusMap);
                // With setting "2" the update is called with TRUE, and the returned sub-tasks go
                // to recordAnswerData keyed by content id instead of being saved here.
                if (HRStringUtils.equals("2", noLoginSettingParam)) {
                    LOG.info("FMKstart 006");

                    List<DynamicObject> subTaskList = this.EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.TRUE);
                    Map<Long, List<DynamicObject>> oneContentSubTaskCacheObj = new HashMap(1);
                    oneContentSubTaskCacheObj.put(contentObj.getLong("id"), subTaskList);
                    EVAL_TASK_DOMAIN_SERVICE.recordAnswerData(oneContentSubTaskCacheObj);

                    this.updateObjEntryTotal(view, objSubEntryEntity,evnLonObjId);

                } else {
                    LOG.info("FMKstart 007");

                    // Otherwise it is called with FALSE; the returned sub-tasks are saved to
                    // bes_evalsubtask and then passed, with the setting, to updateTrackObjIPInfo.
                    List<DynamicObject> subTaskList = this.EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.FALSE);
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.addAll(subTaskList);
                    new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                    this.updateTrackObjIPInfo(dynamicObjectCollection, noLoginSettingParam);

                    this.updateObjEntryTotal(view, objSubEntryEntity,evnLonObjId);

                }
            } else if ("accountanon".equals(subTaskField) || "evalorouttel".equals(subTaskField)) {
                // The account and phone path builds the same wrapped maps and saves the returned
                // sub-tasks directly, without the IP tracking step.
                Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap(1);
                result.put(contentObj.getLong("id"), resultMap);
                Map<Long, Map<Long, String>> newStatusMap = new HashMap(1);
                newStatusMap.put(contentObj.getLong("id"), statusMap);
                LOG.info("FMKstart 008");

                List<DynamicObject> subTaskList = this.EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.FALSE);
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                dynamicObjectCollection.addAll(subTaskList);
                new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);

                this.updateObjEntryTotal(view, objSubEntryEntity,evnLonObjId);

            }
        }
    }

    /**
     * 按总分缓存更新评估对象分录分数，并刷新状态和结果
     * @param view
     * @param objSubEntryEntity
     * @param objId
     */
    private void updateObjEntryTotal(IFormView view, DynamicObjectCollection objSubEntryEntity,Long objId) {
        // 评估对象总分缓存
        String onlineObjIdTotalStr = view.getPageCache().get("EVAL_ONLINE_OBJ_ID_TOTAL");
        // Does nothing while the "EVAL_ONLINE_OBJ_ID_TOTAL" cache entry is empty, so scores,
        // statuses and results refresh only after some total has been cached.
        if (StringUtils.isNotEmpty(onlineObjIdTotalStr)) {
            // The cache holds a serialized map from evaluated object id to ResultObjectDTO. Each
            // sub-entry whose evalobjid is a key gets that DTO's numerical value as its score;
            // other rows keep their score.
            Map<Long,ResultObjectDTO> totalMap = BesSerializationUtils.deserialize(onlineObjIdTotalStr, new TypeReference<Map<Long, ResultObjectDTO>>() {
            });
            // 更新评估对象分数
            objSubEntryEntity.stream()
                    .filter(obj ->  totalMap.containsKey(obj.getLong("evalobjid")))
                    .forEach(obj -> {
                        ResultObjectDTO resultObjectDTO = totalMap.get(obj.getLong("evalobjid"));
                        obj.set("score", resultObjectDTO.getNumerical());
                    });
            // The grid is refreshed before status and results are recomputed, and those steps read
            // the same sub-entry rows.
            view.updateView("objsubentryentity");
            //加载总分和状态
            this.setEvalTaskStatusAndScore(view);
            // A null objId makes loadResultByOperate return at once, so only the scores and
            // statuses are refreshed.
            this.loadResultByOperate(view,objId);
        }
    }

    /*
        保存单个后设置评估状态和评估分数
     */
    public void setEvalTaskStatusAndScore(IFormView view) {
        // Response mode "2" marks the task as one evaluation covering many objects, which selects
        // the header status instead of per-row cards.
        boolean isOnceEvalMany = "2".equals(view.getModel().getDataEntity().getDynamicObject("evaltask").getString("responsemode"));
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
        // The content is matched by comparing "concombo" with contentId as text; when no row
        // matches, nothing on the form changes.
        Optional<DynamicObject> content = entryEntity.stream().filter(entry -> Objects.equals(view.getModel().getValue("concombo"), String.valueOf(entry.getLong("contentId")))).findFirst();
        if (content.isPresent()) {
            DynamicObjectCollection collection = content.get().getDynamicObjectCollection("objsubentryentity");
            String evaledObjType = content.get().getString("evaledobjtype");
            //按表单类型设置评估状态和分数
            if (HRStringUtils.equals("soeem_evalonlinepc_mobile", view.getFormShowParameter().getFormId())) {
                // The mobile form uses its own status routine and skips the button update done for
                // other forms.
                setEvalTaskStatusAndScoreForMob(view, content.get(), evaledObjType, isOnceEvalMany);
            } else {
                // Other forms show a header status in response mode "2" and per-row card values
                // otherwise, and always recompute button visibility.
                if (isOnceEvalMany) {
                    setHeaderStatus(view, isOnceEvalMany);
                } else {
                    setLeftCardStatusAndScore(view, collection, evaledObjType);
                }
                //更新按钮显隐
                new EvalOnlineViewButtonShowService().setButtonChange(view);
            }
        }
    }

    // 设置左侧卡片评估状态和分数
    private void setLeftCardStatusAndScore(IFormView view, DynamicObjectCollection collection, String evaledObjType) {
        // Row i of the object sub-entry is written to row i of the card fields, so both
        // collections must be in the same order and the card entry at least as long.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject obj = collection.get(i);
            String evalstatus = obj.getString("evalstatus");
            // Score text is the score plus a localized unit suffix, e.g. "85" becomes "85"
            // followed by the suffix; an empty score gives an empty string.
            String score = HRStringUtils.isEmpty(obj.getString("score")) ? "" : obj.getString("score") + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]);
            if ("10".equals(evaledObjType)) {
                String perscore = (String) view.getModel().getValue("perscore", i);
                // The card score is rewritten only when its current value is non-null and differs,
                // so a null card value stays null.
                if (perscore != null && !perscore.equals(score)) {
                    view.getModel().setValue("perscore", score, i);
                }

                String perevalstatus = (String) view.getModel().getValue("perevalstatus", i);
                // Status is copied only when the card already has a non-empty status that differs
                // from the sub-entry.
                if (StringUtils.isNotEmpty(perevalstatus) && !perevalstatus.equals(evalstatus)) {
                    view.getModel().setValue("perevalstatus", evalstatus, i);
                }
            }

            // Type "20" uses the organisation card fields in the same way; types other than "10"
            // and "20" change nothing.
            if ("20".equals(evaledObjType)) {
                String orgscore = (String) view.getModel().getValue("orgscore", i);
                if (orgscore != null && !orgscore.equals(score)) {
                    view.getModel().setValue("orgscore", score, i);
                }

                String orgevalstatus = (String) view.getModel().getValue("orgevalstatus", i);
                if (StringUtils.isNotEmpty(orgevalstatus) && !orgevalstatus.equals(evalstatus)) {
                    view.getModel().setValue("orgevalstatus", evalstatus, i);
                }
            }
        }
    }

    // 设置标题评估状态
    private void setHeaderStatus(IFormView view, boolean multiResponseMode) {
        if (multiResponseMode) {
            view.setVisible(Boolean.TRUE, new String[]{"indstatusflex"});
            String concombo = (String) view.getModel().getValue("concombo");
            // Collects the distinct statuses of the selected content's objects; get() throws if no
            // content entry matches "concombo".
            Set<String> statusSet = view.getModel().getEntryEntity("contententryentity").stream().filter((co) -> {
                return HRStringUtils.equals(concombo, String.valueOf(co.getLong("contentId")));
            }).findFirst().get().getDynamicObjectCollection("objsubentryentity").stream().map((obj) -> {
                return obj.getString("evalstatus");
            }).collect(Collectors.toSet());
            // All three indicators are hidden first, then at most one is shown by priority D, then
            // B, then C. For example, statuses {B, C} show contoeval and cache "B".
            view.setVisible(Boolean.FALSE, new String[]{"conabs", "contoeval", "conevaled"});
            if (!statusSet.isEmpty()) {
                if (statusSet.contains("D")) {
                    view.setVisible(Boolean.TRUE, new String[]{"conabs"});
                    view.getPageCache().put(HEADER_STATUS, "D");
                } else if (statusSet.contains("B")) {
                    view.setVisible(Boolean.TRUE, new String[]{"contoeval"});
                    view.getPageCache().put(HEADER_STATUS, "B");
                } else if (statusSet.contains("C")) {
                    view.setVisible(Boolean.TRUE, new String[]{"conevaled"});
                    view.getPageCache().put(HEADER_STATUS, "C");
                }
            }
        } else {
            // Outside response mode "2" the whole status area is hidden and header_status is left
            // unchanged.
            view.setVisible(Boolean.FALSE, new String[]{"indstatusflex"});
        }
    }

    /**
     * 依据操作加载结果
     * @param objId
     */
    public void loadResultByOperate(IFormView view, Long objId) {
        // A null objId loads nothing, even on the mobile form.
        if (objId == null) {
            return;
        }
        // The mobile form ignores objId and reads the object or indicator from the page cache.
        if (HRStringUtils.equals("soeem_evalonlinepc_mobile", view.getFormShowParameter().getFormId())) {
            this.loadResultByOperateForMobile(view);
            return;
        }

        boolean isOnceEvalMany = "2".equals(view.getModel().getDataEntity().getDynamicObject("evaltask").getString("responsemode"));
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
        Optional<DynamicObject> content = entryEntity.stream().filter(entry -> Objects.equals(view.getModel().getValue("concombo"), String.valueOf(entry.getLong("contentId")))).findFirst();
        if (content.isPresent()) {
            // Results load only if the selected content has a sub-entry for objId, and its
            // evalstatus is handed to the page helper.
            Optional<DynamicObject> first = content.get().getDynamicObjectCollection("objsubentryentity").stream()
                    .filter(entry -> objId == entry.getLong("evalobjid"))
                    .findFirst();

            if (first.isPresent()) {
                String currentEvalStatus = first.get().getString("evalstatus");
                // Response mode "2" loads results by indicator for the whole content; otherwise
                // they load for the single object.
                if (isOnceEvalMany) {
                    PaperPageHelper.loadResultByIndicator(content.get(),view, currentEvalStatus);
                } else {
                    PaperPageHelper.loadResultByEvalObj(objId,content.get(),view, currentEvalStatus);
                }
            }
        }
    }

    public void loadResultByOperateForMobile(IFormView view) {
        // The form id check is repeated, so a call from any other form does nothing.
        if (HRStringUtils.equals("soeem_evalonlinepc_mobile", view.getFormShowParameter().getFormId())) {
            boolean isOnceEvalMany = "2".equals(view.getModel().getDataEntity().getDynamicObject("evaltask").getString("responsemode"));
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
            Optional<DynamicObject> content = entryEntity.stream().filter(entry -> Objects.equals(view.getModel().getValue("concombo"), String.valueOf(entry.getLong("contentId")))).findFirst();
            if (content.isPresent()) {
                if (isOnceEvalMany) {
                    // Many-object mode needs a cached indicator id and takes its status from
                    // getMobHeaderStatus with false.
                    String indicatorId = view.getPageCache().get("cache_many_indicatorid");
                    if (HRStringUtils.isEmpty(indicatorId)) {
                        return;
                    }

                    String currentEvalStatus = this.getMobHeaderStatus(view, false);
                   PaperPageHelper.loadResultByIndicator(content.get(),view, currentEvalStatus);
                } else {
                    // Single-object mode needs a cached "cache_evalobjid", which must parse as a
                    // long or parseLong throws.
                    String objIdString = view.getPageCache().get("cache_evalobjid");
                    if (HRStringUtils.isEmpty(objIdString)) {
                        return;
                    }

                    long objId = Long.parseLong(objIdString);
                    Optional<DynamicObject> first = content.get().getDynamicObjectCollection("objsubentryentity").stream()
                            .filter(entry -> objId == entry.getLong("evalobjid"))
                            .findFirst();

                    if (first.isPresent()) {
                        String currentEvalStatus = first.get().getString("evalstatus");
                        PaperPageHelper.loadResultByEvalObj(objId,content.get(),view, currentEvalStatus);
                    }
                }
            }
        }
    }

	public void setEvalTaskStatusAndScoreForMob(IFormView view, DynamicObject content, String evaledObjType,
												boolean multiResponseMode) {
		// In multi-response mode only the "con" status and the buttons are set, and the method
		// returns before tab captions are touched.
		if (multiResponseMode) {
			String status = getMobHeaderStatus(view, multiResponseMode);
			EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "con", status);
			updateButtonVisibleByEvalStatus(view, status, content, "2");
			return;
		} else {
			DynamicObjectCollection objSubentryEntity = content.getDynamicObjectCollection("objsubentryentity");
			String evalobjIdString = view.getPageCache().get("cache_evalobjid");
			if (HRStringUtils.isNotEmpty(evalobjIdString)) {
				// The cached id must parse as a long; the isNotEmpty guard only keeps out an empty
				// value, so a non-numeric value throws NumberFormatException here.
				Optional<DynamicObject> evalObjEntry = objSubentryEntity.stream().filter(entry -> Long.parseLong(evalobjIdString) == entry.getLong("evalobjid")).findFirst();
				if (evalObjEntry.isPresent()) {
					// "10" is a person and "20" an organization; for any other type no score or
					// status is shown, but the buttons below are still updated.
					if (HRStringUtils.equals(evaledObjType, "10")) {
						setScore(view, evalObjEntry.get(), "perscore");
						EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "per", evalObjEntry.get().getString("evalstatus"));
					}
					if (HRStringUtils.equals(evaledObjType, "20")) {
						setScore(view, evalObjEntry.get(), "orgscore");
						EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "org", evalObjEntry.get().getString("evalstatus"));
					}
					updateButtonVisibleByEvalStatus(view, evalObjEntry.get().getString("evalstatus"), content, "1");
				}
			}
			// An indicator evaluation type of "10" hides the total score in the tab captions; any
			// other value, including null, shows it.
			boolean isDisplayTotalScore = !"10".equals(content.getString("indicatorevaltype"));
			// 设置标签的文本
			for (int num = 0; num < objSubentryEntity.size(); num++) {
				String showTabName = "";
				// Here any type other than "10" takes the organization path, unlike the status
				// block above, which needs exactly "20".
				if (HRStringUtils.equals(evaledObjType, "10")) {
					// 待评对象为人员时，根据id查询人员填充标签的name
					EvalObjectPerDTO perInfo = getEvalObjPerInfo(objSubentryEntity.get(num).getString("evalobjinfo"));
					if (perInfo != null) {
						showTabName = perInfo.getPerPername();
						// A caption shows the score only when the row has one, e.g. score "85"
						// gives name + "(85" + the localized points unit + ")".
						if (HRStringUtils.isNotEmpty(objSubentryEntity.get(num).getString("score"))
								&& isDisplayTotalScore) {
							showTabName = perInfo.getPerPername() + "(" + objSubentryEntity.get(num).getString("score")
									+ ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
									"sihc-soeem-formplugin", new Object[0]) + ")";
						}
					}
				} else {
					// 待评对象为机构时，根据id查询机构填充标签的name
					EvalObjectOrgDTO orgInfo = getEvalObjOrgInfo(objSubentryEntity.get(num).getString("evalobjinfo"));
					if (orgInfo != null) {
						showTabName = orgInfo.getOrgName();
						if (HRStringUtils.isNotEmpty(objSubentryEntity.get(num).getString("score"))
								&& isDisplayTotalScore) {
							showTabName = orgInfo.getOrgName() + "(" + objSubentryEntity.get(num).getString("score")
									+ ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
									"sihc-soeem-formplugin", new Object[0]) + ")";
						}
					}
				}
				String tabPageId;
				// The first tab always has the fixed id "tabpageap_0"; later tabs are built from
				// object id and index, e.g. object 123 at index 2 gives "evatabpage_123_2".
				if (num == 0) {
					tabPageId = "tabpageap_0";
				} else {
					tabPageId = "evatabpage_" + objSubentryEntity.get(num).getLong("evalobjid") + "_" + num;
				}
				Map<String, Object> nameMap = Maps.newHashMapWithExpectedSize(2);
				String langTag = Lang.get().getLangTag();
				// The caption map is keyed by the current language tag with "-" turned into "_",
				// e.g. "zh-CN" becomes "zh_CN", so only the current language's text is replaced.
				String langKey = langTag.replace("-", "_");
				nameMap.put(langKey, showTabName);
				Map<String, Object> captionMap = Maps.newHashMapWithExpectedSize(2);
				captionMap.put("text", nameMap);
				view.updateControlMetadata(tabPageId, captionMap);
			}
		}
	}

	/**
	 * 设置分数
	 */
	private void setScore(IFormView view, DynamicObject objSubEntity, String scoreKey) {
		// An empty or null score hides the label named by scoreKey instead of showing a bare unit;
		// the control under that key is used as a Label.
		if (!HRStringUtils.isEmpty(objSubEntity.getString("score"))) {
			Label totalLab = view.getControl(scoreKey);
			totalLab.setText(objSubEntity.getString("score") + ResManager.loadKDString("分",
					"EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
		} else {
			view.setVisible(Boolean.FALSE, new String[] { scoreKey });
		}
	}

	/**
	 * 缓存数据或者保存数据
	 */
	public void cacheDataOrSave(IFormView view, DynamicObject evalTask, DynamicObject evalContent,
								List<String> pageIdAll) {
		String cordScoreString = evalContent.getString("indicatorevaltype");
		// Every indicator evaluation type except "10" counts as scored; the flag is passed to
		// setResultObjDTO for each row.
		boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
		String evalObjType = evalContent.getString("evaledobjtype");
		String responseMode = evalTask.getString("responsemode");
		Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
		String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
		LoginParamDTO loginParam = getLoginParam(view);
		Map<Long, String> statusMap = new HashMap<>(16);
		// With response mode "1" each child page is read as one evaluated object, whose rows are
		// indicators. Any other mode reads each page as one indicator, whose rows are objects. The
		// cached map is therefore keyed object-then-indicator in the first case and
		// indicator-then-object in the second.
		if ("1".equals(responseMode)) {
			if (pageIdAll != null && pageIdAll.size() > 0) {
				Map<Long, Map<Long, ResultObjectDTO>> objResultMap = new HashMap<>(16);
				Long evnLonObjId = 0L;
				for (String pageId : pageIdAll) {
					// A page that fails, such as one whose empty entry collection fails at get(0), is
					// only logged and skipped; the other pages are still read.
					try {
						IFormView formView = view.getView(pageId);
						DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true)
								.getDynamicObjectCollection("entryentity");
						// The object id comes from the first row only, and a null value gives 0.
						evnLonObjId = dynObjColl.get(0).get("evnlonobjid") != null
								? dynObjColl.get(0).getLong("evnlonobjid") : 0L;
						statusMap.put(evnLonObjId, "B");
						Map<Long, ResultObjectDTO> map = objResultMap.computeIfAbsent(evnLonObjId, id -> new HashMap<>(16));
						List<ResultObjectDTO> resultObjList = new ArrayList<>(dynObjColl.size());
						for (DynamicObject dynObj : dynObjColl) {
							ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
							setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
							resultObjList.add(resultObjectDTO);
							// 缓存结果数据
							map.put(dynObj.getLong("indicatorid"), resultObjectDTO);
						}
						List<ResultObjectDTO> resultObjectDTOS = resultMap.get(evnLonObjId);
						// If two pages report the same object id, their result lists are joined
						// instead of the later one replacing the earlier.
						if (resultObjectDTOS != null && resultObjectDTOS.size() > 0) {
							resultObjList.addAll(resultObjectDTOS);
						}
						resultMap.put(evnLonObjId, resultObjList);
					} catch (Exception exception) {
						LOG.info("evalonlinemobform.cacheDataOrSave.oneerror:{}", exception);
					}
				}
				// When no object id was read (still 0), nothing is cached or saved.
				if (evnLonObjId != 0) {
					long contentId = evalContent.getLong("id");
					String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
							contentId);
					Map<Long, Map<Long, ResultObjectDTO>> contentCacheMap = new HashMap<>(1);
					String contentMapStr = view.getPageCache().get(String.valueOf(contentId));
					// Results already cached for other objects of this content are kept; only the
					// entries of the objects read here are replaced.
					if (Objects.nonNull(contentMapStr)) {
						Map<Long, Map<Long, ResultObjectDTO>> contentMap = BesSerializationUtils.deserialize(contentMapStr, new TypeReference<Map<Long,Map<Long,ResultObjectDTO>>>() {
						});
						contentCacheMap.putAll(contentMap);
					}
					contentCacheMap.putAll(objResultMap);
					String contentCacheMapStr = BesSerializationUtils.serialize(contentCacheMap);
					view.getPageCache().put(String.valueOf(evalContent.getLong("id")), contentCacheMapStr);
					view.getPageCache().saveChanges();
					// The value returned here replaces resultMap, and every save below uses it.
					resultMap = setTotalScoreCache(view, evnLonObjId, evalContent, resultMap);
					// 仿真
					if (null != view.getFormShowParameter().getCustomParam("imitate")) {
						return;
					}
					String subTaskField = view.getPageCache().get("subTaskField");
					String fieldValue = view.getPageCache().get("fieldValue");
					// For these subtask fields, "fieldValue" from the cache must parse as a long,
					// or Long.parseLong throws before any update.
					for (Long objId : objResultMap.keySet()) {
						if ("evaluatoranonentryid".equals(subTaskField)) {
							EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTask.getLong("id"), evalContent.getLong("id"),
									evalObjType, objId, resultMap,
									new Object[] { subTaskField, Long.parseLong(fieldValue) });
						} else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
							String evaluateType = view.getPageCache().get("cache_evaluatorenum");
							// For outsider and internal-person entries the update is skipped when the
							// cached evaluator enum is "1".
							if (!"1".equals(evaluateType)) {
								EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTask.getLong("id"),
										evalContent.getLong("id"), evalObjType, objId, resultMap,
										new Object[] { subTaskField, Long.parseLong(fieldValue) });
							}
						}
					}
					if ("clientip".equals(subTaskField)) {
						Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
						result.put(evalContent.getLong("id"), resultMap);
						Map<Long, Map<Long, String>> newStatusMap = new HashMap<>(1);
						newStatusMap.put(evalContent.getLong("id"), statusMap);
						// When the no-login setting is "2", the built subtasks go to
						// recordAnswerData and are not saved to "bes_evalsubtask" here. Any other
						// setting saves them directly and then calls updateTrackObjIPInfo with
						// that setting.
						if (HRStringUtils.equals("2", noLoginSettingParam)) {
							LOG.info("FMKstart 009");
							List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum,
									evalObjType, loginParam, result, newStatusMap, evalTask, evalContent, Boolean.TRUE);
							Map<Long, List<DynamicObject>> oneContentSubTaskCacheObj = new HashMap<>(1);
							oneContentSubTaskCacheObj.put(contentId, subTaskList);
							EVAL_TASK_DOMAIN_SERVICE.recordAnswerData(oneContentSubTaskCacheObj);
						} else {
							LOG.info("FMKstart 010");
							List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum,
									evalObjType, loginParam, result, newStatusMap, evalTask, evalContent, Boolean.FALSE);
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
						LOG.info("FMKstart 011");
						List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum,
								evalObjType, loginParam, result, newStatusMap, evalTask, evalContent, Boolean.FALSE);
						DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
						dynamicObjectCollection.addAll(subTaskList);
						new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
					}
				}
			}
		} else {
			if (pageIdAll != null && pageIdAll.size() > 0) {
				Map<Long, Map<Long, ResultObjectDTO>> indResultMap = new HashMap<>(16);
				long indicatorId = 0L;
				for (String pageId : pageIdAll) {
					try {
						IFormView formView = view.getView(pageId);
						DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true)
								.getDynamicObjectCollection("entryentity");
						// In this mode the indicator id is read from the first row of each page,
						// and each row's results are keyed by its object id.
						indicatorId = dynObjColl.get(0).get("indicatorid") != null
								? dynObjColl.get(0).getLong("indicatorid") : 0L;
						Map<Long, ResultObjectDTO> map = indResultMap.computeIfAbsent(indicatorId, id -> new HashMap<>(16));
						for (DynamicObject dynObj : dynObjColl) {
							ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
							long evnLonObjId = dynObj.getLong("evnlonobjid");
							setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
							// Each page's rows go into the map of the page's indicator.
							map.put(evnLonObjId, resultObjectDTO);
							statusMap.put(evnLonObjId, "B");
						}
					} catch (Exception exception) {
						LOG.info("evalonlinemobform.cacheDataOrSave.mulerror:{}", exception);
					}
				}
				Map<Long, Map<Long, ResultObjectDTO>> oldContMap = new HashMap<>(1);
				String oldContMapStr = view.getPageCache().get(String.valueOf(evalContent.getLong("id")));
				// Entries cached for other indicators of this content are kept, and only the
				// entries of the indicators read here are overwritten.
				if (Objects.nonNull(oldContMapStr)) {
					oldContMap = BesSerializationUtils.deserialize(oldContMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
					});
				}
				oldContMap.putAll(indResultMap);
				String newContMapStr = BesSerializationUtils.serialize(oldContMap);
				view.getPageCache().put(String.valueOf(evalContent.getLong("id")), newContMapStr);
				view.getPageCache().saveChanges();
				// 仿真
				if (null != view.getFormShowParameter().getCustomParam("imitate")) {
					return;
				}
				// The cache is read back right after writing so that indicatorIdS holds every
				// indicator cached so far for this content, including ones from earlier calls, not
				// just the pages handled now.
				Map<Long, Map<Long, ResultObjectDTO>> indicatorIdSMap = BesSerializationUtils.deserialize(
						view.getPageCache().get(String.valueOf(evalContent.getLong("id"))),
						new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
						});
				List<Long> indicatorIdS = new ArrayList<>(1);
				indicatorIdS.addAll(indicatorIdSMap.keySet());
				resultMap = mulSaveResDtoMap(view, indicatorIdS, loginParam, evalContent);
				// Total scores per object are worked out from the rebuilt results and merged back
				// into resultMap before saving.
				Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = updateTotalScore(evalContent, resultMap);
				resultMap = this.reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);

				Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
				result.put(evalContent.getLong("id"), resultMap);
				Map<Long, Map<Long, String>> newStatusMap = new HashMap<>(1);
				newStatusMap.put(evalContent.getLong("id"), statusMap);
				String evaluateType = view.getPageCache().get("cache_evaluatorenum");
				String subTaskField = view.getPageCache().get("subTaskField");
				// Evaluator types outside GNETASKANONTYPE save directly. Within it, only
				// "clientip" saves anything; other subtask field values leave the results in the
				// page cache alone.
				if (!GNETASKANONTYPE.contains(evaluateType)) {
					LOG.info("FMKstart 012");
					List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum,
							evalObjType, loginParam, result, newStatusMap, evalTask, evalContent, Boolean.FALSE);
					DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
					dynamicObjectCollection.addAll(subTaskList);
					new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
				} else if ("clientip".equals(subTaskField)) {
					newStatusMap.put(evalContent.getLong("id"), statusMap);
					String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
							evalContent.getLong("id"));
					// A no-login setting of "2" hands subtasks to recordAnswerData; otherwise they
					// are saved to "bes_evalsubtask" and the setting is read again for the IP
					// update.
					if (HRStringUtils.equals("2", noLoginSettingParam)) {
						LOG.info("FMKstart 013");
						List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum,
								evalObjType, loginParam, result, newStatusMap, evalTask, evalContent, Boolean.TRUE);
						Map<Long, List<DynamicObject>> oneContentSubTaskCacheObj = new HashMap<>(16);
						oneContentSubTaskCacheObj.put(evalContent.getLong("id"), subTaskList);
						EVAL_TASK_DOMAIN_SERVICE.recordAnswerData(oneContentSubTaskCacheObj);
					} else {
						LOG.info("FMKstart 014");
						List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum,
								evalObjType, loginParam, result, newStatusMap, evalTask, evalContent, Boolean.FALSE);
						DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
						dynamicObjectCollection.addAll(subTaskList);
						new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
						// 移动端更新追溯对象ip
						noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
								evalContent.getLong("id"));
						updateTrackObjIPInfo(dynamicObjectCollection, noLoginSettingParam);
					}
				}
			}
		}
	}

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
        cacheAndSave:
        if ("1".equals(responseMode)) {
            if (pageIdAll != null && pageIdAll.size() > 0) {
                // In this branch each object's map is keyed by the row's indicatorid, and resultMap
                // groups DTO lists by evaluated object id.
                Map<Long, Map<Long, ResultObjectDTO>> objResultMap = new HashMap<>(16);
                Long evnLonObjId = 0L;
                for (String pageId : pageIdAll) {
                    try {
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
                        Map<Long, ResultObjectDTO> map = objResultMap.computeIfAbsent(evnLonObjId, id -> new HashMap<>(16));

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
                    } catch (Exception exception) {
                        // A failing page is only logged and skipped; if no page was read,
                        // evnLonObjId is still 0 and the block below is skipped.
                        LOG.info("evalonlinemobform.cacheDataOrSave.oneerror:{}", exception);
                    }
                }

                if (evnLonObjId != 0) {
                    long contentId = evalContent.getLong("id");
                    String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
                            contentId);

                    // Cache layout for this branch: the outer key is the object id and the inner
                    // key is the indicator id. Earlier entries for other objects are kept, and the
                    // entries of the objects read here are replaced.
                    Map<Long, Map<Long, ResultObjectDTO>> contentCacheMap = new HashMap<>(1);
                    String contentMapStr = view.getPageCache().get(String.valueOf(contentId));
                    if (Objects.nonNull(contentMapStr)) {
                        Map<Long, Map<Long, ResultObjectDTO>> contentMap = BesSerializationUtils.deserialize(
                                contentMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                                });
                        contentCacheMap.putAll(contentMap);
                    }
                    contentCacheMap.putAll(objResultMap);
                    String contentCacheMapStr = BesSerializationUtils.serialize(contentCacheMap);
                    view.getPageCache().put(String.valueOf(evalContent.getLong("id")), contentCacheMapStr);
                    view.getPageCache().saveChanges();
                    // setTotalScoreCache is run after the cache is saved, so the cached
                    // per-indicator map never contains the totals added to resultMap.
                    resultMap = setTotalScoreCache(view, evnLonObjId, evalContent, resultMap);

                    //将当前问询对象的数据记录到EvalSubTaskEntry中
                    if (null != (view.getFormShowParameter().getCustomParam("imitate"))) {
                        break cacheAndSave;
                    }

                    // subTaskField and fieldValue come from the page cache; fieldValue must hold a
                    // parseable long when subTaskField is evaluatoranonentryid, or parseLong
                    // throws.
                    String subTaskField = view.getPageCache().get("subTaskField");
                    String fieldValue = view.getPageCache().get("fieldValue");

                    //匿名问询对象：按分录更新评价对象
                    for (Long objId : objResultMap.keySet()) {
                        if ("evaluatoranonentryid".equals(subTaskField)) {
                            EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTask.getLong("id"), evalContent.getLong("id"),
                                    evalObjType, objId, resultMap, new Object[]{subTaskField, Long.parseLong(
                                            fieldValue)});
                        } else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {

                            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
                            if (!"1".equals(evaluateType)) {
                                EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTask.getLong("id"),
                                        evalContent.getLong("id"), evalObjType, objId, resultMap,
                                        new Object[]{subTaskField, Long.parseLong(fieldValue)});
                            }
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

            // In this branch the keys are swapped compared with the branch above: each indicator's
            // map is keyed by evaluated object id, and the cache's outer key is the indicator id
            // of each page's first row.
            if (pageIdAll != null && pageIdAll.size() > 0) {
                Map<Long, Map<Long, ResultObjectDTO>> indResultMap = new HashMap<>(16);
                long indicatorId = 0;
                for (String pageId : pageIdAll) {
                    try {
                        IFormView formView = view.getView(pageId);
                        DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true)
                                .getDynamicObjectCollection("entryentity");
                        indicatorId = dynObjColl.get(0).get("indicatorid") != null ?
                                dynObjColl.get(0).getLong("indicatorid") :
                                0L;
                        Map<Long, ResultObjectDTO> map = indResultMap.computeIfAbsent(indicatorId, id -> new HashMap<>(16));
                        // Each page's rows go into the map of the page's indicator, so when pages of
                        // one indicator repeat an object id the later page's DTO replaces the earlier
                        // one.
                        for (DynamicObject dynObj : dynObjColl) {
                            ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                            long evnLonObjId = dynObj.getLong("evnlonobjid");
                            setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
                            map.put(evnLonObjId, resultObjectDTO);
                            statusMap.put(evnLonObjId, "B");
                        }
                    } catch (Exception exception) {
                        LOG.info("evalonlinemobform.cacheDataOrSave.mulerror:{}", exception);
                    }
                }

                // When nothing is cached yet, the empty map is used. The entries of the indicators
                // read here are replaced, and entries for other indicators cached by earlier calls
                // are kept.
                Map<Long, Map<Long, ResultObjectDTO>> oldContMap = new HashMap<>(1);
                String oldContMapStr = view.getPageCache().get(String.valueOf(evalContent.getLong("id")));
                if (Objects.nonNull(oldContMapStr)) {
                    oldContMap = BesSerializationUtils.deserialize(
                            oldContMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                            });
                }
                oldContMap.putAll(indResultMap);
                String newContMapStr = BesSerializationUtils.serialize(oldContMap);
                view.getPageCache().put(String.valueOf(evalContent.getLong("id")), newContMapStr);
                view.getPageCache().saveChanges();

                //将当前问询对象的数据记录到EvalSubTaskEntry中
                if (null != (view.getFormShowParameter().getCustomParam("imitate"))) {
                    break cacheAndSave;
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
        evalResultDTO.setIndicatorType(dynObj.getString("indicatortype"));
        evalResultDTO.setIndicatorClassify(dynObj.getString("indicatorclassify"));
        evalResultDTO.setSingleChoice(dynObj.getString("singlechoice"));
        evalResultDTO.setMultipleChoice(dynObj.getString("multiplechoice"));
        evalResultDTO.setNumerical(dynObj.getBigDecimal("numerical"));
        evalResultDTO.setEvaluate(dynObj.getString("shortanswer"));
        evalResultDTO.setReason(dynObj.getString("reason"));
    }

    /**
     * Builds a new DTO with the same field mapping as setResultObjDTO; the two must be changed
     * together to stay in step.
     */
    public ResultObjectDTO buildResultObjDTO(DynamicObject dynObj) {
        ResultObjectDTO evalResultDTO = new ResultObjectDTO();
        evalResultDTO.setIndicatorId(dynObj.getLong("evalindicatorentryid"));
        evalResultDTO.setIndicatorType(dynObj.getString("indicatortype"));
        evalResultDTO.setIndicatorClassify(dynObj.getString("indicatorclassify"));
        evalResultDTO.setSingleChoice(dynObj.getString("singlechoice"));
        evalResultDTO.setMultipleChoice(dynObj.getString("multiplechoice"));
        evalResultDTO.setNumerical(dynObj.getBigDecimal("numerical"));
        evalResultDTO.setEvaluate(dynObj.getString("shortanswer"));
        evalResultDTO.setReason(dynObj.getString("reason"));
        return evalResultDTO;
    }

    /**
     * For each selected flag field, the digits in its name are read as a number, increased by one
     * and appended. For example, selected fields whose names carry 0 and 2 give "1,3".
     */
    public StringBuilder getMulInfoColl(DynamicObject dynObj) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String iconKey : MUL_SELECTSICON) {
            if (dynObj.getBoolean(iconKey)) {
                // All non-digits are removed, so a name with digits in two places, such as one
                // holding 1 and 2, is read as 12 and gives 13; a name without digits is skipped.
                String numStr = iconKey.replaceAll("[^0-9]", "");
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

	/**
	 * 设置选项，评分等
	 */
	public void setPageEntryLineValue(IFormView view, String pcLayout, ResultObjectDTO resultObjectDTO,
			int index) {
		// A null DTO leaves the row untouched, including score, evaluate and reason.
		if (null != resultObjectDTO) {
			// 单选
			view.getModel().setValue("sin_selectbox", resultObjectDTO.getSingleChoice(), index);
			// 多选
			String multipleChoice = resultObjectDTO.getMultipleChoice();
			if (!HRStringUtils.isBlank(multipleChoice)) {
				// Choices are 1-based numbers, while the icon field suffix is 0-based, so "1,3"
				// sets mul_selecticon0 and mul_selecticon2 to TRUE; a non-numeric choice makes
				// Integer.parseInt throw.
				String[] split = multipleChoice.split(",");
				// 面板是单行还是一行多列布局
				String selectIcon = "mul_selecticon";
				// Layout "20" and the mobile layout use the "_dire" icon fields; every other
				// layout uses the plain ones.
				if (HRStringUtils.equals(pcLayout, "20")
						|| HRStringUtils.equals(pcLayout, "layoutMob")) {
					selectIcon = "mul_selecticon_dire";
				}
				for (String choice : split) {
					if(HRStringUtils.isNotEmpty(choice)) {
						int iconIndex = Integer.parseInt(choice) - 1;
						view.getModel().setValue(selectIcon + iconIndex, Boolean.TRUE, index);
					}
				}
			}

			// Only the mobile layout gets highlight styling on top of the field values.
			if (HRStringUtils.equals(pcLayout, "layoutMob")) {
				// 移动端行明细
				CardEntry cardEntry = view.getControl("entryentity");
				if (!HRStringUtils.isBlank(resultObjectDTO.getSingleChoice())) {
					int value = Integer.parseInt(resultObjectDTO.getSingleChoice());
					// Options sit in a grid of four per row; for value 6, row = ceil(1.5) - 1 = 1
					// and col = 6 % 4 = 2, decremented to 1, so curIndex = 5. For value 4, col 0
					// becomes 3 and curIndex = 3, so curIndex always equals value - 1.
					int row = (int) Math.ceil(value / 4.0) - 1;
					int col = value % 4;
					if (col == 0) {
						col = 3;
					} else {
						col--;
					}
					int curIndex = row * 4 + col;

					Map<String, Object> mapField = new HashMap<>(1);
					Map<String, Object> propField = new HashMap<>(1);
					propField.put("bc", "#F2F9FF");
					// The row and column are concatenated as digits, so row 1 col 1 gives the key
					// "selectboxmob_row11".
					mapField.put("selectboxmob_row" + row + col, propField);
					// Each setCustomProperties call gets a fresh single-key map for this row
					// index: one call sets the background colour and a second sets the text
					// colour.
					cardEntry.setCustomProperties(cardEntry.getKey(), index, mapField);

					// 字体颜色
					Map<String, Object> mapTextField = new HashMap<>(1);
					Map<String, Object> propTextField = new HashMap<>(1);
					propTextField.put("fc", "#276FF5");
					mapTextField.put("sin_text_dire" + curIndex, propTextField);
					cardEntry.setCustomProperties(cardEntry.getKey(), index, mapTextField);
				}


						// Each selected multiple choice is highlighted with the same four-column
						// mapping as the single choice, but here the 1-based choice is used
						// directly, so choice 6 styles selectboxmul_row11 and mul_text_dire5.
						if (!HRStringUtils.isBlank(multipleChoice)) {
							String[] split = multipleChoice.split(",");
							for (String choice : split) {
								if (HRStringUtils.isEmpty(choice)) {
									continue;
								}
								int choiceNum = Integer.parseInt(choice);
								int row = (int) Math.ceil(choiceNum / 4.0) - 1;
								int col = choiceNum % 4;
								if (col == 0) {
									col = 3;
								} else {
									col--;
								}
								int curIndex = row * 4 + col;

								Map<String, Object> mapField = new HashMap<>(1);
								Map<String, Object> propField = new HashMap<>(1);
								propField.put("bc", "#F2F9FF");
								mapField.put("selectboxmul_row" + row + col, propField);
								cardEntry.setCustomProperties(cardEntry.getKey(), index, mapField);

								Map<String, Object> mapTextField = new HashMap<>(1);
								Map<String, Object> propTextField = new HashMap<>(1);
								propTextField.put("fc", "#276FF5");
								mapTextField.put("mul_text_dire" + curIndex,
										propTextField);
								cardEntry.setCustomProperties(cardEntry.getKey(), index, mapTextField);
							}
						}
			}

			// 分数
			view.getModel().setValue("score", resultObjectDTO.getNumerical(), index);
			// 评语
			view.getModel().setValue("evaluate", resultObjectDTO.getEvaluate(), index);
			// 理由
			view.getModel().setValue("reason", resultObjectDTO.getReason(), index);
		}
	}

	/**
	 * desc:查询评分结果（从缓存取，实际根据被评估对象查询）
	 *
	 */
	public Map<Long, ResultObjectDTO> getResultObjectDTOMap(IFormView view, String status, long evalTaskId, long evalContentId,
			String evalObjType, String responseMode, DynamicObject objectDyn) {
    	view.getPageCache().get("subTaskField");
    	view.getPageCache().get("fieldValue");
		// The cached string for this content deserializes to a map from evaluation object id to
		// that object's result map.
		String contentStr = view.getPageCache().get(String.valueOf(evalContentId));
		// In imitate mode results come only from the page cache and the domain service is never
		// queried; a missing cache entry or missing object yields an empty map.
		if (view.getFormShowParameter().getCustomParam("imitate") != null) {
			Map<Long, ResultObjectDTO> evalSubResultEntry;
			if (HRStringUtils.isEmpty(contentStr)) {
				evalSubResultEntry = new HashMap<>(1);
			} else {
				Map<Long, Map<Long, ResultObjectDTO>> contentMap = BesSerializationUtils.deserialize(contentStr,
						new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
						});
				if (MapUtils.isNotEmpty(contentMap)) {
					// This can be null when the object has no cached results; the return below
					// turns that into an empty map.
					evalSubResultEntry = contentMap.get(objectDyn.getLong("id"));
				} else {
					evalSubResultEntry = new HashMap<>(1);
				}
			}
			return evalSubResultEntry != null ? evalSubResultEntry : new HashMap<>(0);
		}

		Map<Long, ResultObjectDTO> evalSubResultEntry;
    	// Cached results are used only when the status is empty or "B"; any other status always
    	// reloads through getLongResultObjectDTOMap.
    	if (contentStr != null && (HRStringUtils.isEmpty(status) || "B".equals(status))) {
    		Map<Long, Map<Long, ResultObjectDTO>> contentMap = BesSerializationUtils.deserialize(contentStr,
					new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
					});
    		if (MapUtils.isNotEmpty(contentMap)) {
				evalSubResultEntry = contentMap.get(objectDyn.getLong("id"));
    			// An object absent from a non-empty cache is looked up through the domain service
    			// instead.
    			if (evalSubResultEntry == null) {
    				// 没查询到，去数据库查
					evalSubResultEntry = getLongResultObjectDTOMap(view, evalTaskId, evalContentId, evalObjType,
							responseMode, objectDyn);
				}
			} else {
				// An empty deserialized cache returns an empty map without querying the domain
				// service.
				evalSubResultEntry = new HashMap<>(1);
			}
    	} else {
    		evalSubResultEntry = getLongResultObjectDTOMap(view, evalTaskId, evalContentId, evalObjType,
    				responseMode,objectDyn);
    	}
		// Callers never receive null from this method.
		return evalSubResultEntry != null ? evalSubResultEntry : new HashMap<>(0);
	}

	public Map<Long, ResultObjectDTO> getLongResultObjectDTOMap(IFormView view, long evalTaskId, long evalContentId,
			String evalObjType, String responseMode,DynamicObject objectDyn) {
		Map<Long, ResultObjectDTO> evalSubResultEntry;
    	// The sub-task filter field and its value are read from the page cache, so they must be
    	// stored there before this call for any query to run.
    	String subTaskField = view.getPageCache().get("subTaskField");
    	String fieldValue = view.getPageCache().get("fieldValue");
		// 模拟子任务过滤
		if ("clientip".equals(subTaskField)) {
			// For clientip, evalorouttel and accountanon the filter value is passed on as the
			// cached string.
			evalSubResultEntry = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubResultEntry(evalTaskId, evalContentId, evalObjType, responseMode,
					objectDyn.getLong("id"), new Object[] {subTaskField, fieldValue });
		} else if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
			evalSubResultEntry = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubResultEntry(evalTaskId, evalContentId, evalObjType, responseMode,
					objectDyn.getLong("id"), new Object[] {subTaskField, fieldValue });
		} else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField)
				|| "evalinternalper".equals(subTaskField)) {
			// These three fields pass the filter value as a long, so a null or non-numeric cached
			// fieldValue makes Long.parseLong throw.
			evalSubResultEntry = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubResultEntry(evalTaskId, evalContentId, evalObjType, responseMode,
					objectDyn.getLong("id"), new Object[] { subTaskField, Long.parseLong(fieldValue) });
		} else {
			// Any other field, including a null one when nothing is cached, yields an empty map
			// without a query.
			evalSubResultEntry = new HashMap<>(1);
		}
		return evalSubResultEntry;
	}

	/**
	 * Applies the same field-based dispatch as getLongResultObjectDTOMap, but fetches results for
	 * every given content of the task in one call and returns the service's three-level map
	 * unchanged.
	 */
	public Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> getLongResultObjectDTOMapBySubTask(IFormView view, long evalTaskId, List<DynamicObject> contentByTask, String responseMode) {
    	String subTaskField = view.getPageCache().get("subTaskField");
    	String fieldValue = view.getPageCache().get("fieldValue");
		Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> evalSubResultEntry;
		// 模拟子任务过滤
		if ("clientip".equals(subTaskField)) {
			evalSubResultEntry = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubResultEntryBySubTask(evalTaskId, contentByTask, responseMode,
					new Object[] {subTaskField, fieldValue });
		} else if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
			evalSubResultEntry = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubResultEntryBySubTask(evalTaskId, contentByTask, responseMode,
					new Object[] {subTaskField, fieldValue });
		} else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField)
				|| "evalinternalper".equals(subTaskField)) {
			evalSubResultEntry = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubResultEntryBySubTask(evalTaskId, contentByTask, responseMode, new Object[] { subTaskField, Long.parseLong(fieldValue) });
		} else {
			evalSubResultEntry = new HashMap<>(1);
		}
		return evalSubResultEntry;
	}

	/**
	 * Builds blank default results: with responseMode "1" the outer key is the evaluation object
	 * id and the inner key the indicator id, otherwise the outer key is the indicator id and the
	 * inner key the object id. Each DTO carries the indicator's id, type, classify and, when
	 * present, its defaultmum truncated toward zero, so 7.869 at accuracy 2 becomes 7.86.
	 */
	public Map<Long, Map<Long, ResultObjectDTO>> getLongResultObjectDTOMapByTask(int scoreAccuracy, List<Pair<String, List<DynamicObject>>> indList,
																				  List<DynamicObject> evalObjList, String responseMode) {
		Map<Long, Map<Long, ResultObjectDTO>> evalSubResultEntry = new HashMap<>(16);
		// 按评估对象
		if (HRStringUtils.equals(responseMode, "1")) {
			for (DynamicObject evalObj : evalObjList) {
				Map<Long, ResultObjectDTO> evalResult = new HashMap<>(16);
				for (Pair<String, List<DynamicObject>> indicatorPair : indList) {
					for (int index = 0; index < indicatorPair.getValue().size(); index++) {
						DynamicObject indicator = indicatorPair.getValue().get(index);
						ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
						resultObjectDTO.setIndicatorId(indicator.getLong("id"));
						resultObjectDTO.setIndicatorType(indicator.getString("indicatortype"));
						resultObjectDTO.setIndicatorClassify(indicator.getString("indicatorclassify"));
						if(indicator.getBigDecimal("defaultmum") != null) {
							BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy,
									RoundingMode.DOWN);
							resultObjectDTO.setNumerical(defaultMum);
						}
						evalResult.put(indicator.getLong("id"), resultObjectDTO);
					}
					// An evaluation object gets an entry only when indList holds at least one
					// pair; with an empty indList this mode returns an empty map.
					evalSubResultEntry.put(evalObj.getLong("id"), evalResult);
				}
			}
			 // 按指标
		} else {
				for (Pair<String, List<DynamicObject>> indicatorPair : indList) {
					for (int index = 0; index < indicatorPair.getValue().size(); index++) {
						Map<Long, ResultObjectDTO> evalResult = new HashMap<>(16);
						DynamicObject indicator = indicatorPair.getValue().get(index);
						for (DynamicObject evalObj : evalObjList) {
							ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
							resultObjectDTO.setIndicatorId(indicator.getLong("id"));
							resultObjectDTO.setIndicatorType(indicator.getString("indicatortype"));
							resultObjectDTO.setIndicatorClassify(indicator.getString("indicatorclassify"));
							if(indicator.getBigDecimal("defaultmum") != null) {
								BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy,
										RoundingMode.DOWN);
								resultObjectDTO.setNumerical(defaultMum);
							}
							evalResult.put(evalObj.getLong("id"), resultObjectDTO);
						}
						// In this mode an indicator gets an entry even when evalObjList is empty,
						// with an empty inner map.
						evalSubResultEntry.put(indicator.getLong("id"), evalResult);
					}
				}
		}
		return evalSubResultEntry;
	}

	// 取结果项合计行值
	public String getTotalValue(int scoreAccuracy, Map<Long, ResultObjectDTO> evalSubResultEntry) {
		// Starts from zero at the configured scale, so accuracy 2 yields "0.00" when no total
		// entry exists.
		String total = BigDecimal.ZERO.setScale(scoreAccuracy, RoundingMode.DOWN).toString();
		for(Map.Entry<Long, ResultObjectDTO> entry : evalSubResultEntry.entrySet()) {
			ResultObjectDTO value = entry.getValue();
			// Only a "C" type, classify "2" entry supplies the total; its numerical is truncated
			// to the accuracy, and a null numerical keeps the previous value.
			if("C".equals(value.getIndicatorType()) && "2".equals(value.getIndicatorClassify())){
				total = value.getNumerical() != null ? value.getNumerical().
						setScale(scoreAccuracy, RoundingMode.DOWN).toString() : total;
			}
		}
		return total;
	}

	/**
	 * 更新总分
	 */
	public Map<Long, ResultObjectDTO> updateTotalScore(DynamicObject content, Map<Long, List<ResultObjectDTO>> noScoreCacheListMap) {
		// Carry type "20" rounds up, "30" rounds down and any other value rounds half-up.
		String carryType = content.getString("carrytype");
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		if (HRStringUtils.equals("20", carryType)) {
			roundingMode = RoundingMode.CEILING;
		} else if (HRStringUtils.equals("30", carryType)) {
			roundingMode = RoundingMode.FLOOR;
		}
		int scoreAccuracy = content.getInt("scoreaccuracy");
		String calcMethod = content.getString("calcmethod");
		// calcmethod "1" weights each score by its indicator weight in percent, "3" averages over
		// scored indicators, and anything else sums plainly.
		boolean isWeightSum = HRStringUtils.equals(calcMethod, "1");
		Map<Long, ResultObjectDTO> objIdTotalResultMap = new HashMap<>(16);

		Set<Map.Entry<Long, List<ResultObjectDTO>>> noScoreCacheEntries = noScoreCacheListMap.entrySet();

		for (Map.Entry<Long, List<ResultObjectDTO>> noScoreCacheEntry : noScoreCacheEntries) {
			Long evalObjId = noScoreCacheEntry.getKey();
			List<ResultObjectDTO> evalResultList = noScoreCacheEntry.getValue();
			// Stays 0 unless a "C" result is processed and the indicator rows include a total row
			// of type "C" and classify "2".
			long totalIndicatorId = 0;
			BigDecimal totalScore = new BigDecimal("0").setScale(scoreAccuracy);
			int scoreAreaNum = 0; // 计分指标数量, 统计精准评估的指标时用

			for (ResultObjectDTO resultObjectDTO : evalResultList) {
				long indicatorId = resultObjectDTO.getIndicatorId();
				// 查询指标list中的指标类型
				DynamicObjectCollection indicatorSubs = content.getDynamicObjectCollection("indicatorsubentry");
				// Counts results whose indicator row has areacode "0"; this count is the divisor
				// for calcmethod "3".
				for (DynamicObject indicatorSub : indicatorSubs) {
					if (indicatorSub.getLong("id") == indicatorId && HRStringUtils.equals(indicatorSub.getString("areacode"), "0")) {
						scoreAreaNum++;
					}
				}
				String indicatorType = resultObjectDTO.getIndicatorType();
				BigDecimal weightBigDecimal = BigDecimal.ZERO;
				// 所选选项的分值
				BigDecimal optScore = new BigDecimal("0").setScale(scoreAccuracy);

				if (HRStringUtils.equals(indicatorType, "A")) {
					String singleChoice = resultObjectDTO.getSingleChoice();
					if (isWeightSum) {
						DynamicObjectCollection indicatorSubEntry = content.getDynamicObjectCollection("indicatorsubentry");
						for (DynamicObject indDynamicObject : indicatorSubEntry) {
							if (indDynamicObject.getLong("id") == indicatorId && HRStringUtils.equals(indDynamicObject.getString("areacode"), "0")) {
								weightBigDecimal = indDynamicObject.getBigDecimal("weight");
							}
						}
					}
					// 查询选项分值
					DynamicObjectCollection optSubEntry = content.getDynamicObjectCollection("optsubentry");
					// A single-choice indicator scores the optscore of the option row whose
					// indicator and optsindicaseq match the chosen value; with no match the score
					// stays zero.
					for (DynamicObject optDynamicObject : optSubEntry) {
						if (optDynamicObject.getLong("indicator") == indicatorId &&
								HRStringUtils.equals(optDynamicObject.getString("optsindicaseq"), singleChoice)) {
							optScore = optDynamicObject.getBigDecimal("optscore");
						}
					}
					// 计分项， 取分数
				} else if (HRStringUtils.equals(indicatorType, "C")) {
					DynamicObjectCollection indicatorSubEntry = content.getDynamicObjectCollection("indicatorsubentry");
					for (DynamicObject indDynamicObject : indicatorSubEntry) {
						if (indDynamicObject.getLong("id") == indicatorId && HRStringUtils.equals(indDynamicObject.getString("areacode"), "0")) {
							if (isWeightSum) {
								weightBigDecimal = indDynamicObject.getBigDecimal("weight");
							}
							// A scored indicator contributes the entered numerical, which may be
							// null and is then skipped by the nonNull check below.
							optScore = resultObjectDTO.getNumerical();
						} else if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify")) &&
								HRStringUtils.equals(indDynamicObject.getString("indicatortype"), "C")) {
							totalIndicatorId = indDynamicObject.getLong("id");
						}
					}
				}
				if (Objects.nonNull(optScore)) {
					if (isWeightSum) {
						// Weighted example: score 80.00 with weight 30 gives 2400.00 / 100 =
						// 24.00. The quotient keeps the product's scale, using the carry-type
						// rounding mode, and the final setScale brings it to the configured
						// accuracy.
						totalScore = optScore.multiply(weightBigDecimal).divide(new BigDecimal("100"), roundingMode).add(totalScore);
					} else {
						totalScore = optScore.add(totalScore).setScale(scoreAccuracy, roundingMode);
					}
				}
			}

			// 按计分项平均 总分/步骤里配置的结果项数量
			if (HRStringUtils.equals(calcMethod, "3") && scoreAreaNum > 0) {
				// Average example: scores 80 and 90 with two counted indicators at accuracy 1 give
				// 170.0 / 2 = 85.0.
				totalScore = totalScore.divide(new BigDecimal(scoreAreaNum), scoreAccuracy, roundingMode);
			} else {
				totalScore = totalScore.setScale(scoreAccuracy, roundingMode);
			}
			totalScore = totalScore.setScale(scoreAccuracy, roundingMode);

			ResultObjectDTO totalResultObjectDTO = new ResultObjectDTO();
			totalResultObjectDTO.setIndicatorClassify("2");
			totalResultObjectDTO.setIndicatorId(totalIndicatorId);
			totalResultObjectDTO.setIndicatorType("C");
			totalResultObjectDTO.setNumerical(totalScore);
			// Every evaluation object in the input gets exactly one total DTO, marked as a type
			// "C", classify "2" result.
			objIdTotalResultMap.put(evalObjId, totalResultObjectDTO);
		}
		return objIdTotalResultMap;
	}

	/**
	 * Resolves the login parameters from the view and passes them, with the task, content and
	 * object type, to getEvalSubStatusMap, returning its map unchanged.
	 */
	public Map<Long, String> getSubTaskStatusMap(IFormView view, Long evalTaskId, Long evalContentId,
			String evalObjType) {
		LoginParamDTO loginParam = getLoginParam(view);
		return getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
	}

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
                    EvalViewFormService evalViewFormService = new EvalViewFormService();
                    evalViewFormService.putTotalScoreCache(view, indicatorIds, evalContent);
                }
            }
        }
    }

    /**
     * 多人多维下为各评价对象补全未打分指标的结果数据
     */
    public Map<Long, List<ResultObjectDTO>> mulSaveResDtoMap(IFormView view, LoginParamDTO loginParam,
                                                             DynamicObject content, Map<Long, List<ResultObjectDTO>> resultMap) {
        // Indicator ids of the content that resultMap holds no result for; the method adds results
        // only when this list holds entries, and otherwise returns resultMap unchanged.
        List<Long> noCacheIndicatorIdList = getNoCacheIndicatorIdList(content, resultMap.values().stream()
                .flatMap(List::stream).map(ResultObjectDTO::getIndicatorId).collect(Collectors.toSet()));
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
                String objIdField = null;
                // The evaluated object type picks the subtask field holding the object id: "10"
                // uses the person entry, "20" the organization entry.
                if (HRStringUtils.equals(evalObjType, "10")) {
                    objIdField = "objinfoperentryid";
                } else if (HRStringUtils.equals(evalObjType, "20")) {
                    objIdField = "objinfoorgentryid";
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
                QFilter evalObjIdqFilter = new QFilter(objIdField, "in", allObjIdList);
                DynamicObject[] evalSubTaskDynS = new HRBaseServiceHelper("bes_evalsubtask")
                        .loadDynamicObjectArray(new QFilter[]{qFilter, evalObjIdqFilter});
                if (evalSubTaskDynS.length != 0) {
                    for (DynamicObject evalSubTaskDyn : evalSubTaskDynS) {
                        // Every field of the stored entry is copied into the result for each entry
                        // whose indicator is in the uncached list.
                        long evalObjId = evalSubTaskDyn.getLong(objIdField);
                        DynamicObjectCollection evalColl = evalSubTaskDyn.getDynamicObjectCollection("entryentity");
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
        // Ids of the content's indicators not among indicatorIdS. Only when this list is non-empty
        // does the method add default or saved results; otherwise it returns the cached map as the
        // service gave it.
        List<Long> noCacheIndicatorIdList = getNoCacheIndicatorIdList(content, indicatorIdS);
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
                String objIdField = null;
                //评价对象个人
                if (HRStringUtils.equals(evalObjType, "10")) {
                    objIdField = "objinfoperentryid";
                    //评价对象组织
                } else if (HRStringUtils.equals(evalObjType, "20")) {
                    objIdField = "objinfoorgentryid";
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
                final QFilter evalObjIdqFilter = new QFilter(objIdField, "in", allObjIdList);
                // Both filters are passed together, so only sub-tasks of objects cached for this
                // content are loaded.
                final DynamicObject[] evalSubTaskDynS = new HRBaseServiceHelper("bes_evalsubtask")
                    .loadDynamicObjectArray(new QFilter[]{qFilter, evalObjIdqFilter});
                if (evalSubTaskDynS.length != 0) {
                    for (DynamicObject evalSubTaskDyn : evalSubTaskDynS) {
                        long evalObjId = evalSubTaskDyn.getLong(objIdField);
                        final DynamicObjectCollection evalColl = evalSubTaskDyn.getDynamicObjectCollection("entryentity");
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
     * 评价内容中不在已缓存指标内的指标id
     */
    private List<Long> getNoCacheIndicatorIdList(DynamicObject content, Collection<Long> cachedIndicatorIds) {
        return EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content).stream().flatMap(ind -> ind.getValue().stream())
                .map(ind -> ind.getLong("id")).filter(id -> !cachedIndicatorIds.contains(id)).collect(Collectors.toList());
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
        return contentEntity.stream().filter(co -> HRStringUtils.equals(contentIdString, String.valueOf(co.getLong("contentId")))).findFirst().get()
            .getDynamicObjectCollection("objsubentryentity").stream().filter(obj -> HRStringUtils.equals(evalobjIdString, String.valueOf(obj.getLong("evalobjid")))).map(obj -> obj.getString("evalstatus")).findFirst().get();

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
        return view.getModel().getEntryEntity("indinfoentity").get(currentIndex).getLong("indicatorid");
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

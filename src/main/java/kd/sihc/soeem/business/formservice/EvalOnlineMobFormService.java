/*
 * Builds the evaluator login parameters from a mobile form's custom parameters, and lays out the
 * evaluation child pages inside that form. getLoginParam checks its sources in a fixed order and
 * hands the last three cases to the three builder methods. showOnePageInfo (multi-level
 * indicators) and setMulPageInfo (single-level indicators) take the status from the view cache
 * service and use it to set buttons and the edit or view state. They then create numbered flex
 * panels under the groupflex container with addFlexPanelAp and open child forms, built by the
 * parameter helpers, into them. Both store the opened page ids, in container order, in the page
 * cache under the tab key, so a tab's child pages can be looked up from that key.
 */
package kd.sihc.soeem.business.formservice;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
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
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Implementing EvalPreviewConstants brings its constants, such as GNETASKANONTYPE, into scope
 * without qualification.
 */
public class EvalOnlineMobFormService implements EvalPreviewConstants {
    private static final Log LOG = LogFactory.getLog(EvalOnlineMobFormService.class);
    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    /**
     * Shared by all instances; it supplies the cached content and object status values and the
     * submit-all decision used by the page layout methods.
     */
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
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
        Object id = formShowParameter.getCustomParam("evaltaskrealid");
        // 待办登录
        if(Objects.nonNull(id)){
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
                     String contentIdStr = (String) view.getPageCache().get("contentIds");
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
            FlexPanelAp SubFlexPanel = addFlexPanelAp(view, tabKey, num);
            // 获取 指标 页面
            MobileBillShowParameter showBillParameter =
                    getBillOneShowParameter("soeem_evalonline_m_group_mob", SubFlexPanel.getKey(), ShowType.InContainer, objectDyn.getLong("id"), indList.get(num - 1),optionMap,evalSubResultEntry,scoreAccuracy,evalIndGroupDisc);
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
                String contentIdStr = (String) view.getPageCache().get("contentIds");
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
        EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
        // 设置表单上显示 考核内容信息
        EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "con", status);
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
        FlexPanelAp SubFlexPanel = addFlexPanelAp(view, tabKey, 1);
        // 获取 指标 页面
        MobileBillShowParameter showBillParameter = getBillMulShowParameter("soeem_evalonline_m_mul_mob", SubFlexPanel.getKey(),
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
     * @param pageNum 注册单据时的pagekey标识
     * @param targetKey 容器标识
     * @param showType 目标页面展示类型
     * @param paramDyn 需要传递的目标页面的自定义参数（动态对象）
     * @return 页面展示参数
     */
    public MobileFormShowParameter getFormShowParameter(String pageNum, String targetKey, ShowType showType, String status,String score,String evalObjType,DynamicObject paramDyn,Map<Boolean, List<String>> discMap) {
        // 打开内容页面
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(pageNum);
        // 容器标识
        showParameter.getOpenStyle().setTargetKey("infoflex");
        // 表单加载方式
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("status",status);//考核对象交互_考核对象页面。用作判断考核对象的展示
        showParameter.setCustomParam("score",score);
        showParameter.setCustomParam("evaledobjtype",evalObjType);
        // 参数不为空的情况，才将参数带入子控件，防止空指针异常。
        if (paramDyn != null) {
            String paramDynStr = paramDyn.getString("evalobjinfo");
            showParameter.setCustomParam("evalobjinfo", paramDynStr);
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
    public MobileFormShowParameter getOneToManyFormShowParameter(String pageNum, String targetKey, ShowType showType, EvalContentIndicatorDTO indDyn,String groupName) {
        // 打开内容页面
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(pageNum);
        // 容器标识
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // 表单加载方式
        showParameter.getOpenStyle().setShowType(showType);
        // fastjson serializes the DTO's bean properties, so only fields exposed by getters reach
        // the target page.
        String indStr = JSON.toJSONString(indDyn);
        showParameter.setCustomParam("indicatorinfo",indStr);
        showParameter.setCustomParam("cache_groupname",groupName);
        return showParameter;
    }

}

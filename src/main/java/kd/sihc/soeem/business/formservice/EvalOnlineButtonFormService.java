/*
 * Drives the buttons of the PC online evaluation page. It validates before an evaluation is opened
 * or submitted, waives or submits one evaluated object, recalculates the total-indicator score,
 * and moves between evaluation contents. Submit and waiver build ResultObjectDTO lists nested as
 * content id → object id → results and pass them to the domain service. The returned
 * bes_evalsubtask records are saved and the task's aggregated result is refreshed. The view's page
 * cache is the shared state: per-content result JSON keyed by content id, the evaluator enum, the
 * serialized total-score map, the combo items and flags. Validation failures show a confirm dialog
 * whose callback id tells the form plugin which handler to run; the rollback methods render the
 * error page into the errorflex container.
 */
package kd.sihc.soeem.business.formservice;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isc.util.misc.Json;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskComValidatorService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 在线评价按钮业务类
 */
public class EvalOnlineButtonFormService implements EvalPreviewConstants {

    /** 评价预览领域服务 */
    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();
    /**
     * Supplies the per-indicator must-fill check used before a submit.
     */
    private final EvalOnlineValidServiceImpl evalOnlineValidService = new EvalOnlineValidServiceImpl();
    /** 评价子任务服务 */
    private static final HRBaseServiceHelper BES_EVALSUBTASK_HELPER =
        new HRBaseServiceHelper("bes_evalsubtask");
    /** 评价任务校验服务 */
    private final EvalTaskComValidatorService evalTaskComValidatorService = new EvalTaskComValidatorService();
    /**
     * An instance field despite its constant-style name. It supplies login parameters, sub-task
     * status maps, page data saving, content lists and the total-score update.
     */
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE =
        new EvalOnlineMobFormService();
    /** 评价预览缓存服务 */
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    /** 评价任务领域服务 */
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE =
        new EvalTaskDomainServiceImpl();
    /** 在线评价数据服务 */
    private final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE =
        new EvalOnlineViewDateModelService();
    /**
     * Logs the elapsed milliseconds of waiver and submit persistence and the sub-task ids saved on
     * submit.
     */
    private static final Log LOGGER = LogFactory.getLog(EvalOnlineButtonFormService.class);


    /**
     * PC端在线评价页面校验
     *
     * @param view       视图
     * @param loginParam 登录参数
     * @param objId      评价对象id
     * @param evalTask   评价任务
     * @param content    评价内容
     * @param formPlugin 表单插件
     * @return Boolean
     */
    public Boolean evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask,
        DynamicObject content, IFormPlugin formPlugin) {

        // Checks run in a fixed order: QR code use, then a removed evaluator, then the shared
        // validator. The first failing check shows its dialog and returns false, so later checks
        // never run.
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        // 评价对象类型
        String evalObjType = content.getString("evaledobjtype");
        // 获取当前评人的评价子任务
        Map<Long, String> evalSubStatusMap = EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(view, evalTask.getLong("id"),
            content.getLong("id"), evalObjType,
            loginParam);
        // 免登录设置参数
        String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE
            .getNoLoginSettingParam(evalTask.getLong("id"), content.getLong("id"));
        // The QR code checks apply only when the no-login setting for this task and content equals
        // "4"; with any other value isQRCodeUse is never consulted.
        if (HRStringUtils.equals(noLoginSettingParam, "4")) {
            // isQRCodeUse is called separately in each branch, so it can run twice. A result of
            // "1" uses the QRCODE_FINISH_USE callback code.
            if (HRStringUtils.equals(evalTaskComValidatorService.isQRCodeUse(loginParam, evalTask), "1")) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    EvalValidTypeEnum.QRCODE_FINISH_USE.getCode(), formPlugin);
                // The text comes from the hrmp-bes-business resource bundle under the login
                // helper's key, so it matches the message shown at login.
                String qRCodeUseContent = ResManager.loadKDString("该二维码已被其他设备使用。", "LoginEvalInfoServiceHelper_2",
                    "hrmp-bes-business");
                // Only OK is offered, so the callback fires with the code passed to the listener
                // and the plugin reacts to that code.
                view.showConfirm(qRCodeUseContent, MessageBoxOptions.OK, confirmCallBacks);
                // The primitive false is autoboxed to match the Boolean return type.
                return false;
            }
            // A result of "2" reuses the evaluator-deleted callback code and message, so the
            // plugin handles it exactly like a removed evaluator.
            if (HRStringUtils.equals(evalTaskComValidatorService.isQRCodeUse(loginParam, evalTask), "2")) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
                String evaluatorDelContent = ResManager.loadKDString("抱歉，您的评价任务已失效。",
                    "EvalOnlineValidServiceImpl_0", "hrmp-bes-business");
                view.showConfirm(evaluatorDelContent, MessageBoxOptions.OK, confirmCallBacks);
                return Boolean.FALSE;
            }
        }
        /*
         校验评人状态、任务状态：评人未被删除、有权限评人
         如果子任务为空,任务状态为评价中,说明该评人被删除了
         */
        if (HRStringUtils.equals(evalTaskStatus, "E") && (evalSubStatusMap.size() == 0)) {
            // The callback id is the EVALUATOR_DEL_ENUM code, the same one the QR "2" case uses.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
            String evaluatorDelContent = ResManager.loadKDString("抱歉，您的评价任务已失效。",
                "EvalOnlineValidServiceImpl_0", "hrmp-bes-business");
            view.showConfirm(evaluatorDelContent, MessageBoxOptions.OK, confirmCallBacks);
            return Boolean.FALSE;
        }

        // Returns a map from tip type to tip text; an empty map means every remaining check
        // passed. The final false is passed straight to the validator.
        Map<String, String> validTipStringMap = evalTaskComValidatorService
            .evalOnlineComValid(view, loginParam, objId, evalTask, content, false);
        if (validTipStringMap.size() != 0) {
            // Only the first entry is shown, and which one comes first depends on the iteration
            // order of the returned map. The key and value lists are taken separately but in the
            // same order, so they pair up.
            String tipType = new ArrayList<>(validTipStringMap.keySet()).get(0);
            String validTipString = new ArrayList<>(validTipStringMap.values()).get(0);
            // 校验提示
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(tipType, formPlugin);
            // The tip type doubles as the callback id, so the plugin's confirm handler can branch
            // on which check failed.
            view.showConfirm(validTipString, MessageBoxOptions.OK, confirmCallBacks);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 判断当前内容下当前评人是否有新增过被测评对象-检测到新增则需要评价
     *
     * @param view     视图
     * @param evalTask 评价任务
     * @return boolean
     */
    public boolean doObjAddValid(IFormView view, DynamicObject evalTask, IFormPlugin formPlugin) {
        // Collects, for the whole task, every object that can be compared, grouped under a string
        // key. Each object id maps to a pair of (display name, disambiguating suffix).
        EvalViewFormService evalViewFormService = new EvalViewFormService();
        Map<String, Map<Long, Pair<String, String>>> allEvalCompareObjByTask =
            evalViewFormService.getAllEvalCompareObjByTask(evalTask);
        // Compares the task-wide map with what the view's cache holds and keeps only the objects
        // to report. An empty result means nothing new was detected, and the method returns true.
        Map<String, Map<Long, Pair<String, String>>> objInfoByCompare =
            EVAL_VIEW_CACHE_SERVICE.getObjInfoByCompare(view, allEvalCompareObjByTask);
        // 检测到新增被测评对象时弹框
        if (!CollectionUtils.isEmpty(objInfoByCompare)) {
            // The title comes from the form-plugin bundle, while each body line uses a
            // hrmp-bes-business template.
            String msgTitle = ResManager.loadKDString("提交失败", "EvalOnlineButtonMobEditPlugin_5",
                "sihc-soeem-formplugin");
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("addnewobj", formPlugin);
            // One tip line per group key; the lines are joined with newlines for the dialog body.
            List<String> newObjTipLines = new ArrayList<>(10);
            for (Map.Entry<String, Map<Long, Pair<String, String>>> infoByCompare : objInfoByCompare
                .entrySet()) {
                String validTipString = "";
                List<String> newObjNameList = new ArrayList<>(10);
                List<String> sameEvalObjName = new ArrayList<>(10);
                Map<String, Integer> evalObjNameCountMap = new HashMap<>(16);
                // 统计每个评价对象名称的出现次数
                for (Map.Entry<Long, Pair<String, String>> objInfoEntry : infoByCompare.getValue()
                    .entrySet()) {
                    // First pass counts display names within one group. Names are counted per
                    // group, so identical names in different groups are not treated as duplicates.
                    String evalObjName = objInfoEntry.getValue().getKey();
                    // Example: objects named A, B, A give the counts {A:2, B:1}.
                    evalObjNameCountMap.put(evalObjName,
                        evalObjNameCountMap.getOrDefault(evalObjName, 0) + 1);
                }
                // 筛选出出现次数大于1的评价对象名称
                sameEvalObjName.addAll(evalObjNameCountMap.entrySet().stream().filter(entry -> entry.getValue() > 1)
                    .map(Map.Entry::getKey).collect(Collectors.toList()));
                // 遍历所有对象
                for (Map.Entry<Long, Pair<String, String>> objInfoEntry : infoByCompare.getValue()
                    .entrySet()) {
                    String newObjName = objInfoEntry.getValue().getKey();
                    // 如果该对象名称重复,添加后缀value值
                    if (sameEvalObjName.contains(newObjName)) {
                        // The suffix is appended with no separator. With A, B, A, both A entries
                        // become A plus their own pair value, while B stays plain.
                        newObjName = newObjName + objInfoEntry.getValue().getValue();
                    }
                    // Each name is wrapped in Chinese quotation marks before joining.
                    newObjNameList.add("“" + newObjName + "”");
                }
                // A group whose inner map is empty produces no line.
                if (newObjNameList.size() != 0) {
                    String newObjTip = String.join("、", newObjNameList);
                    // The group key is put in front of the template text before lookup, and the
                    // single %s receives the joined names. Example: group G with names “A”、“B”
                    // gives G：检测到新增被测评对象“A”、“B”，请对新增的被测评对象进行评价。
                    validTipString = String.format(
                        ResManager.loadKDString(
                            infoByCompare.getKey()
                                + "：检测到新增被测评对象%s，请对新增的被测评对象进行评价。",
                            "EvalTaskComValidatorService_6", "hrmp-bes-business"),
                        newObjTip);
                    // Lines keep the iteration order of objInfoByCompare.
                    newObjTipLines.add(validTipString);
                }
            }
            // The local variable reuses the inner name but now holds the full multi-line body.
            String newObjTip = String.join("\n", newObjTipLines);
            // The callback id "addnewobj" lets the plugin react when the user closes the dialog.
            view.showConfirm(msgTitle, newObjTip, MessageBoxOptions.OK, ConfirmTypes.Default,
                confirmCallBacks);
            // A false result tells the caller to stop the submission.
            return false;
        }
        return true;
    }

    /**
     * 提交评价结果&&提交评价结果并继续评价
     *
     * @param view       视图
     * @param loginParam 登录信息
     * @param objId      评价对象id
     * @param evalTask   评价任务
     * @param content    评价内容
     * @param formPlugin 表单插件
     * @param args       事件参数
     */
    public void evalOnlineComValidOp(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask,
        DynamicObject content, IFormPlugin formPlugin, BeforeDoOperationEventArgs args) {
        // A variant for the before-operation hook: instead of returning a result it cancels the
        // operation through args. It performs no QR code check, and its validator also covers the
        // finish conditions.
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        // 评价对象类型
        String evalObjType = content.getString("evaledobjtype");
        // 获取评价状态和评价人map
        Map<Long, String> evalSubStatusMap =
            EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(view, evalTask.getLong("id"), content.getLong("id"),
                evalObjType, loginParam);
        // An empty sub-task map while the task status is "E" is treated as a removed evaluator, as
        // in evalOnlineComValid.
        if (HRStringUtils.equals(evalTaskStatus, "E") && (evalSubStatusMap.size() == 0)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
            String evaluatorDelContent = ResManager.loadKDString("抱歉，您的评价任务已失效。",
                "EvalOnlineValidServiceImpl_0", "hrmp-bes-business");
            view.showConfirm(evaluatorDelContent, MessageBoxOptions.OK, confirmCallBacks);
            // 取消此次操作
            args.setCancel(Boolean.TRUE);
        } else {
            // The last argument is fixed to false here, unlike evalOnlineSubComValid, which
            // forwards its flag.
            Map<String, String> validTipStringMap =
                evalTaskComValidatorService.evalOnlineComValidAddFinish(view, loginParam, objId, evalTask, content, false);
            if (validTipStringMap.size() != 0) {
                // Only the first tip is shown; the key and value lists share the map's iteration
                // order.
                String tipType = new ArrayList<>(validTipStringMap.keySet()).get(0);
                String validTipString = new ArrayList<>(validTipStringMap.values()).get(0);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(tipType, formPlugin);
                // The dialog is only informative; the cancel below is what stops the operation.
                view.showConfirm(validTipString, MessageBoxOptions.OK, confirmCallBacks);
                // 取消此次操作
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * 提交评价结果校验（含评价人数上限校验）
     *
     * @param view       视图
     * @param loginParam 登录信息
     * @param objId      评价对象id
     * @param evalTask   评价任务
     * @param content    评价内容
     * @param formPlugin 表单插件
     * @param args       事件参数，可为空
     * @param flag       校验标识
     */
    public Boolean evalOnlineSubComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask,
        DynamicObject content, IFormPlugin formPlugin, BeforeDoOperationEventArgs args, boolean flag) {
        // 评价任务状态
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        // 评价对象类型
        String evalObjType = content.getString("evaledobjtype");
        // 获取评价状态和评价人map
        Map<Long, String> evalSubStatusMap =
            EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(view, evalTask.getLong("id"), content.getLong("id"),
                evalObjType, loginParam);
        // 免登录设置参数
        String noLoginSettingParam = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getNoLoginSettingParam(view);
        // 校验二维码使用情况
        if (HRStringUtils.equals(noLoginSettingParam, "4")) {
            // The no-login setting here comes from the view's data service rather than a task and
            // content lookup. The QR outcomes "1" and "2" follow the same mapping as in
            // evalOnlineComValid.
            if (HRStringUtils.equals(evalTaskComValidatorService.isQRCodeUse(loginParam, evalTask), "1")) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    EvalValidTypeEnum.QRCODE_FINISH_USE.getCode(), formPlugin);
                String qRCodeUseContent = ResManager.loadKDString("该二维码已被其他设备使用。", "LoginEvalInfoServiceHelper_2",
                    "hrmp-bes-business");
                view.showConfirm(qRCodeUseContent, MessageBoxOptions.OK, confirmCallBacks);
                // QR failures return false without cancelling args. Only the validator failure
                // further down calls setCancel.
                return false;
            }
            if (HRStringUtils.equals(evalTaskComValidatorService.isQRCodeUse(loginParam, evalTask), "2")) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
                String evaluatorDelContent = ResManager.loadKDString("抱歉，您的评价任务已失效。",
                    "EvalOnlineValidServiceImpl_0", "hrmp-bes-business");
                view.showConfirm(evaluatorDelContent, MessageBoxOptions.OK, confirmCallBacks);
                // Reuses the evaluator-deleted callback code, so the plugin treats it like a
                // removed evaluator.
                return false;
            }
        }
        // A removed evaluator ("E" status with no sub-tasks) also returns without touching args.
        if (HRStringUtils.equals(evalTaskStatus, "E") && (evalSubStatusMap.size() == 0)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), formPlugin);
            String evaluatorDelContent = ResManager.loadKDString("抱歉，您的评价任务已失效。",
                "EvalOnlineValidServiceImpl_0", "hrmp-bes-business");
            view.showConfirm(evaluatorDelContent, MessageBoxOptions.OK, confirmCallBacks);
            // The caller must act on this false itself, because args is not cancelled on this
            // path.
            return false;
        } else {
            // flag is forwarded unchanged. This validator adds the evaluator-count limit on top of
            // the finish checks.
            Map<String, String> validTipStringMap = evalTaskComValidatorService
                .evalOnlineComValidAddFinishAddOverEvaluatorLimit(view, loginParam, objId, evalTask, content, flag);
            if (validTipStringMap.size() != 0) {
                // As elsewhere, the first map entry decides both the callback id and the text
                // shown.
                String tipType = new ArrayList<>(validTipStringMap.keySet()).get(0);
                String validTipString = new ArrayList<>(validTipStringMap.values()).get(0);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(tipType, formPlugin);
                view.showConfirm(validTipString, MessageBoxOptions.OK, confirmCallBacks);
                // args may be null when the check is run outside an operation event, so cancelling
                // is skipped then.
                if (args != null) {
                    args.setCancel(Boolean.TRUE);
                }
                return false;
            }
        }
        // True only when every check above passed.
        return true;
    }

    /**
     * 评价结果弃权
     *
     * @param view         视图
     * @param evalTask     评价任务
     * @param content      评价内容
     * @param pageIdAll    视图页面集
     * @param objId        评价对象id
     * @param evalObjType  评价对象类型
     * @param loginParam 登陆评人信息
     */
    public void doWaiver(IFormView view, DynamicObject evalTask, DynamicObject content,
        List<String> pageIdAll, Long objId, String evalObjType, LoginParamDTO loginParam) {
        // The cached value is fetched and not used.
        view.getPageCache().get(String.valueOf(content.getLong("id")));
        // Reloads the content from the view's data service to read its result sub-entries.
        DynamicObject currentContent =
            EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(view, content.getLong("id"));
        DynamicObjectCollection resultSubEntries =
            currentContent.getDynamicObjectCollection("resultsubentryentity");
        // 装配数据传参
        List<ResultObjectDTO> resultObjectDTOS = new ArrayList<>(resultSubEntries.size());
        // Every result sub-entry of the content becomes a DTO with every answer field set to null.
        // Only the indicator id is kept, so the waived object's answers are sent as empty.
        for (DynamicObject resultSub : resultSubEntries) {
            ResultObjectDTO evalResultDTO = new ResultObjectDTO();
            evalResultDTO.setIndicatorId(resultSub.getLong("evalindicatorentryid"));
            evalResultDTO.setReason(null);
            evalResultDTO.setNumerical(null);
            evalResultDTO.setMultipleChoice(null);
            evalResultDTO.setSingleChoice(null);
            evalResultDTO.setEvaluate(null);
            resultObjectDTOS.add(evalResultDTO);
        }
        // Nested as content id → object id → results, the shape mulUpdateSubTaskResultEntry
        // expects. Capacity 1 because there is exactly one key.
        Map<Long, List<ResultObjectDTO>> evalObjectMap = new HashMap<>(1);
        evalObjectMap.put(objId, resultObjectDTOS);
        Map<Long, Map<Long, List<ResultObjectDTO>>> evalContentMap = new HashMap<>(1);
        evalContentMap.put(content.getLong("id"), evalObjectMap);
        // The evaluator enum must already be in the page cache; it decides below whether anything
        // is persisted.
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        DynamicObjectCollection subTaskDynamicObjectCollection = new DynamicObjectCollection();
        // 弃权将评价人或评价子任务更新为已放弃
        if (!GNETASKANONTYPE.contains(evaluatorEnum)) {
            // Sub-tasks are persisted only when the evaluator enum is not in GNETASKANONTYPE from
            // EvalPreviewConstants. Otherwise only the cache and the UI are updated.
            Map<Long, Map<Long, String>> conStatusMap = new HashMap<>(1);
            Map<Long, String> statusMap = new HashMap<>(1);
            // The waived object is written with status "D" for this content, whereas submit writes
            // "C".
            statusMap.put(objId, EvalOnlineStatusEnum.WAIVER.getCode());
            conStatusMap.put(content.getLong("id"), statusMap);
            // The start time measures update, save and refresh together for the log below.
            long start = System.currentTimeMillis();
            LOGGER.info("FMKstart 001");
            // 更新评价子任务的评价结果
            List<DynamicObject> updatedSubTasks = evalViewDomainService
                .mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, evalContentMap, conStatusMap,
                    evalTask, content, Boolean.FALSE);
            // The domain service returns the modified sub-task objects but does not save them;
            // they are saved through the helper next.
            subTaskDynamicObjectCollection.addAll(updatedSubTasks);
            // The save comes before refreshEvalResult, so the task-level refresh runs after the
            // new status is persisted.
            BES_EVALSUBTASK_HELPER.save(subTaskDynamicObjectCollection);
            EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(evalTask.getLong("id")));
            LOGGER.info("EvalOnlineButtonFormService.doWaiver end. time is: {} ms.",
                    System.currentTimeMillis() - start);
        }
        // Scores are tracked unless the content's indicatorevaltype is "10"; the same test is used
        // in getJiFenNumerical.
        boolean isScore = !HRStringUtils.equals(content.getString("indicatorevaltype"), "10");
        // scoreaccuracy is passed so the cache can store the score at the content's scale.
        int scoreAccuracy = content.getInt("scoreaccuracy");
        // 更新缓存中的评价对象状态和评分
        EVAL_VIEW_CACHE_SERVICE.updateCacheByObjStatusAndScoreForWaiver(view, content.getLong("id"),
            EvalOnlineStatusEnum.WAIVER.getCode(), objId, isScore, scoreAccuracy);
        // The success notice is shown after the cache update and before the page refresh.
        view.showSuccessNotification(ResManager.loadKDString("弃权成功。",
            "EvalOnlineButtonFormService_0", "sihc-soeem-formplugin"));
        // Recomputes the task status and score display, then reloads objId's results from the
        // updated state.
        EVAL_ONLINE_FORM_SERVICE.setEvalTaskStatusAndScore(view);
        EVAL_ONLINE_FORM_SERVICE.loadResultByOperate(view, objId);
        // Sets a page-cache flag that other handlers can read after a waiver.
        view.getPageCache().put("cache_dowaiver", "1");
        // Marks the model unchanged, so the programmatic updates above do not count as unsaved
        // edits.
        view.getModel().setDataChanged(false);
    }

    /**
     * 当前评价对象对应的评价指标是否必填项校验
     *
     * @param view       视图
     * @param objId      评价对象id
     * @param evalTask   评价任务
     * @param content    评价内容
     * @param args       事件参数
     * @param source     保存来源
     * @return boolean
     */
    public boolean doSubmitMustFillValid(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content,
        BeforeDoOperationEventArgs args, String source) {
        // 获取评人信息
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(view);
        // When source is "1" only this object and content are saved; otherwise the broader
        // saveData overload runs. Saving first means the reload below sees the current page input.
        if ("1".equals(source)) {
            EVAL_ONLINE_FORM_SERVICE.saveData(view, loginParam, objId, content.getLong("id"));
        } else {
            EVAL_ONLINE_FORM_SERVICE.saveData(view, loginParam);
        }
        Map<Long, List<ResultObjectDTO>> evalObjectMap = new HashMap<>(1);
        // Reads the content again after the save to get the stored result sub-entries.
        DynamicObject currentContent =
            EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(view, content.getLong("id"));
        DynamicObjectCollection resultSubEntries =
            currentContent.getDynamicObjectCollection("resultsubentryentity");
        // Keeps sub-entries whose unicode text begins with the decimal text of objId.
        List<DynamicObject> resultSubEntryList = resultSubEntries.stream().filter(
            resultSubObj -> resultSubObj.getString("unicode").startsWith(String.valueOf(objId))).collect(Collectors.toList());
        // Capacity is based on the whole collection, which is an upper bound for the filtered
        // list.
        List<ResultObjectDTO> result = new ArrayList<>(resultSubEntries.size());
        for (DynamicObject resultSub : resultSubEntryList) {
            ResultObjectDTO evalResultDTO = new ResultObjectDTO();
            // Fills the DTO from the sub-entry for this content id.
            EVAL_ONLINE_VIEW_GET_DTO_SERVICE.setResultObjDTO(content.getLong("id"), resultSub, evalResultDTO, view);
            result.add(evalResultDTO);
        }
        evalObjectMap.put(objId, result);
        // Returns the display strings of the indicators that fail the must-fill rule for this
        // object; an empty list means all are filled.
        List<String> mustFillValidStrings = evalOnlineValidService.onePerIndicatorMustFillValid(objId, evalObjectMap,
            content);
        if (mustFillValidStrings.size() != 0) {
            // Joins with "、" and ends with "。"; for example ["X","Y"] gives "X、Y。".
            String indicatorString = mustFillValidStrings.stream().collect(Collectors.joining("、", "", "。"));
            // Locale.ROOT keeps the formatting independent of the server locale; the template's %s
            // receives the joined list.
            view.showTipNotification(
                String.format(Locale.ROOT, ResManager.loadKDString("请按要求评价指标%s", "EvalOnlineButtonMobEditPlugin_2",
                    "sihc-soeem-formplugin"), indicatorString));
            // args is null when the method is called outside an operation hook, so cancelling is
            // skipped.
            if (args != null) {
                // 取消此次操作
                args.setCancel(Boolean.TRUE);
            }
            return false;
        }
        return true;
    }

    /**
     * 展示值获取
     *
     * @param evalResultDTO
     * @param content
     * @return BigDecimal
     */
    public BigDecimal getJiFenNumerical(ResultObjectDTO evalResultDTO, DynamicObject content) {
        // Starts at zero. Zero is returned only in the option branch when no option matches.
        BigDecimal numerical = BigDecimal.valueOf(0);
        long indicatorId = evalResultDTO.getIndicatorId();
        String indicatorType = evalResultDTO.getIndicatorType();
        String indicatorEvalType = content.getString("indicatorevaltype");
        // Scoring applies unless indicatorevaltype is "10".
        boolean isScore = !HRStringUtils.equals("10", indicatorEvalType);
        // Only type "A" indicators under scored content look up an option score. Every other case
        // passes the DTO's numerical through, which may be null.
        if (HRStringUtils.equals("A", indicatorType) && isScore) {
            // 选项指标分录
            DynamicObjectCollection optSubEntry = content.getDynamicObjectCollection("optsubentry");
            for (DynamicObject optDynamicObject : optSubEntry) {
                // Matches both the indicator id and the option sequence against singleChoice. The
                // loop does not break, so the last matching option wins. Example: singleChoice "2"
                // and an option with optsindicaseq "2" and optscore 8 give 8.
                if (optDynamicObject.getLong("indicator") == indicatorId
                    && HRStringUtils.equals(optDynamicObject.getString("optsindicaseq"), evalResultDTO.getSingleChoice())) {
                    numerical = optDynamicObject.getBigDecimal("optscore");
                }
            }
        } else {
            // For non-option indicators or unscored content, the entered value is used as is.
            numerical = evalResultDTO.getNumerical();
        }
        return numerical;
    }

    /**
     * 提交评价结果
     *
     * @param view         视图
     * @param objId        评价对象id
     * @param evalObjType  评价对象类型
     * @param loginParam 登陆评人信息
     * @param evalTask     评价任务
     * @param content      评价内容
     */
    public void doSubmitOperation(IFormView view, Long objId, String evalObjType, LoginParamDTO loginParam,
        DynamicObject evalTask, DynamicObject content) {
        view.getPageCache().get(String.valueOf(content.getLong("id")));
        // Creates its own EvalOnlineMobFormService for the total-score update instead of using the
        // field.
        EvalOnlineMobFormService mbService = new EvalOnlineMobFormService();
        // 获取评价对象评价的不同指标类型的答案
        DynamicObject currentContent =
            EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(view, content.getLong("id"));
        // The content is reloaded so the sub-entries reflect what has been saved.
        DynamicObjectCollection resultSubEntries =
            currentContent.getDynamicObjectCollection("resultsubentryentity");
        // 过滤出被测评对象的评价结果
        List<DynamicObject> resultSubEntryList = resultSubEntries.stream().filter(
            resultSubObj -> resultSubObj.getString("unicode").startsWith(String.valueOf(objId))).collect(Collectors.toList());
        // 装配数据传参
        List<ResultObjectDTO> resultObjectDTOS = new ArrayList<>(resultSubEntryList.size());
        // Each DTO is filled from its sub-entry, then its numerical is replaced with the
        // option-derived score where getJiFenNumerical applies.
        for (DynamicObject resultSub : resultSubEntryList) {
            ResultObjectDTO evalResultDTO = new ResultObjectDTO();
            EVAL_ONLINE_VIEW_GET_DTO_SERVICE.setResultObjDTO(content.getLong("id"), resultSub, evalResultDTO, view);
            evalResultDTO.setNumerical(getJiFenNumerical(evalResultDTO, content));
            resultObjectDTOS.add(evalResultDTO);
        }
        // 组装评价结果
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        resultMap.put(objId, resultObjectDTOS);
        // 判断评价内容是否满足填充总指标自动计算总分的条件
        Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap =
            mbService.updateTotalScore(content, resultMap);
        // updateTotalScore returns object id → total-indicator DTO when the content qualifies for
        // an automatic total, and an empty map otherwise.
        if (!objIdTotalResultObjectDTOMap.isEmpty()) {
            // Serialized for updateObjEntryTotal, which reads this key at the end of this method.
            view.getPageCache().put("EVAL_ONLINE_OBJ_ID_TOTAL",
                SerializationUtils.toJsonString(objIdTotalResultObjectDTOMap));
            // When the map is not empty it must contain objId, because it is dereferenced
            // directly.
            Long totalIndicatorId = objIdTotalResultObjectDTOMap.get(objId).getIndicatorId();
            BigDecimal totalScore = objIdTotalResultObjectDTOMap.get(objId).getNumerical();
            for (ResultObjectDTO resultObjectDTO : resultObjectDTOS) {
                Long indicatorId = resultObjectDTO.getIndicatorId();
                // Overwrites the total indicator's value in the list being submitted, so the
                // persisted total matches the computed one.
                if (indicatorId.equals(totalIndicatorId)) {
                    resultObjectDTO.setNumerical(totalScore);
                }
            }
        }
        // The same list, now holding option scores and the total, is nested as content id → object
        // id → results.
        Map<Long, List<ResultObjectDTO>> evalObjectMap = new HashMap<>(1);
        evalObjectMap.put(objId, resultObjectDTOS);
        Map<Long, Map<Long, List<ResultObjectDTO>>> evalContentMap = new HashMap<>(1);
        evalContentMap.put(content.getLong("id"), evalObjectMap);
        Map<Long, Map<Long, String>> contentStatusMap = new HashMap<>(1);
        Map<Long, String> statusMap = new HashMap<>(1);
        // The submitted object is written with status "C".
        statusMap.put(objId, EvalOnlineStatusEnum.EVALED.getCode());
        contentStatusMap.put(content.getLong("id"), statusMap);
        // The evaluator enum from the page cache decides below which save path runs.
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        long start = System.currentTimeMillis();
        // Timing covers the domain update, the save or delegate, and the refresh.
        LOGGER.info("FMKstart 002");
        // 更新评价子任务的评价结果
        List<DynamicObject> updatedSubTasks =
            evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, evalContentMap,
                contentStatusMap, evalTask, content, Boolean.FALSE);
        DynamicObjectCollection subTaskCollection = new DynamicObjectCollection();
        subTaskCollection.addAll(updatedSubTasks);
        Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap = new HashMap<>(1);
        contentIdEvalSubTaskMap.put(content.getLong("id"), updatedSubTasks);
        // For evaluator enum "1" or "4", the updated sub-tasks are not saved through the helper;
        // noSpecificEvaluatorSubmit submits them by content.
        if (HRStringUtils.equals("1", evaluatorEnum)
            || HRStringUtils.equals("4", evaluatorEnum)) {
            EVAL_TASK_DOMAIN_SERVICE.noSpecificEvaluatorSubmit(contentIdEvalSubTaskMap, evaluatorEnum);
        } else {
            // Logs the ids of the sub-task records before saving them.
            LOGGER.info("EvalOnlineButtonFormService.doSubmitOperation saveEvalSubTask:{}",
                subTaskCollection.stream().map(dy -> dy.get("id")).collect(Collectors.toList()));
            BES_EVALSUBTASK_HELPER.save(subTaskCollection);
        }
        // 刷新
        EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(evalTask.getLong("id")));
        LOGGER.info("EvalOnlineButtonFormService.doSubmitOperation end. time is: {} ms.",
            System.currentTimeMillis() - start);
        // Updates the form's own content entry so the page shows the object as done without a
        // reload.
        DynamicObjectCollection evalContentDy =
            view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        for (DynamicObject evalContent : evalContentDy) {
            Long evalContentId = evalContent.getLong("contentid");
            Long contentId = content.getLong("id");
            // Finds the content row by contentid, then the object row by evalobjid; each loop
            // breaks on its first match.
            if (evalContentId.equals(contentId)) {
                DynamicObjectCollection objSubEntries =
                    evalContent.getDynamicObjectCollection("objsubentryentity");
                for (DynamicObject objSubEntry : objSubEntries) {
                    Long objSubEntryObjId = objSubEntry.getLong("evalobjid");
                    if (objSubEntryObjId.equals(objId)) {
                        // Uses the same "C" value as the persisted status.
                        objSubEntry.set("evalstatus", EvalOnlineStatusEnum.EVALED.getCode());
                        break;
                    }
                }
                break;
            }
        }
        // Takes the object rows of the reloaded content, not of the form entry edited above.
        DynamicObjectCollection objSubEntryEntity = currentContent.getDynamicObjectCollection("objsubentryentity");
        updateObjEntryTotal(view, objSubEntryEntity, objId);
    }

    /**
     * 刷新总分
     *
     * @param view
     * @param objSubEntryEntity
     * @param objId
     */
    private void updateObjEntryTotal(IFormView view, DynamicObjectCollection objSubEntryEntity, Long objId) {
        // Reads the total map cached by doSubmitOperation. Nothing happens when the key is absent
        // or empty.
        String onlineObjIdTotalStr = view.getPageCache().get("EVAL_ONLINE_OBJ_ID_TOTAL");
        if (StringUtils.isNotEmpty(onlineObjIdTotalStr)) {
            // Deserialized with Jackson type information so the keys come back as Long.
            Map<Long, ResultObjectDTO> totalMap =
                BesSerializationUtils.deserialize(onlineObjIdTotalStr, new TypeReference<Map<Long, ResultObjectDTO>>() {
                });
            // 通过stream流来更新评价对象分录中的评分
            objSubEntryEntity.stream().filter(obj -> totalMap.containsKey(obj.getLong("evalobjid")))
                .forEach(obj -> {
                    // Every row whose evalobjid is in the map gets its score set, not only objId's
                    // row.
                    ResultObjectDTO resultObjectDTO = totalMap.get(obj.getLong("evalobjid"));
                    obj.set("score", resultObjectDTO.getNumerical());
                });
            // Refreshes the grid so the new scores are shown.
            view.updateView("objsubentryentity");
            // Recomputes the task status and score, then reloads objId's results, using fresh
            // service instances.
            new EvalOnlineMobFormService().setEvalTaskStatusAndScore(view);
            new EvalOnlineMobFormService().loadResultByOperate(view, objId);
        }

    }

    /**
     * 评价任务状态校验回退
     *
     * @param view 视图
     */
    public void evalTaskRollback(IFormView view) {
        // 评价任务状态校验
        LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, (formView, errorMsg) -> {
            // The helper calls back with a message. A non-empty message loads the error page
            // inside errorflex and hides the content; an empty one restores the content area. The
            // captured view is used rather than the callback's formView.
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_loginerrorpage_pc");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("errorflex");
                showParameter.setCustomParam("errorMsg", errorMsg);
                view.showForm(showParameter);
                view.setVisible(Boolean.TRUE, "errorflex");
                view.setVisible(Boolean.FALSE, "contentflex");
            } else {
                view.setVisible(Boolean.FALSE, "errorflex");
                view.setVisible(Boolean.TRUE, "contentflex");
            }
        });
    }

    /**
     * 评人错误校验回退
     *
     * @param view    视图
     */
    public void evaluatorDelRollBack(IFormView view) {
        // Opens the same PC error page in the errorflex container with a fixed "task not found"
        // text, then swaps the visible containers.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_loginerrorpage_pc");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("errorflex");
        showParameter.setCustomParam("errorMsg",
            ResManager.loadKDString("抱歉，没有找到您的评价任务。",
                "EvalOnlineButtonMobEditPlugin_6", "sihc-soeem-formplugin"));
        view.showForm(showParameter);
        view.setVisible(Boolean.TRUE, "errorflex");
        view.setVisible(Boolean.FALSE, "contentflex");
    }

    /**
     * 评人错误校验回退-寻找下个可评价的内容
     *
     * @param view    视图
     */
    public void evaluatorDelNextContent(IFormView view) {
        // Login data comes from the page, and the task is reloaded with all its contents.
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(view);
        Long evalTaskId = loginParam.getEvalTaskId();
        DynamicObject evalTask = evalViewDomainService.getEvalTaskWithAllContent(evalTaskId);
        // The contents still available to this evaluator; only these can be switched to.
        List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE
            .getEvalContentByTask(view, evalTask, loginParam);
        // 被删除的评人的原内容id
        String oldContentId = view.getPageCache().get("oldContentId");
        // 当前评人下获取下一个可评价的评价内容
        if (!HRStringUtils.isEmpty(oldContentId)) {
            // 当前人下进行中的内容Id
            List<String> contentIdList = contentByTask.stream()
                .map(content -> content.getString("id")).collect(Collectors.toList());
            // The combo items cached as JSON give the display order of contents. Positions are
            // searched in this order, not in the order of contentByTask.
            String conItems = view.getPageCache().get("conItems");
            List<ComboItem> contentItems = JSON.parseArray(conItems, ComboItem.class);
            // Locates the removed content and then searches forward first, then backward. Example:
            // items c1,c2,c3,c4, old c2, available {c1,c4}: forward finds c4. If only c1 is
            // available, the backward search finds it.
            for (int index = 0; index < contentItems.size(); index++) {
                // 找到内容id
                if (contentItems.get(index).getValue().equals(oldContentId)) {
                    // 该内容是否是最后一个-不是则从它后面的内容开始找
                    if (index != contentItems.size() - 1) {
                        int nextIndex = index + 1;
                        for (int num = nextIndex; num < contentItems.size(); num++) {
                            String contentValue = contentItems.get(num).getValue();
                            if (contentIdList.contains(contentValue)) {
                                // Switches the combo and returns at once; the cache refresh at the
                                // end of the method is skipped on this path.
                                new EvalViewFormService()
                                    .setConCombo(view, contentByTask, Long.parseLong(contentValue), false);
                                return;
                            }
                        }
                    }
                    // 该内容不是第一个-找它前面有没有内容可评价
                    if (index != 0) {
                        int prevIndex = index - 1;
                        for (int num = prevIndex; num >= 0; num--) {
                            String contentValue = contentItems.get(num).getValue();
                            if (contentIdList.contains(contentValue)) {
                                new EvalViewFormService()
                                    .setConCombo(view, contentByTask, Long.parseLong(contentValue), false);
                                return;
                            }
                        }
                    }
                    // 前后均无可评价内容，跳出查找
                    break;
                }
            }
        }
        // 默认评价第一个内容
        Long evalContentId = contentByTask.get(0).getLong("id");
        // 设置评价内容combo设置pc端评价内容
        new EvalViewFormService().setConCombo(view, contentByTask, evalContentId, false);
        // Stores the available content ids as JSON under "contentIds" before the cache is rebuilt
        // for these contents.
        List<Long> contentIds = contentByTask.stream()
            .map(content -> content.getLong("id")).collect(Collectors.toList());
        view.getPageCache().put("contentIds", SerializationUtils.toJsonString(contentIds));
        // 初始化缓存PC端
        EVAL_VIEW_CACHE_SERVICE.updateCacheByContentTask(view, contentByTask);
    }

    /**
     * 处理二维码被使用的情况
     *
     * @param view
     */
    public void handleQRCodeUse(IFormView view) {
        // Shows the QR code conflict message on the PC error page inside errorflex and hides the
        // content area.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_loginerrorpage_pc");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("errorflex");
        showParameter.setCustomParam("errorMsg",
            ResManager.loadKDString("该二维码已被其他设备使用。", "LoginEvalInfoServiceHelper_2",
                "hrmp-bes-business"));
        view.showForm(showParameter);
        view.setVisible(Boolean.TRUE, "errorflex");
        view.setVisible(Boolean.FALSE, "contentflex");
    }

    /**
     * 获取评价页面list
     *
     * @param subTaskStatusMap 当前评价人下对象评价状态
     * @param objIdList        当前内容被评价对象list
     * @return List
     */
    public List<Integer> getEvalPageList(Map<Long, String> subTaskStatusMap, List<Long> objIdList) {
        // Collects the positions in objIdList whose objects still need evaluation. A null or empty
        // status map yields an empty list.
        List<Integer> pendingIndexList = new ArrayList<>(10);
        if (Objects.nonNull(subTaskStatusMap) && subTaskStatusMap.size() != 0) {
            // Example: objIdList [10,20] and map {10:"C", 20:"B"}. Index 0 matches a "C" entry and
            // is skipped; the other entry's containsKey(10) is true, so it is not added either.
            // Index 1 matches "B" and is added, giving [1].
            for (int index = 0; index < objIdList.size(); index++) {
                for (Map.Entry<Long, String> longStringEntry : subTaskStatusMap.entrySet()) {
                    if (objIdList.get(index).equals(
                        longStringEntry.getKey())) {
                        // Objects whose status is "C" or "D" are left out; any other status counts
                        // as pending.
                        if (!HRStringUtils.equals(longStringEntry.getValue(), EvalOnlineStatusEnum.EVALED.getCode())
                            && !HRStringUtils.equals(longStringEntry.getValue(), EvalOnlineStatusEnum.WAIVER.getCode())) {
                            pendingIndexList.add(index);
                        }
                    } else {
                        // Objects missing from the status map are also treated as pending, once.
                        if (!subTaskStatusMap.containsKey(objIdList.get(index))) {
                            // 对象不在子任务状态中
                            pendingIndexList.add(index);
                            break;
                        }
                    }
                }
            }
        }
        return pendingIndexList;
    }

    /**
     * 操作执行后弹出确认框
     *
     * @param view            视图
     * @param operateKey      操作key
     * @param operationResult 操作结果
     * @param formPlugin      表单插件
     */
    public void afterDoOp(IFormView view, String operateKey, OperationResult operationResult,
        IFormPlugin formPlugin) {
        // After a successful dosubmitall, asks for a final OK/Cancel confirmation; the callback id
        // "dosubmitall" lets the plugin finish the submit.
        if ("dosubmitall".equals(operateKey) && operationResult.isSuccess()) {
            String submitTipInfo = ResManager.loadKDString("提交后将不再允许修改，确定提交？", "EvalOnlineButtonMobEditPlugin_0",
                "sihc-soeem-formplugin");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitall", formPlugin);
            view.showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBacks);
        } else if (("dowaiver".equals(operateKey) || HRStringUtils.equals(operateKey, "muldosubmit"))
            && operationResult
            .isSuccess()) {
            // Both "dowaiver" and "muldosubmit" show the waiver warning and share the "dowaiver"
            // callback id.
            String submitTipInfo =
                ResManager.loadKDString("弃权后将清空已有评价信息并不允许再修改，确定继续？",
                    "EvalOnlineButtonMobEditPlugin_1", "sihc-soeem-formplugin");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dowaiver", formPlugin);
            view.showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBacks);
        }
    }

    /**
     * 获得未评完的内容数量
     *
     * @param view
     * @return
     */
    public int getNoFinishContentCount(IFormView view) {
        // Counts a content as unfinished when its cached status is missing, empty or TOEVAL; any
        // other status counts as finished.
        List<DynamicObject> contentDos = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(view);
        List<Long> contentIds = contentDos.stream().map(content -> content.getLong("id")).collect(Collectors.toList());
        int noFinishContentCount = 0;
        Map<Long, String> evalOnlineDTOListStatus = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineDTOListStatus(view);
        for (Long contentId : contentIds) {
            String status = evalOnlineDTOListStatus.get(contentId);
            if (HRStringUtils.isEmpty(status) || EvalOnlineStatusEnum.TOEVAL.getCode().equals(status)) {
                ++noFinishContentCount;
            }
        }
        return noFinishContentCount;
    }

    /**
     * 切换到下一个评价内容
     *
     * @param view          视图
     * @param evalContentId 当前评价内容id
     */
    public void doNextContentOp(IFormView view, Long evalContentId) {
        // Moves to the next content in the form entry, wrapping around after the last one.
        turnNextContent(view, evalContentId);
    }

    /**
     * 切换评价内容操作
     *
     * @param view            视图
     * @param evalTask        评价任务
     * @param oldContent      原内容
     * @param pageIdAll       视图页面集
     */
    public void contentChange(IFormView view, DynamicObject evalTask, DynamicObject oldContent, List<String> pageIdAll) {
        // Saves the current page before a switch only when there was a previous content; the first
        // selection saves nothing.
        if (Objects.nonNull(oldContent)) {
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(view);
            EVAL_ONLINE_FORM_SERVICE.saveData(view, loginParam);
        }
    }

    /**
     * 获取原内容数据
     *
     * @param view            视图
     * @param loginParam   登陆信息
     * @param oldContentValue 原内容id
     * @param evalTask        评价任务
     * @param oldContent      原内容
     */
    public void getOldInfo(IFormView view, LoginParamDTO loginParam, String oldContentValue, DynamicObject evalTask,
        DynamicObject oldContent) {
        // 改成新的内容
        Long evalContentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        // 获取当前内容评价任务
        Long evalTaskId = loginParam.getEvalTaskId();
        // 获取评价任务单据体中的内容信息
        evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        // Reads the new content id from concombo. Long.parseLong throws if that text is empty or
        // not numeric.
        DynamicObject evalTaskWithAllContent =
            evalViewDomainService.getEvalTaskWithAllContent(evalTaskId);
        List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE
            .getEvalContentByTask(view, evalTaskWithAllContent, loginParam);
        // 获取原内容数据
        oldContent = null;
        // Matches contents by their id string against oldContentValue and stops at the first hit.
        for (int index = 0; index < contentByTask.size(); index++) {
            DynamicObject contentDY = contentByTask.get(index);
            String contentId = contentDY.getString("id");
            if (contentId.equals(oldContentValue)) {
                oldContent = contentDY;
                break;
            }
        }
    }

    /**
     * 切换评价内容
     *
     * @param view          视图
     * @param evalContentId 原内容id
     */
    private void turnNextContent(IFormView view, Long evalContentId) {
        // The entry is read with the "contentId" property name to build the id list.
        DynamicObjectCollection contentByTask =
            view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        List<Long> contentIds = contentByTask.stream()
            .map(content -> content.getLong("contentId")).collect(Collectors.toList());
        // Stays 0 when the current id is not in the list, so the combo is then set to 0.
        Long nextContentId = 0L;
        // Moves to the following id, or wraps to the first after the last. Example: [5,7,9] with
        // current 9 gives 5.
        for (int index = 0; index < contentIds.size(); index++) {
            Long nextConId = contentIds.get(index);
            if (evalContentId.equals(nextConId)) {
                if (index != contentIds.size() - 1) {
                    nextContentId = contentIds.get(index + 1);
                } else {
                    nextContentId = contentIds.get(0);
                }
            }
        }
        // 设置评价内容combo为下一个内容
        view.getModel().setValue("concombo", nextContentId);
    }

    /**
     * 计算总指标的总分
     *
     * @param evalContent 评价内容
     * @param resultMap   评价结果map
     * @param evnLonObjId 评价对象id
     * @return 总分结果map，必填指标未填时返回null
     */
    public Map<Long, ResultObjectDTO> calCulTotalScore(DynamicObject evalContent,
        Map<Long, List<ResultObjectDTO>> resultMap, Long evnLonObjId) {

        // The indicators that must be filled before a total can be calculated.
        List<Long> mustFillIndIds = new EvalOnlineValidServiceImpl().calScoreMustFillIndIds(evalContent);
        boolean mustFillMissing = Boolean.FALSE;
        // Flattens the results of every object in resultMap, so a missing value for any object
        // triggers the clear branch.
        List<ResultObjectDTO> evalResultList = resultMap.values()
            .stream().flatMap(Collection::stream).collect(Collectors.toList());
        for (ResultObjectDTO resultObjectDTO : evalResultList) {
            long indicatorId = resultObjectDTO.getIndicatorId();
            String indicatorType = resultObjectDTO.getIndicatorType();
            // A type "A" indicator counts as missing when singleChoice is empty, a type "C" one
            // when numerical is null. The first missing must-fill indicator stops the scan.
            if (HRStringUtils.equals(indicatorType, "A")) {
                String singleChoice = resultObjectDTO.getSingleChoice();
                if (StringUtils.isEmpty(singleChoice) && mustFillIndIds.contains(indicatorId)) {
                    LOGGER.info(
                            "EvalOnlineButtonFormService.calCulTotalScore.objId is {},mustFillIndIdA is {} ",
                            evnLonObjId, indicatorId);
                    mustFillMissing = Boolean.TRUE;
                    break;
                }
            } else if (HRStringUtils.equals(indicatorType, "C")) {
                // 数值指标
                BigDecimal numerical = resultObjectDTO.getNumerical();
                if (Objects.isNull(numerical) && mustFillIndIds.contains(indicatorId)) {
                    LOGGER.info(
                            "EvalOnlineButtonFormService.calCulTotalScore.objId is {},mustFillIndIdC is {} ",
                            evnLonObjId, indicatorId);
                    mustFillMissing = Boolean.TRUE;
                    break;
                }
            }
        }
        // 如果任意一个必填项没填，则总指标分数清空
        if (mustFillMissing) {
            // 当前评价对象下的评价指标集合
            List<ResultObjectDTO> resultObjectDTOList = resultMap.get(evnLonObjId);
            // Ids of the indicators this object actually has results for.
            List<Long> indIdList = resultObjectDTOList.stream().map(ResultObjectDTO::getIndicatorId).collect(Collectors.toList());
            // The total indicator is the first indicator sub-entry with indicatorclassify "2" and
            // indicatortype "C"; the id stays 0 if there is none.
            DynamicObjectCollection indicatorSubEntry = evalContent.getDynamicObjectCollection("indicatorsubentry");
            long totalIndicatorId = 0L;
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                // Both fields must match; an indicator of classify "2" with any other type is not
                // taken as the total.
                if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify")) && HRStringUtils.equals(indDynamicObject.getString("indicatortype"), "C")) {
                    totalIndicatorId = indDynamicObject.getLong("id");
                    break;
                }
            }
            // The total is cleared and null returned only when this object has a result for the
            // total indicator. Otherwise the normal calculation below still runs.
            if (indIdList.contains(totalIndicatorId)) {
                long finalTotalIndicatorId = totalIndicatorId;
                // get() cannot fail here, because indIdList was checked to contain this id.
                ResultObjectDTO totalResultObjectDTO = resultObjectDTOList.stream().filter(resultObjectDTO -> resultObjectDTO.getIndicatorId() == finalTotalIndicatorId).findFirst().get();
                // The total DTO is removed from the list in resultMap, then its value is zeroed at
                // the content's scale. Example: scoreaccuracy 2 gives 0.00.
                resultObjectDTOList.remove(totalResultObjectDTO);
                int scoreAccuracy = evalContent.getInt("scoreaccuracy");
                totalResultObjectDTO.setNumerical(new BigDecimal("0").setScale(scoreAccuracy));
                LOGGER.info("EvalOnlineButtonFormService.calCulTotalScore.objId is {},clearTotal", evnLonObjId);
                // null tells deFocusCalcTotalScore to take its clearing branch.
                return null;
            }
        }
        // Uses the field instance, unlike doSubmitOperation, which creates its own.
        Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap =
            EVAL_ONLINE_FORM_SERVICE.updateTotalScore(evalContent, resultMap);
        LOGGER.info(
                "EvalOnlineButtonFormService.calCulTotalScore.objId is {},calCulTotalScore", evnLonObjId);
        return objIdTotalResultObjectDTOMap;
    }

    /**
     * 查询评价内容的状态
     *
     * @param contentEntry   评价内容分录
     * @param evalContentId  评价内容id
     * @return String
     */
    private String getEvalConStatus(DynamicObjectCollection contentEntry, Long evalContentId) {
        // An empty string is returned when no row matches; if several match, the last one wins.
        String contentStatus = "";
        for (DynamicObject content : contentEntry) {
            if (content.getLong("contentid") == evalContentId) {
                contentStatus = content.getString("contentstatus");
            }
        }
        return contentStatus;
    }

    /**
     * 更新内容状态并跳转到下一个内容
     *
     * @param view             视图
     * @param evalTaskId       评价任务id
     * @param loginParam     登陆参数
     * @param evalContentId    当前评价内容id
     * @param contentStatus    评价内容状态
     */
    public void turnNextBContent(IFormView view, Long evalTaskId, LoginParamDTO loginParam,
        Long evalContentId, String contentStatus) {
        // Reloads the task with all contents before reading the form entry.
        DynamicObject evalTaskWithAllContent =
            evalViewDomainService.getEvalTaskWithAllContent(evalTaskId);
        EVAL_ONLINE_FORM_SERVICE.getEvalContentByTask(view, evalTaskWithAllContent, loginParam);
        // Content ids come from the form's contententryentity, read with "contentid".
        DynamicObjectCollection contentEntry =
            view.getModel().getEntryEntity("contententryentity");
        List<Long> contentIds = contentEntry.stream()
            .map(content -> content.getLong("contentid")).collect(Collectors.toList());
        // 更新缓存中的内容状态
        EVAL_VIEW_CACHE_SERVICE.updateCacheByContentStatus(view, evalContentId, contentStatus);
        List<Long> nextContentIdList = new ArrayList<>(10);
        // Candidates are contents still TOEVAL, plus the current content whatever its status, so
        // the current one is kept as a position to step from.
        for (Long contentId : contentIds) {
            String contentFinishStr = this.getEvalConStatus(contentEntry, contentId);
            if (HRStringUtils.equals(EvalOnlineStatusEnum.TOEVAL.getCode(), contentFinishStr)
                || contentFinishStr == null) {
                nextContentIdList.add(contentId);
            } else {
                // 非待评价的内容只保留当前内容
                if (evalContentId.equals(contentId)) {
                    nextContentIdList.add(contentId);
                }
            }
        }
        // Same wrap-around walk as turnNextContent. Example: ids [1,2,3] with 2 already done,
        // current 2: the list stays [1,2,3] and the next id is 3. From 3 it wraps to 1.
        Long nextContentId = 0L;
        for (int index = 0; index < nextContentIdList.size(); index++) {
            Long nextConId = nextContentIdList.get(index);
            if (evalContentId.equals(nextConId)) {
                if (index != nextContentIdList.size() - 1) {
                    nextContentId = nextContentIdList.get(index + 1);
                } else {
                    nextContentId = nextContentIdList.get(0);
                }
            }
        }
        // 设置评价内容combo为下一个内容
        view.getModel().setValue("concombo", nextContentId);
    }

    /**
     * 获取要全部提交的结果集
     *
     * @param view          视图
     * @param responseMode  评分模式
     * @param objIdList   被评价对象id集合
     * @param loginParam  登陆信息
     * @param content       评价内容
     * @return Map
     */
    public Map<Long, List<ResultObjectDTO>> doSubmitAllValid(IFormView view, String responseMode, List<Long> objIdList,
        LoginParamDTO loginParam, DynamicObject content) {
        // responseMode "1" reads cached results per object; any other mode reads them per
        // indicator for all objects at once.
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        if (HRStringUtils.equals("1", responseMode)) {
            // 根据评价对象获取评价结果缓存
            for (Long objId : objIdList) {
                Map<Long, List<ResultObjectDTO>> cacheResultObjectDTOMap =
                    EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap(view, content.getLong("id"), objId);
                // Objects with no cached results are left out of resultMap instead of mapped to an
                // empty list.
                if (cacheResultObjectDTOMap != null && !cacheResultObjectDTOMap.isEmpty()) {
                    resultMap.put(objId, cacheResultObjectDTOMap.get(objId));
                }
            }
        } else {
            // 根据指标获取评价结果缓存
            resultMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMapByIndicator(view, content.getLong("id"), objIdList);
        }
        // 过滤掉不在评价内容中的评价对象
        Map<Long, Pair<String, String>> evalObjFieldMap = EVAL_VIEW_CACHE_SERVICE
            .getObjInfoCacheByContent(view, content.getString("contentname"));
        // Drops results for objects not in the cached object info for this content's name.
        resultMap.entrySet().removeIf(next -> !evalObjFieldMap.containsKey(next.getKey()));
        return resultMap;
    }

    /**
     * 失焦时计算总指标分数
     *
     * @param view
     * @param objId
     * @param evalTask
     * @param content
     * @return
     */
    public BigDecimal deFocusCalcTotalScore(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content) {
        // Stays null if the total view has no total row, in which case null is returned.
        BigDecimal score = null;
        // The cache holds, per content id, JSON of object id → indicator id → DTO.
        String evalContentMapStr = view.getPageCache().get(String.valueOf(content.getLong("id")));
        Map<Long, Map<Long, ResultObjectDTO>> evalObjMap =
            BesSerializationUtils.deserialize(evalContentMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
            });
        // 当前评价对象对应的评价指标缓存
        LOGGER.info("deFocusCalcTotalScore first get2 evalObjMap is {}", Json.toString(evalObjMap));
        Map<Long, ResultObjectDTO> indicatorMap = new HashMap<>(1);
        if (Objects.nonNull(evalObjMap)) {
            Map<Long, ResultObjectDTO> resultObjectDTOMap =
                evalObjMap.get(objId);
            LOGGER.info("deFocusCalcTotalScore first get3 resultObjectDTOMap is {}", Json.toString(resultObjectDTOMap));
            // The indicator map of objId is copied into a new map for this calculation.
            indicatorMap.putAll(resultObjectDTOMap);
        }
        // 组装当前评价对象的评价结果
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
        // Wraps this one object's results in the shape calCulTotalScore expects.
        resultMap.put(objId, new ArrayList<>(indicatorMap.values()));
        // null means a must-fill indicator is empty and the total should be cleared; a map means a
        // total was computed.
        Map<Long, ResultObjectDTO> totalResultObjectDTOMap = this.calCulTotalScore(content, resultMap, objId);
        // "totalview" holds the page id of the child view that shows the indicator grid.
        String totalViewStr = view.getPageCache().get("totalview");
        if (Objects.nonNull(totalResultObjectDTOMap)) {//说明对应的评价对象需要计算总指标的分数
            LOGGER.info("EvalOnlineButtonFormService.deFocusCalcTotalScore.totalResultObjectDTOMap nonNull");
            IFormView totalView = view.getView(totalViewStr);
            List<DynamicObject> indicatorDy =
                new ArrayList<>(totalView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
            for (int index = 0; index < indicatorDy.size(); index++) {
                DynamicObject indicatorRow = indicatorDy.get(index);
                // The total row is the first entry row with type "C" and classify "2", the same
                // rule calCulTotalScore uses on the content.
                if (indicatorRow.get("indicatortype").equals("C")
                    && (indicatorRow.get("indicatorclassify")).equals("2")) {
                    ResultObjectDTO scoreResultObjectDTO = totalResultObjectDTOMap.get(objId);
                    // Reads objId's total; the map is expected to contain objId.
                    score = scoreResultObjectDTO.getNumerical();
                    indicatorRow.set("score", score);
                    // The copied list keeps the model's row order, so index addresses the same row
                    // in setValue and updateView.
                    totalView.getModel().setValue("score", score, index);
                    totalView.updateView("score", index);
                    // 向子页面发送消息
                    view.sendFormAction(totalView);
                    break;
                }
            }
        } else {//清空index所对应的分数
            IFormView totalView = view.getView(totalViewStr);
            List<DynamicObject> indicatorDy =
                new ArrayList<>(totalView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
            for (int index = 0; index < indicatorDy.size(); index++) {
                DynamicObject indicatorRow = indicatorDy.get(index);
                if (indicatorRow.get("indicatortype").equals("C")
                    && (indicatorRow.get("indicatorclassify")).equals("2")) {
                    // The zero here is scaled with the evaluation task's scoreaccuracy, whereas
                    // calCulTotalScore uses the content's.
                    int scoreAccuracy = evalTask.getInt("scoreaccuracy");
                    score = new BigDecimal("0").setScale(scoreAccuracy);
                    indicatorRow.set("score", score);
                    totalView.getModel().setValue("score", score, index);
                    totalView.updateView("score", index);
                    // 向子页面发送消息
                    view.sendFormAction(totalView);
                    break;
                }
            }
        }
        // Logs the score written to the total row, or null if no total row was found.
        LOGGER.info("EvalOnlineButtonFormService.deFocusCalcTotalScore.score:{}", score);
        return score;
    }
}

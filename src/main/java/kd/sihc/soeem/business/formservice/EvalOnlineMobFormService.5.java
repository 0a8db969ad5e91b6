/*
 * Saves the scores entered for one evaluated object on the online evaluation form, then refreshes
 * the form's scores, statuses and shown results. saveOneEvnObj resolves the content, the evaluated
 * object and the sub-task field that identifies the evaluator. It gathers that object's result
 * rows and sends them down one of several persistence paths in the evaluation view and task domain
 * services. After a save, updateObjEntryTotal copies cached totals into the object sub-entries,
 * then calls setEvalTaskStatusAndScore and loadResultByOperate. Those two pick the content row
 * matching "concombo" and branch on whether the form is the mobile form and whether the task's
 * response mode is "2".
 */
package kd.sihc.soeem.business.formservice;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.business.formservice.evalonline.EvalOnlineViewButtonShowService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

public class EvalOnlineMobFormService implements EvalPreviewConstants {
    private static final Log LOG = LogFactory.getLog(EvalOnlineMobFormService.class);
    /**
     * Created once per instance and shared by the save path, which uses it to resolve the sub-task
     * field name and to write entry and sub-task results.
     */
    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

    /**
     * Used only to load the content entity by id for the content being saved.
     */
    EvalOnlineViewDateModelService evalOnlineViewDateModelService = new EvalOnlineViewDateModelService();

    /**
     * 保存单个评估对象评分数据
     * @param view
     * @param objId 评估对象ID
     * @param contentId 评估内容ID
     */
    private void saveOneEvnObj(IFormView view, LoginParamDTO loginParam, Long objId, Long contentId) {
        // The task header supplies the anonymity flag passed to both evaluator-type lookups and
        // the task id used when writing entry results.
        DynamicObject evalTaskObj = (DynamicObject) view.getModel().getDataEntity().getDynamicObject("evaltask");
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
        DynamicObject currentContent = (DynamicObject) view.getModel().getEntryEntity("contententryentity").stream()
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
            evnLonObjId = ((DynamicObject) view.getModel().getDataEntity().getDynamicObjectCollection("perinfoentity").get(currentRowIndex)).getLong("perid");
        } else if ("20".equals(evalObjType) && (evnLonObjId == null || evnLonObjId == 0L)) {
            int currentRowIndex = view.getModel().getEntryCurrentRowIndex("orginfoentity");
            evnLonObjId = ((DynamicObject) view.getModel().getDataEntity().getDynamicObjectCollection("orginfoentity").get(currentRowIndex)).getLong("orgid");
        }
        // Result rows belong to the object when their "unicode" begins with the object id as text,
        // e.g. object 1001 takes rows whose unicode starts with "1001".
        String evnLonObjIdStr = String.valueOf(evnLonObjId);
        List<DynamicObject> resultSubEntryLiST = (List) resultSubEntryEntity.stream().filter((subObj) -> {
            return subObj.getString("unicode").startsWith(evnLonObjIdStr);
        }).collect(Collectors.toList());

        // The single object is put into the status map with "B"; this map is later wrapped by
        // content id for the sub-task update calls.
        statusMap.put(evnLonObjId, "B");

        for (DynamicObject resultSubObj : resultSubEntryLiST) {
            ResultObjectDTO resultObjectDTO = this.buildResultObjDTO(resultSubObj);
            resultObjList.add(resultObjectDTO);
        }

        List<ResultObjectDTO> resultObjectDTOS = (List) resultMap.get(evnLonObjId);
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
                this.updateObjEntryTotal(view, objSubEntryEntity,objId);
            }

            // Entry-based fields write results through updateEvalObjByEntry, passing the field
            // name and the evaluator id parsed back to a long. Code "1" never takes the outsider
            // and internal-person branch.
            if ("evaluatoranonentryid".equals(subTaskField)) {
                EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTaskObj.getLong("id"), contentObj.getLong("id"), evalObjType, evnLonObjId, resultMap, new Object[]{subTaskField, Long.valueOf(fieldValue)});
                this.updateObjEntryTotal(view, objSubEntryEntity,objId);
            } else if (("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) && !"1".equals(evaluatorEnum)) {
                EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTaskObj.getLong("id"), contentObj.getLong("id"), evalObjType, evnLonObjId, resultMap, new Object[]{subTaskField, Long.valueOf(fieldValue)});
                // This branch refreshes with the resolved evnLonObjId; the other branches pass the
                // original objId, which may be null, and loadResultByOperate then returns without
                // loading.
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

                    this.updateObjEntryTotal(view, objSubEntryEntity,objId);

                } else {
                    LOG.info("FMKstart 007");

                    // Otherwise it is called with FALSE; the returned sub-tasks are saved to
                    // bes_evalsubtask and then passed, with the setting, to updateTrackObjIPInfo.
                    List<DynamicObject> subTaskList = this.EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.FALSE);
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.addAll(subTaskList);
                    new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                    this.updateTrackObjIPInfo(dynamicObjectCollection, noLoginSettingParam);

                    this.updateObjEntryTotal(view, objSubEntryEntity,objId);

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

                this.updateObjEntryTotal(view, objSubEntryEntity,objId);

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
        String onlineObjIdTotalStr = (String) view.getPageCache().get("EVAL_ONLINE_OBJ_ID_TOTAL");
        // Does nothing while the "EVAL_ONLINE_OBJ_ID_TOTAL" cache entry is empty, so scores,
        // statuses and results refresh only after some total has been cached.
        if (StringUtils.isNotEmpty(onlineObjIdTotalStr)) {
            // The cache holds a serialized map from evaluated object id to ResultObjectDTO. Each
            // sub-entry whose evalobjid is a key gets that DTO's numerical value as its score;
            // other rows keep their score.
            Map<Long,ResultObjectDTO> totalMap = (Map) BesSerializationUtils.deserialize(onlineObjIdTotalStr, new TypeReference<Map<Long, ResultObjectDTO>>() {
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
            DynamicObject obj = (DynamicObject) collection.get(i);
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
            Set<String> collect = (Set) ((DynamicObject) view.getModel().getEntryEntity("contententryentity").stream().filter((co) -> {
                return HRStringUtils.equals(concombo, String.valueOf(co.getLong("contentId")));
            }).findFirst().get()).getDynamicObjectCollection("objsubentryentity").stream().map((obj) -> {
                return obj.getString("evalstatus");
            }).collect(Collectors.toSet());
            // All three indicators are hidden first, then at most one is shown by priority D, then
            // B, then C. For example, statuses {B, C} show contoeval and cache "B".
            view.setVisible(Boolean.FALSE, new String[]{"conabs", "contoeval", "conevaled"});
            if (!collect.isEmpty()) {
                if (collect.contains("D")) {
                    view.setVisible(Boolean.TRUE, new String[]{"conabs"});
                    view.getPageCache().put("header_status", "D");
                } else if (collect.contains("B")) {
                    view.setVisible(Boolean.TRUE, new String[]{"contoeval"});
                    view.getPageCache().put("header_status", "B");
                } else if (collect.contains("C")) {
                    view.setVisible(Boolean.TRUE, new String[]{"conevaled"});
                    view.getPageCache().put("header_status", "C");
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

}

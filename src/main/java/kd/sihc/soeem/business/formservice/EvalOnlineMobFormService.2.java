/*
 * Prepares mobile scoring pages and keeps their score rows consistent while a user fills them in.
 * The two show-parameter builders pack their inputs into custom parameters, serializing each
 * collection to Base64. The opened page's events then come back here: setFiledMessage checks a
 * posted score against the row's range, and setInfoVisible shows or hides the reason card after a
 * value changes. The two share the page-cache flags "isvispass" and "cache_timeflag".
 * sendParentViewResultDto merges the changed indicator result into the parent view's page cache,
 * keyed by content id, then object id, then indicator id, and pushes the parent view to the
 * client.
 */
package kd.sihc.soeem.business.formservice;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.isc.util.misc.Json;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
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
     */
    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

    /**
     * Builds the show parameter for scoring a single object. Each collection argument is added
     * only when it is non-null, and evalIndGroupDisc only when it is also non-empty, so the
     * receiving page must allow for missing keys. scoreaccuracy is always set, and setInfoVisible
     * and setFiledMessage later unbox it from the same key.
     */
    public MobileBillShowParameter getBillOneShowParameter(String pageNum, String targetKey, ShowType showType, Long evnLonObjId, Pair<String, List<DynamicObject>> indList, Map<Long, List<DynamicObject>> optionMap, Map<Long, ResultObjectDTO> evalSubResultEntry, int Scoreaccuracy, Map<String, String> evalIndGroupDisc) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(pageNum);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("evnlonobjid", evnLonObjId);
        showParameter.setCustomParam("scoreaccuracy", Scoreaccuracy);
        if (indList != null) {
            showParameter.setCustomParam("indicatorpair", SerializationUtils.serializeToBase64(indList));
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
    public MobileBillShowParameter getBillMulShowParameter(String pageNum, String targetKey, ShowType showType, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, DynamicObject indDyn, List<DynamicObject> optionList, Map<Long, ResultObjectDTO> evalSubResultEntry, int Scoreaccuracy) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(pageNum);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("scoreaccuracy", Scoreaccuracy);
        if (evalObjList != null) {
            String paramDynStr = SerializationUtils.serializeToBase64(evalObjList);
            showParameter.setCustomParam("paramdyn", paramDynStr);
        }
        if (discMap != null) {
            String discMapStr = SerializationUtils.serializeToBase64(discMap);
            showParameter.setCustomParam("discMapStr", discMapStr);
        }
        if (indDyn != null) {
            String indDynStr = SerializationUtils.serializeToBase64(indDyn);
            showParameter.setCustomParam("indicator", indDynStr);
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
        String propertyname = propertyChangedArgs.getProperty().getName();
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        // Only the first change is used; an empty change set would fail here.
        ChangeData changeData = changeSet[0];
        // 设置精度
        int Scoreaccuracy = (Integer) view.getFormShowParameter().getCustomParam("scoreaccuracy");
        int rowIndex = changeData.getRowIndex();
        // getDataEntity(true) loads the full entity, so the entry rows are available to index by
        // rowIndex.
        DynamicObject dynamicObject1 = (DynamicObject) view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
        CardEntry cardEntry = (CardEntry) view.getControl("entryentity");
        String indicatorType = dynamicObject1.getString("indicatortype");
        if ("sin_selectbox".equals(propertyname)) {
            String selectbox = dynamicObject1.getString("sin_selectbox");
            if (HRStringUtils.isNotEmpty(selectbox)) {
                //选择了哪个选项A
                String string = dynamicObject1.getString("needresopt");
                // needresopt is a comma-separated list of the options that require a reason, so it
                // must be non-null whenever an option is selected.
                String[] split = string.split(",");
                // Each entry that does not match hides the card and clears "reason"; the first
                // match shows it and ends the loop. With selection "2" and needresopt "1,2", "1"
                // hides and clears, then "2" shows the card, which ends up visible but empty.
                for (String need : split) {
                    //需要原因的选项
                    int parseInt = Integer.parseInt(selectbox);
                    if (String.valueOf(parseInt).equals(need)) {
                        cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
                        break;
                    } else {
                        cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                        view.getModel().setValue("reason", null, rowIndex);
                    }
                }
            }
        } else if (propertyname.startsWith("mul_selecticon")) {
            StringBuilder selectBoxStr = getMulInfoColl(dynamicObject1);
            // The collected text is split on commas below; an empty result means nothing is
            // selected.
            if (selectBoxStr.length() > 0) {
                //选择了哪个选项B
                //多选项，需要原因
                String[] selectbox = selectBoxStr.toString().split(",");
                String string = dynamicObject1.getString("needresopt");
                String[] split = string.split(",");
                boolean isSia = true;
                // The labelled break leaves both loops at the first selected option found in
                // needresopt. With selected "1,3" and needresopt "3", comparing "1" hides the
                // card, then "3" shows it and stops. isSia stays true only when no selected option
                // needs a reason.
                Label:
                for (String select : selectbox) {
                    for (String need : split) {
                        if (select.equals(need)) {
                            //需要原因的选项
                            cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryreason"});
                            isSia = false;
                            break Label;
                        } else {
                            cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                        }
                    }
                }
                if (isSia) {
                    view.getModel().setValue("reason", null, rowIndex);
                }
            } else {
                // Nothing selected, so the reason card is hidden and its text cleared.
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
            }
        } else if ("score".equals(propertyname) && "C".equals(indicatorType)) {
            if (dynamicObject1.getBigDecimal("score") == null) {
                cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryreason"});
                view.getModel().setValue("reason", null, rowIndex);
            } else {
                Boolean hasNeedRes = true;
                // Scores are truncated, not rounded, to the configured precision: with accuracy 1,
                // 7.86 becomes 7.8. The bounds below are truncated the same way so the comparison
                // is like for like.
                BigDecimal score = dynamicObject1.getBigDecimal("score").setScale(Scoreaccuracy, RoundingMode.DOWN);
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
                    if (dynamicObject1.getBigDecimal("needresscorebelow") != null) {
                        BigDecimal below = dynamicObject1.getBigDecimal("needresscorebelow").setScale(Scoreaccuracy, RoundingMode.DOWN);
                        belRes = score.compareTo(below);
                    }
                    if (dynamicObject1.getBigDecimal("needresscorehigh") != null) {
                        BigDecimal high = dynamicObject1.getBigDecimal("needresscorehigh").setScale(Scoreaccuracy, RoundingMode.DOWN);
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
    public void sendParentViewResultDto(PropertyChangedArgs propertyChangedArgs, IFormView view, String FORM) {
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
                ChangeData changeSet = Arrays.stream(propertyChangedArgs.getChangeSet()).findFirst().get();
                // For type A the changed value is the chosen option, and it must be a String for
                // this cast.
                String newVal = (String) changeSet.getNewValue();
                resultObjectDTO.setSingleChoice(newVal);
            }
            LoginParamDTO loginParam = this.getLoginParam(view.getParentView());

            Long evalTaskId = loginParam.getEvalTaskId();
            // The parent's concombo field holds the current content id as text, and it must parse
            // as a long.
            Long evalContentId = Long.parseLong(view.getParentView().getModel().getDataEntity().getString("concombo"));
            DynamicObject evalTask = this.EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTaskId);
            DynamicObject content = this.getConById(evalTask, evalContentId.toString());
            Long objId = this.getObjId(view, FORM);
            // The parent cache value under a content id is a serialized Map from object id to a
            // Map from indicator id to result.
            String evalContentMapStr = view.getParentView().getPageCache().get(evalContentId.toString());
            Map<Long, ResultObjectDTO> ResultObjectDTOMap = null;
            if (StringUtils.isNotEmpty(evalContentMapStr)) {
                Map<Long, Map<Long, ResultObjectDTO>> evalObjMap = BesSerializationUtils.deserialize(evalContentMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                });
                if (Objects.nonNull(evalObjMap)) {
                    ResultObjectDTOMap = evalObjMap.get(objId);
                }
            }
            // 缓存为空，手动缓存一边数据
            if (ResultObjectDTOMap == null) {
                // Only "Mob" and "PC" trigger a rebuild. For any other FORM value a missing entry
                // stays missing.
                if (HRStringUtils.equals(FORM, "Mob")) {
                    String curTabPageId = view.getParentView().getPageCache().get("cache_curtabpageid");
                    String curPageIdStr = view.getParentView().getPageCache().get(curTabPageId);
                    List<String> pageIdAll = (List<String>) SerializationUtils.fromJsonString(curPageIdStr, List.class);
                    // For mobile, the first id in the current tab's page list is dropped before
                    // the rest are handed to cacheDataNoSave.
                    pageIdAll.remove(0);
                    this.cacheDataNoSave(view.getParentView(), evalTask, content, pageIdAll);
                } else if (HRStringUtils.equals(FORM, "PC")) {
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
                ResultObjectDTOMap = evalObjMap.get(objId);
                indicatorMap.putAll(ResultObjectDTOMap);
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
     * the parent's tabpageinfoid is used. Any other FORM value reads the current row's perid when
     * cache_evaledobjtype is "10", else the current row's orgid.
     */
    public Long getObjId(IFormView view, String FORM) {
        Long objId;
        if (HRStringUtils.equals(FORM, "Mob")) {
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
                objEntity = (DynamicObject) view.getParentView().getModel().getEntryEntity("perinfoentity").get(index);
                objId = objEntity.getLong("perid");
            } else {
                int index = view.getParentView().getModel().getEntryCurrentRowIndex("orginfoentity");
                objEntity = (DynamicObject) view.getParentView().getModel().getEntryEntity("orginfoentity").get(index);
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
        String filedKey = beforeFieldPostBackEvent.getKey();
        int rowIndex = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject dynamicObject1 = (DynamicObject) view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
        CardEntry cardEntry = (CardEntry) view.getControl("entryentity");

        // 设置精度
        int Scoreaccuracy = (Integer) view.getFormShowParameter().getCustomParam("scoreaccuracy");

        String indicatorType = dynamicObject1.getString("indicatortype");
        if ("score".equals(filedKey) && "C".equals(indicatorType)) {
            if (beforeFieldPostBackEvent.getValue() == null || "".equals(beforeFieldPostBackEvent.getValue())) {
                return;
            }
            // Type C rows must carry both minimum and maximum, since they are truncated without a
            // null check.
            BigDecimal minimum = dynamicObject1.getBigDecimal("minimum").setScale(Scoreaccuracy, RoundingMode.DOWN);
            BigDecimal maximum = dynamicObject1.getBigDecimal("maximum").setScale(Scoreaccuracy, RoundingMode.DOWN);
            // Truncation happens before the range check. With accuracy 0 and a range of 0 to 100,
            // an input of 100.7 becomes 100 and -0.5 becomes 0, so both pass.
            BigDecimal score = new BigDecimal(beforeFieldPostBackEvent.getValue().toString()).setScale(Scoreaccuracy, RoundingMode.DOWN);
            int newMin = score.compareTo(minimum);
            int newMax = score.compareTo(maximum);
            if (newMin < 0 || newMax > 0) {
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

}

/*
 * Drives the mobile online-evaluation form: it fills one tab page, sets the action buttons and
 * saves the answers. In multi-object mode each tab is one indicator scored across every evaluated
 * object; in single-object mode (response mode "1") each tab is one evaluated object. Objects,
 * indicator groups, options and descriptions come from EvalViewDomainService, and the form is
 * handed results, totals and a status. The page cache holds state shared between calls.
 * "cache_evaluatorenum" must already hold the evaluator-type code before loadCurTabPage or
 * setOneBtnVis runs, and loadCurTabPage writes "cache_total" and "cache_groupname".
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Implements EvalPreviewConstants only so that GNETASKTYPE and GNETASKANONTYPE can be used without
 * qualification.
 */
public class EvalOnlineMobFormService implements  EvalPreviewConstants{

	private static final Log LOG = LogFactory.getLog(EvalOnlineMobFormService.class);
	/**
	 * Each form-service instance gets its own domain service, used for reading objects and
	 * indicators and for building sub-task result entries on save.
	 */
	private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    /**
     * Static and shared by all instances; it reads the per-object online status held for the view.
     */
    private final static EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();

	/**
	 * Resolves the no-login setting parameter and records answer data on the client-IP save path.
	 */
	private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

	/**
	 * loadCurTabPage declares a local variable of the same name, which shadows this field inside
	 * that method.
	 */
	private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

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
		String evaluateType = (String) view.getPageCache().get("cache_evaluatorenum");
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
		String[] str = tabKey.split("_");
		if (str.length == 3) {
			objId = Long.parseLong(str[1]);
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
				for (DynamicObject pair : pairInd.getValue()) {
					if (pair.getLong("id") == objId) {
						indDyn = pair;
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
		EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
		// Whether a total is shown depends only on the response mode and the content's
		// indicatorevaltype.
		boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode,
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


		Map<String, String> evalIndGroupDisc = EVAL_VIEW_FORM_SERVICE.getEvalIndGroupDisc(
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
		String evaluateType = (String) view.getPageCache().get("cache_evaluatorenum");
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
		DynamicObject evalTaskObj = (DynamicObject) view.getModel().getDataEntity().getDynamicObject("evaltask");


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
        DynamicObject evalTaskObj = (DynamicObject) view.getModel().getDataEntity().getDynamicObject("evaltask");
        DynamicObjectCollection contentEntryEntity = (DynamicObjectCollection) view.getModel().getDataEntity().getDynamicObjectCollection("contententryentity");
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
                ((List) resultMap.get(Long.valueOf(onlineObjId))).add(buildResultObjDTO(resultSubObj));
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
            updateObjEntryTotal(view, objSubEntryEntity, (Long) null);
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
            updateObjEntryTotal(view, objSubEntryEntity, (Long) null);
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
                updateObjEntryTotal(view, objSubEntryEntity, (Long) null);
            } else {
                LOG.info("FMKstart 005");
                List<DynamicObject> subTaskList = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, newStatusMap, evalTaskObj, contentObj, Boolean.FALSE);
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                dynamicObjectCollection.addAll(subTaskList);
                new HRBaseServiceHelper("bes_evalsubtask").save(dynamicObjectCollection);
                updateObjEntryTotal(view, objSubEntryEntity, (Long) null);
                // The parameter is resolved again from the task and content ids, not from the
                // values computed above, before the tracked IP info is updated with the saved
                // sub-tasks.
                noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(Long.valueOf(evalTaskObj.getLong("id")), Long.valueOf(contentObj.getLong("id")));
                updateTrackObjIPInfo(dynamicObjectCollection, noLoginSettingParam);
            }
        }
    }
}

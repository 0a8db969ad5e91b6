/*
 * Fills the mobile online evaluation page and stores what the evaluator entered.
 * setEvalTaskStatusAndScoreForMob either sets one header status (multi-response mode) or finds the
 * sub-entry for the object id in the page cache, shows its score and status, and relabels every
 * tab with the object's name and score. cacheDataOrSave reads the "entryentity" rows of each child
 * page and turns them into ResultObjectDTOs. It merges them into a serialized map kept in the page
 * cache under the content id, and then, unless the "imitate" parameter is set, saves them in a way
 * chosen by the page-cache value "subTaskField". The page cache is the shared state:
 * "cache_evalobjid", "cache_evaluatorenum", "subTaskField", "fieldValue" and the content-id key
 * must be filled before these methods run.
 */
package kd.sihc.soeem.business.formservice;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

/**
 * Form service for the mobile online evaluation page: sets the evaluation status and scores
 * on the mobile view, and caches or saves the evaluation results for each evaluated object.
 */
public class EvalOnlineMobFormService implements EvalPreviewConstants {

	private static final Log LOG = LogFactory.getLog(EvalOnlineMobFormService.class);

	/**
	 * Each service instance is built with this form service, so every EvalOnlineMobFormService
	 * owns its own helpers.
	 */
	private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

	private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

	private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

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
				Optional<DynamicObject> evalobjid = objSubentryEntity.stream().filter(entry -> Long.parseLong(evalobjIdString) == entry.getLong("evalobjid")).findFirst();
				if (evalobjid.isPresent()) {
					// "10" is a person and "20" an organization; for any other type no score or
					// status is shown, but the buttons below are still updated.
					if (HRStringUtils.equals(evaledObjType, "10")) {
						setScore(view, evalobjid.get(), "perscore");
						EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "per", evalobjid.get().getString("evalstatus"));
					}
					if (HRStringUtils.equals(evaledObjType, "20")) {
						setScore(view, evalobjid.get(), "orgscore");
						EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "org", evalobjid.get().getString("evalstatus"));
					}
					updateButtonVisibleByEvalStatus(view, evalobjid.get().getString("evalstatus"), content, "1");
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
				String replace = langTag.replace("-", "_");
				nameMap.put(replace, showTabName);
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
				Map<Long, ResultObjectDTO> map = new HashMap<>(16);
				Long evnLonObjId = 0L;
				try {
					// An exception on any page, such as an empty entry collection failing at
					// get(0), ends the loop. It is only logged, so pages already read are still
					// cached and saved.
					for (String pageId : pageIdAll) {
						IFormView formView = view.getView(pageId);
						DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true)
								.getDynamicObjectCollection("entryentity");
						// The object id comes from the first row only, and a null value gives 0.
						evnLonObjId = dynObjColl.get(0).get("evnlonobjid") != null
								? dynObjColl.get(0).getLong("evnlonobjid") : 0L;
						statusMap.put(evnLonObjId, "B");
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
					}
				} catch (Exception exception) {
					LOG.info("evalonlinemobform.cacheDataOrSave.oneerror:{}", exception);
				}
				// When no object id was read (still 0), nothing is cached or saved.
				if (evnLonObjId != 0) {
					long contentId = evalContent.getLong("id");
					String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"),
							contentId);
					Map<Long, Map<Long, ResultObjectDTO>> contentCacheMap = new HashMap<>(1);
					String contentMapStr = view.getPageCache().get(String.valueOf(contentId));
					// Results already cached for other objects of this content are kept; only this
					// object's entry is replaced.
					if (Objects.nonNull(contentMapStr)) {
						Map<Long, Map<Long, ResultObjectDTO>> contentMap = BesSerializationUtils.deserialize(contentMapStr, new TypeReference<Map<Long,Map<Long,ResultObjectDTO>>>() {
						});
						contentCacheMap.putAll(contentMap);
					}
					contentCacheMap.put(evnLonObjId, map);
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
					if ("evaluatoranonentryid".equals(subTaskField)) {
						EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTask.getLong("id"), evalContent.getLong("id"),
								evalObjType, evnLonObjId, resultMap,
								new Object[] { subTaskField, Long.parseLong(fieldValue) });
					} else if ("evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
						String evaluateType = view.getPageCache().get("cache_evaluatorenum");
						// For outsider and internal-person entries the update is skipped when the
						// cached evaluator enum is "1".
						if (!"1".equals(evaluateType)) {
							EVAL_VIEW_DOMAIN_SERVICE.updateEvalObjByEntry(evalTask.getLong("id"),
									evalContent.getLong("id"), evalObjType, evnLonObjId, resultMap,
									new Object[] { subTaskField, Long.parseLong(fieldValue) });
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
				Map<Long, ResultObjectDTO> map = new HashMap<>(16);
				long indicatorIdStr = 0L;
				try {
					for (String pageId : pageIdAll) {
						IFormView formView = view.getView(pageId);
						DynamicObjectCollection dynObjColl = formView.getModel().getDataEntity(true)
								.getDynamicObjectCollection("entryentity");
						// In this mode the indicator id is read from the first row of each page,
						// and each row's results are keyed by its object id.
						indicatorIdStr = dynObjColl.get(0).get("indicatorid") != null
								? dynObjColl.get(0).getLong("indicatorid") : 0L;
						for (DynamicObject dynObj : dynObjColl) {
							ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
							long evnLonObjId = dynObj.getLong("evnlonobjid");
							setResultObjDTO(dynObj, resultObjectDTO, isCordScore, evalContent);
							// This map is shared across pages, so a later page replaces an earlier
							// page's result for the same object. All of it is stored under the
							// indicator id of the last page read.
							map.put(evnLonObjId, resultObjectDTO);
							statusMap.put(evnLonObjId, "B");
						}
					}
				} catch (Exception exception) {
					LOG.info("evalonlinemobform.cacheDataOrSave.mulerror:{}", exception);
				}
				Map<Long, Map<Long, ResultObjectDTO>> oldContMap = new HashMap<>(1);
				String oldContMapStr = view.getPageCache().get(String.valueOf(evalContent.getLong("id")));
				// Entries cached for other indicators of this content are kept, and only this
				// indicator's entry is overwritten.
				if (Objects.nonNull(oldContMapStr)) {
					oldContMap = BesSerializationUtils.deserialize(oldContMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
					});
				}
				oldContMap.put(indicatorIdStr, map);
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
}

/*
 * Loads, seeds and totals evaluation results for an online mobile evaluation form and writes one
 * result row into the form's card entry. Results come from a serialized page-cache entry keyed by
 * content id, or else from EvalViewDomainService, filtered by the subTaskField and fieldValue
 * values held in the page cache. Default results are built with per-indicator preset scores, and
 * updateTotalScore sums option scores or entered scores per evaluation object. The total is
 * weighted, averaged or plain according to the content's calcmethod, and rounded by its carrytype
 * and scoreaccuracy. getTotalValue then reads that total back as display text.
 */
package kd.sihc.soeem.business.formservice;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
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
 * 
 * <p> 评估在线填写 业务逻辑处理
 * 
 */
public class EvalOnlineMobFormService implements EvalPreviewConstants {

	/**
	 * One domain service instance per form service object; every result query in this class goes
	 * through it.
	 */
	private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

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
						int numStr = Integer.parseInt(choice) - 1;
						view.getModel().setValue(selectIcon + numStr, Boolean.TRUE, index);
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
								int numStr = Integer.parseInt(choice);
								int row = (int) Math.ceil(numStr / 4.0) - 1;
								int col = numStr % 4;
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
		for(Map.Entry<Long, ResultObjectDTO> map : evalSubResultEntry.entrySet()) {
			ResultObjectDTO value = map.getValue();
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
		Map<Long, ResultObjectDTO> ObjIdTotalResultMap = new HashMap<>(16);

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
					String SingleChoice = resultObjectDTO.getSingleChoice();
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
								HRStringUtils.equals(optDynamicObject.getString("optsindicaseq"), SingleChoice)) {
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
			ObjIdTotalResultMap.put(evalObjId, totalResultObjectDTO);
		}
		return ObjIdTotalResultMap;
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

}

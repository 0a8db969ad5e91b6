/*
 * Supports a mobile online evaluation form in two ways: it shows a per-card reason field when an
 * answered indicator calls for one, and it resolves which evaluation contents and submission
 * statuses belong to the current evaluator. The evaluator is matched through a sub-task field
 * name. That name comes from the no-login setting or from the evaluator type and login parameters.
 * getEvalSubStatusMap stores the field name and the matching value in the page cache under
 * "subTaskField" and "fieldValue". getAllEvalStatusByContent reads them back, so it must run after
 * getEvalSubStatusMap on the same view. When the "imitate" custom parameter is present (browsing a
 * sample), evaluator-specific lookups are skipped.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

public class EvalOnlineMobFormService implements EvalPreviewConstants {
    private final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE = new EvalOnlineViewDateModelService();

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
        if ((evaluatorTypeEnum.equals(EvaluatorTypeEnum.REAL_USER_MAIN_BODY)
                || evaluatorTypeEnum.equals(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY))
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
        Map<Long, String> evalSubStatisticMap;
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
            evalSubStatisticMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, subTaskField, loginIP);
        }
        // 员工匿名
        else if ("evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
            String evaluator = loginParam.getEvaluator();
            view.getPageCache().put("fieldValue", evaluator);
            evalSubStatisticMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, subTaskField, evaluator);
        }
        // 匿名人员
        else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
            long evaluatorId = loginParam.getEvaluatorId();
            // The id is cached as text. getAllEvalStatusByContent parses it back with
            // Long.parseLong for the same three fields.
            view.getPageCache().put("fieldValue", String.valueOf(evaluatorId));
            evalSubStatisticMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalSubStatusWithObjEntry(evalTaskId, evalContentId, evalObjType, subTaskField, evaluatorId);
        } else {
            return new HashMap<>(1);
        }
        return evalSubStatisticMap;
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

}

/*
 * The evaluation paper page: a child page shown in the "paperflex" container of an evaluation
 * form, whose page id the form keeps in its page cache under "cache_paperpageid". The paper page
 * holds one answer row ("entryentity") per answer cell: for one evaluated object (showPaperPage),
 * a row per indicator of the content; for one indicator across many objects
 * (showPaperPageForOneMany), a row per evaluated object. Its header tells which content, object or
 * indicator it shows, with which status, on which terminal ("1" mobile, "2" PC). On a PC page of
 * one indicator across evaluated persons, PCEvalObjectPerRunner composes a panel per person; the
 * panels go into the paper page's "objectflex" container, the fields they compose are registered
 * in the paper page's model, and each person's picture field gets the person's picture.
 *
 * Answers flow both ways between the rows and the evaluation form. The record methods read the
 * rows into ResultObjectDTOs and keep them where the form keeps answers: in its page cache under
 * the content id (object id, then indicator id, then result, when recorded per object; indicator
 * id, then object id, then result, when recorded per indicator), and in the content row's result
 * sub-entries (unicode "objectId_indicatorId"), which the form's save reads. The show and load
 * methods put those answers back on the rows, the cached ones first, then the stored ones,
 * through EvalOnlineMobFormService.setPageEntryLineValue.
 */
package kd.sihc.soeem.business.formservice.evalonline;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.AbstractEvalPageCompositionRunner;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.EvalDyFieldKeys;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.DrawFlexResult;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.OneManyCompositeParam;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.impl.pc.PCEvalObjectPerRunner;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

/**
 * 纸质测评页
 */
public class PaperPageHelper {

    private static final Log LOG = LogFactory.getLog(PaperPageHelper.class);

    private static final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    private static final TypeReference<Map<Long, Map<Long, ResultObjectDTO>>> CONTENT_RESULT_TYPE =
            new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
            };

    /**
     * 纸质测评页表单标识
     */
    private static final String PAPER_FORM_ID = "soeem_evalonlinepaper";

    /**
     * 评估表单中放置纸质测评页的容器
     */
    private static final String PAPER_CONTAINER = "paperflex";

    /**
     * 评估表单页面缓存：纸质测评页的页面id
     */
    private static final String CACHE_PAPER_PAGE_ID = "cache_paperpageid";

    /**
     * 终端：移动端
     */
    private static final String TERMINAL_MOBILE = "1";

    /**
     * 评估对象类型：人员
     */
    private static final String EVAL_OBJ_TYPE_PER = "10";

    // 纸质测评页表头
    private static final String HEAD_CONTENT_ID = "contentid";
    private static final String HEAD_EVAL_OBJ_ID = "evalobjid";
    private static final String HEAD_INDICATOR_ID = "evalindicatorid";
    private static final String HEAD_EVAL_STATUS = "evalstatus";
    private static final String HEAD_TERMINAL = "terminal";

    // 纸质测评页容器与答题分录
    private static final String OBJECT_FLEX = "objectflex";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ROW_EVAL_OBJ_ID = "evnlonobjid";
    private static final String ROW_INDICATOR_ID = "indicatorid";
    private static final String ROW_INDICATOR_TYPE = "indicatortype";
    private static final String ROW_INDICATOR_CLASSIFY = "indicatorclassify";
    private static final String ROW_LAYOUT = "layout";
    private static final String ROW_NAME = "name";

    private PaperPageHelper() {
    }

    /**
     * 显示纸质测评页：当前评估对象（页面缓存中的对象，不属于该内容时取第一个对象）的全部指标
     *
     * @param view      评估表单视图
     * @param contentId 评估内容id
     * @param terminal  终端：1 移动端，2 PC端
     * @param evalStatus 评估状态
     */
    public static void showPaperPage(IFormView view, String contentId, String terminal, String evalStatus) {
        DynamicObject content = getContentRow(view, contentId);
        List<Long> evalObjIds = content.getDynamicObjectCollection("objsubentryentity").stream()
                .map(obj -> obj.getLong("evalobjid")).collect(Collectors.toList());
        String cachedEvalObjId = view.getPageCache().get("cache_evalobjid");
        Long evalObjId = evalObjIds.stream().filter(id -> HRStringUtils.equals(String.valueOf(id), cachedEvalObjId))
                .findFirst().orElse(evalObjIds.isEmpty() ? null : evalObjIds.get(0));
        IFormView paperView = openPaperPage(view, content, terminal, evalStatus);
        if (evalObjId != null) {
            fillByEvalObj(paperView, view, content, evalObjId, evalStatus);
        }
    }

    /**
     * 显示一评多的纸质测评页：一个指标下的全部评估对象；PC端评估人员时编排人员信息面板
     *
     * @param view        评估表单视图
     * @param contentId   评估内容id
     * @param terminal    终端：1 移动端，2 PC端
     * @param indicatorId 指标id
     * @param evalStatus  评估状态
     */
    public static void showPaperPageForOneMany(IFormView view, String contentId, String terminal, String indicatorId,
                                               String evalStatus) {
        DynamicObject content = getContentRow(view, contentId);
        IFormView paperView = openPaperPage(view, content, terminal, evalStatus);
        long indId = Long.parseLong(indicatorId);
        Optional<EvalContentIndicatorDTO> indicator = getIndicators(content).stream()
                .filter(ind -> Objects.equals(ind.getIndicatorId(), indId)).findFirst();
        if (!TERMINAL_MOBILE.equals(terminal) && indicator.isPresent()
                && EVAL_OBJ_TYPE_PER.equals(content.getString("evaledobjtype"))) {
            composePersonPanels(paperView, content, indicator.get());
        }
        fillByIndicator(paperView, view, content, indId, evalStatus);
    }

    /**
     * 获取纸质测评页视图
     *
     * @param view 评估表单视图
     * @return 纸质测评页视图，未显示时为null
     */
    public static IFormView getPaperView(IFormView view) {
        return view.getView(view.getPageCache().get(CACHE_PAPER_PAGE_ID));
    }

    /**
     * 记录指标的评估结果：调用方已确认纸质测评页显示的是该指标（如一评多切换任务等待页面加载后），不再核对页面表头
     *
     * @param indicatorId 指标id
     * @param content     评估内容行
     * @param view        评估表单视图
     */
    public static void recordResultByIndicator(Long indicatorId, DynamicObject content, IFormView view) {
        IFormView paperView = getPaperView(view);
        if (paperView == null) {
            return;
        }
        recordResult(paperView, view, content, indicatorId, ROW_EVAL_OBJ_ID);
    }

    /**
     * 按钮切换时记录指标的评估结果：表单缓存的上一个指标可能已不是纸质测评页显示的指标（如重新加载后），
     * 仅当纸质测评页显示的正是该内容的该指标时记录
     *
     * @param indicatorId 指标id
     * @param content     评估内容行
     * @param view        评估表单视图
     */
    public static void recordResultByIndicatorForButton(Long indicatorId, DynamicObject content, IFormView view) {
        IFormView paperView = getPaperView(view);
        if (isShowing(paperView, content, HEAD_INDICATOR_ID, indicatorId)) {
            recordResult(paperView, view, content, indicatorId, ROW_EVAL_OBJ_ID);
        }
    }

    /**
     * 按钮切换时记录评估对象的评估结果：仅当纸质测评页显示的正是该内容的该评估对象时记录
     *
     * @param evalObjId 评估对象id
     * @param content   评估内容行
     * @param view      评估表单视图
     */
    public static void recordResultByEvalObjForButton(Long evalObjId, DynamicObject content, IFormView view) {
        IFormView paperView = getPaperView(view);
        if (isShowing(paperView, content, HEAD_EVAL_OBJ_ID, evalObjId)) {
            recordResult(paperView, view, content, evalObjId, ROW_INDICATOR_ID);
        }
    }

    /**
     * 在纸质测评页上加载评估对象的评估结果
     *
     * @param evalObjId  评估对象id
     * @param content    评估内容行
     * @param view       评估表单视图
     * @param evalStatus 评估状态
     */
    public static void loadResultByEvalObj(Long evalObjId, DynamicObject content, IFormView view, String evalStatus) {
        IFormView paperView = getPaperView(view);
        if (paperView == null) {
            return;
        }
        paperView.getModel().setValue(HEAD_CONTENT_ID, content.getLong("contentid"));
        fillByEvalObj(paperView, view, content, evalObjId, evalStatus);
    }

    /**
     * 在纸质测评页上重新加载其所显示指标的评估结果
     *
     * @param content    评估内容行
     * @param view       评估表单视图
     * @param evalStatus 评估状态
     */
    public static void loadResultByIndicator(DynamicObject content, IFormView view, String evalStatus) {
        IFormView paperView = getPaperView(view);
        Object indicatorId = paperView == null ? null : paperView.getModel().getValue(HEAD_INDICATOR_ID);
        // 纸质测评页未显示该内容的指标时无结果可加载
        if (indicatorId == null || !isSameContent(paperView, content)) {
            return;
        }
        fillByIndicator(paperView, view, content, (Long) indicatorId, evalStatus);
    }

    /**
     * Opens the paper page in the evaluation form's container, read-only for a finished ("C") or
     * waived ("D") status, and keeps its page id in the form's page cache.
     */
    private static IFormView openPaperPage(IFormView view, DynamicObject content, String terminal, String evalStatus) {
        FormShowParameter showParameter = TERMINAL_MOBILE.equals(terminal) ? new MobileFormShowParameter()
                : new FormShowParameter();
        showParameter.setFormId(PAPER_FORM_ID);
        showParameter.setStatus(isFinished(evalStatus) ? OperationStatus.VIEW : OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(PAPER_CONTAINER);
        view.showForm(showParameter);
        view.getPageCache().put(CACHE_PAPER_PAGE_ID, showParameter.getPageId());
        IFormView paperView = view.getView(showParameter.getPageId());
        paperView.getModel().setValue(HEAD_CONTENT_ID, content.getLong("contentid"));
        paperView.getModel().setValue(HEAD_TERMINAL, terminal);
        return paperView;
    }

    /**
     * Lays out a panel per evaluated person of the content through PCEvalObjectPerRunner, adds the
     * panels to the paper page, registers the fields they compose in its model and shows each
     * person's picture in the picture field composed for it.
     */
    private static void composePersonPanels(IFormView paperView, DynamicObject content,
                                            EvalContentIndicatorDTO indicator) {
        List<EvalObjectDTO> evalObjects = new ArrayList<>(16);
        for (DynamicObject objRow : content.getDynamicObjectCollection("objsubentryentity")) {
            EvalObjectPerDTO perInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjPerInfo(objRow.getString("evalobjinfo"));
            perInfo.setEvalObjId(objRow.getLong("evalobjid"));
            evalObjects.add(perInfo);
        }
        String disContent = content.getString("discontent");
        List<String> disContentList = HRStringUtils.isEmpty(disContent) ? Collections.emptyList()
                : Arrays.asList(disContent.split(","));
        OneManyCompositeParam compositeParam = new OneManyCompositeParam(true, evalObjects, disContentList);
        compositeParam.getContextParams().put("param_indicator", indicator);
        AbstractEvalPageCompositionRunner runner = new PCEvalObjectPerRunner(compositeParam);
        ControlAp<?> controlAp = runner.pageComposition();
        List<ControlAp<?>> controlAps = controlAp != null ? Collections.singletonList(controlAp)
                : runner.pageMultiComposition();
        Container objectFlex = paperView.getControl(OBJECT_FLEX);
        objectFlex.addControls(controlAps.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        DrawFlexResult drawFlexResult = runner.buildPropAndEditToResult(compositeParam);
        DynamicObjectType paperType = paperView.getModel().getDataEntity().getDynamicObjectType();
        drawFlexResult.getFieldPropMap().keySet().forEach(paperType::addProperty);
        for (EvalObjectDTO evalObject : evalObjects) {
            EvalObjectPerDTO perInfo = (EvalObjectPerDTO) evalObject;
            String pictureKey = EvalDyFieldKeys.getPicture(indicator.getIndicatorId(), perInfo.getEvalObjId());
            // 无头像或数据来源为2时不设值，头像字段显示其默认图片
            String headSculpture = perInfo.getPerHeadsculpture();
            if (drawFlexResult.getFieldPropMap().containsKey(pictureKey) && HRStringUtils.isNotEmpty(headSculpture)
                    && !"2".equals(perInfo.getPerPerdatasource())) {
                paperView.getModel().setValue(pictureKey, HRImageUrlUtil.getImageFullUrl(headSculpture));
            }
        }
        LOG.info("PaperPageHelper.composePersonPanels indicator:{}, fields:{}", indicator.getIndicatorId(),
                drawFlexResult.getFieldPropMap().keySet());
    }

    /**
     * Puts one row per indicator of the content on the paper page, holding the evaluated object's
     * answers.
     */
    private static void fillByEvalObj(IFormView paperView, IFormView view, DynamicObject content, Long evalObjId,
                                      String evalStatus) {
        String terminal = (String) paperView.getModel().getValue(HEAD_TERMINAL);
        Map<Long, ResultObjectDTO> cachedResults = getCachedResults(view, content).get(evalObjId);
        Map<String, DynamicObject> storedResults = getStoredResults(content);
        Map<Long, DynamicObject> indicatorRows = getIndicatorRows(content);
        DynamicObject objRow = content.getDynamicObjectCollection("objsubentryentity").stream()
                .filter(obj -> obj.getLong("evalobjid") == evalObjId).findFirst().orElse(null);
        IDataModel paperModel = paperView.getModel();
        paperModel.setValue(HEAD_EVAL_OBJ_ID, evalObjId);
        paperModel.deleteEntryData(ENTRY_ENTITY);
        for (EvalContentIndicatorDTO indicator : getIndicators(content)) {
            Long indicatorId = indicator.getIndicatorId();
            ResultObjectDTO result = cachedResults != null && cachedResults.containsKey(indicatorId)
                    ? cachedResults.get(indicatorId) : toResult(storedResults.get(evalObjId + "_" + indicatorId));
            int row = paperModel.createNewEntryRow(ENTRY_ENTITY);
            fillRow(paperView, row, evalObjId, indicatorRows.get(indicatorId), indicatorId,
                    indicator.getIndicatorName(), getLayout(terminal, indicator),
                    withTotal(result, indicatorRows.get(indicatorId), objRow));
        }
        setEvalStatus(paperView, evalStatus);
    }

    /**
     * Puts one row per evaluated object of the content on the paper page, holding its answer to
     * the indicator.
     */
    private static void fillByIndicator(IFormView paperView, IFormView view, DynamicObject content, Long indicatorId,
                                        String evalStatus) {
        String terminal = (String) paperView.getModel().getValue(HEAD_TERMINAL);
        Map<Long, ResultObjectDTO> cachedResults = getCachedResults(view, content).get(indicatorId);
        Map<String, DynamicObject> storedResults = getStoredResults(content);
        EvalContentIndicatorDTO indicator = getIndicators(content).stream()
                .filter(ind -> Objects.equals(ind.getIndicatorId(), indicatorId)).findFirst().orElse(null);
        String layout = getLayout(terminal, indicator);
        DynamicObject indicatorRow = getIndicatorRows(content).get(indicatorId);
        boolean isPerson = EVAL_OBJ_TYPE_PER.equals(content.getString("evaledobjtype"));
        IDataModel paperModel = paperView.getModel();
        paperModel.setValue(HEAD_INDICATOR_ID, indicatorId);
        paperModel.deleteEntryData(ENTRY_ENTITY);
        for (DynamicObject objRow : content.getDynamicObjectCollection("objsubentryentity")) {
            long evalObjId = objRow.getLong("evalobjid");
            String evalObjInfo = objRow.getString("evalobjinfo");
            String name = isPerson ? EVAL_ONLINE_FORM_SERVICE.getEvalObjPerInfo(evalObjInfo).getPerPername()
                    : EVAL_ONLINE_FORM_SERVICE.getEvalObjOrgInfo(evalObjInfo).getOrgName();
            ResultObjectDTO result = cachedResults != null && cachedResults.containsKey(evalObjId)
                    ? cachedResults.get(evalObjId) : toResult(storedResults.get(evalObjId + "_" + indicatorId));
            int row = paperModel.createNewEntryRow(ENTRY_ENTITY);
            fillRow(paperView, row, evalObjId, indicatorRow, indicatorId, name, layout,
                    withTotal(result, indicatorRow, objRow));
        }
        setEvalStatus(paperView, evalStatus);
    }

    /**
     * Fills one answer row: the cell's object and indicator, the indicator's type and classify (from
     * the content's indicator sub-entry, else from the answer), and the answer.
     */
    private static void fillRow(IFormView paperView, int row, long evalObjId, DynamicObject indicatorRow,
                                long indicatorId, String name, String layout, ResultObjectDTO result) {
        IDataModel paperModel = paperView.getModel();
        paperModel.setValue(ROW_EVAL_OBJ_ID, evalObjId, row);
        paperModel.setValue(ROW_INDICATOR_ID, indicatorId, row);
        paperModel.setValue(ROW_NAME, name, row);
        paperModel.setValue(ROW_LAYOUT, layout, row);
        if (indicatorRow != null) {
            paperModel.setValue(ROW_INDICATOR_TYPE, indicatorRow.getString("indicatortype"), row);
            paperModel.setValue(ROW_INDICATOR_CLASSIFY, indicatorRow.getString("indicatorclassify"), row);
        } else if (result != null) {
            paperModel.setValue(ROW_INDICATOR_TYPE, result.getIndicatorType(), row);
            paperModel.setValue(ROW_INDICATOR_CLASSIFY, result.getIndicatorClassify(), row);
        }
        EVAL_ONLINE_FORM_SERVICE.setPageEntryLineValue(paperView, layout, result, row);
    }

    /**
     * The answer shown on the row; on the Total row, the total worked out for the object, which the
     * object's row of the content keeps as its score.
     */
    private static ResultObjectDTO withTotal(ResultObjectDTO result, DynamicObject indicatorRow, DynamicObject objRow) {
        if (objRow == null || indicatorRow == null || !"2".equals(indicatorRow.getString(ROW_INDICATOR_CLASSIFY))) {
            return result;
        }
        ResultObjectDTO total = result != null ? result : new ResultObjectDTO();
        total.setNumerical(objRow.getBigDecimal("score"));
        return total;
    }

    /**
     * The content row's indicator sub-entries by their id, the indicator id.
     */
    private static Map<Long, DynamicObject> getIndicatorRows(DynamicObject content) {
        Map<Long, DynamicObject> indicatorRows = new HashMap<>(16);
        for (DynamicObject indicatorRow : content.getDynamicObjectCollection("indicatorsubentry")) {
            indicatorRows.put(indicatorRow.getLong("id"), indicatorRow);
        }
        return indicatorRows;
    }

    /**
     * Reads every answer row of the paper page into a result, keyed by the row's field that the
     * recorded id is not (the indicator id when recording one object, the object id when
     * recording one indicator), and keeps the results in the form's page cache under the content
     * id and in the content row's result sub-entries.
     */
    private static void recordResult(IFormView paperView, IFormView view, DynamicObject content, Long recordId,
                                     String resultKey) {
        Map<Long, ResultObjectDTO> results = new LinkedHashMap<>(16);
        for (DynamicObject row : paperView.getModel().getEntryEntity(ENTRY_ENTITY)) {
            ResultObjectDTO result = readResult(row);
            results.put(row.getLong(resultKey), result);
            storeResult(content, row.getLong(ROW_EVAL_OBJ_ID), result);
        }
        Map<Long, Map<Long, ResultObjectDTO>> contentResults = getCachedResults(view, content);
        contentResults.put(recordId, results);
        view.getPageCache().put(String.valueOf(content.getLong("contentid")),
                BesSerializationUtils.serialize(contentResults));
        view.getPageCache().saveChanges();
    }

    private static ResultObjectDTO readResult(DynamicObject row) {
        ResultObjectDTO result = new ResultObjectDTO();
        result.setIndicatorId(row.getLong(ROW_INDICATOR_ID));
        result.setIndicatorType(row.getString(ROW_INDICATOR_TYPE));
        result.setIndicatorClassify(row.getString(ROW_INDICATOR_CLASSIFY));
        result.setSingleChoice(row.getString("sin_selectbox"));
        // 选中的选项序号，与setPageEntryLineValue相同：一行多列与移动端布局用_dire标识
        String iconPrefix = isDireLayout(row.getString(ROW_LAYOUT)) ? "mul_selecticon_dire" : "mul_selecticon";
        StringJoiner choices = new StringJoiner(",");
        for (int num = 0; num < EvalPreviewConstants.MUL_SELECTS.length; num++) {
            if (row.getBoolean(iconPrefix + num)) {
                choices.add(String.valueOf(num + 1));
            }
        }
        result.setMultipleChoice(choices.length() == 0 ? null : choices.toString());
        result.setNumerical(row.getBigDecimal("score"));
        result.setEvaluate(row.getString("evaluate"));
        result.setReason(row.getString("reason"));
        return result;
    }

    /**
     * Writes a result into the content row's result sub-entry of its object and indicator, adding
     * the sub-entry when the content row has none.
     */
    private static void storeResult(DynamicObject content, long evalObjId, ResultObjectDTO result) {
        String unicode = evalObjId + "_" + result.getIndicatorId();
        DynamicObjectCollection resultRows = content.getDynamicObjectCollection("resultsubentryentity");
        DynamicObject resultRow = resultRows.stream().filter(sub -> unicode.equals(sub.getString("unicode")))
                .findFirst().orElseGet(() -> {
                    DynamicObject newRow = resultRows.addNew();
                    newRow.set("unicode", unicode);
                    newRow.set("evalindicatorentryid", result.getIndicatorId());
                    newRow.set("indicatortype", result.getIndicatorType());
                    newRow.set("indicatorclassify", result.getIndicatorClassify());
                    return newRow;
                });
        resultRow.set("singlechoice", result.getSingleChoice());
        resultRow.set("multiplechoice", result.getMultipleChoice());
        resultRow.set("numerical", result.getNumerical());
        resultRow.set("shortanswer", result.getEvaluate());
        resultRow.set("reason", result.getReason());
    }

    /**
     * The content's results kept in the form's page cache, or a new map when none are kept.
     */
    private static Map<Long, Map<Long, ResultObjectDTO>> getCachedResults(IFormView view, DynamicObject content) {
        Map<Long, Map<Long, ResultObjectDTO>> contentResults = BesSerializationUtils.deserialize(
                view.getPageCache().get(String.valueOf(content.getLong("contentid"))), CONTENT_RESULT_TYPE);
        return contentResults != null ? contentResults : new HashMap<>(16);
    }

    /**
     * The content row's result sub-entries by their unicode ("objectId_indicatorId").
     */
    private static Map<String, DynamicObject> getStoredResults(DynamicObject content) {
        Map<String, DynamicObject> storedResults = new HashMap<>(16);
        for (DynamicObject resultRow : content.getDynamicObjectCollection("resultsubentryentity")) {
            storedResults.put(resultRow.getString("unicode"), resultRow);
        }
        return storedResults;
    }

    private static ResultObjectDTO toResult(DynamicObject resultRow) {
        return resultRow == null ? null : EVAL_ONLINE_FORM_SERVICE.buildResultObjDTO(resultRow);
    }

    private static void setEvalStatus(IFormView paperView, String evalStatus) {
        paperView.getModel().setValue(HEAD_EVAL_STATUS, evalStatus);
        paperView.setEnable(!isFinished(evalStatus), ENTRY_ENTITY);
    }

    private static boolean isFinished(String evalStatus) {
        return "C".equals(evalStatus) || "D".equals(evalStatus);
    }

    private static boolean isShowing(IFormView paperView, DynamicObject content, String headKey, Long id) {
        return paperView != null && isSameContent(paperView, content)
                && Objects.equals(paperView.getModel().getValue(headKey), id);
    }

    private static boolean isSameContent(IFormView paperView, DynamicObject content) {
        return Objects.equals(paperView.getModel().getValue(HEAD_CONTENT_ID), content.getLong("contentid"));
    }

    /**
     * The option layout of the indicator's rows: the mobile layout on a mobile page, the
     * indicator's PC layout ("10" one option per line, "20" several) on a PC page.
     */
    private static String getLayout(String terminal, EvalContentIndicatorDTO indicator) {
        if (TERMINAL_MOBILE.equals(terminal)) {
            return "layoutMob";
        }
        return indicator == null ? null : indicator.getPclayout();
    }

    private static boolean isDireLayout(String layout) {
        return HRStringUtils.equals(layout, "20") || HRStringUtils.equals(layout, "layoutMob");
    }

    private static List<EvalContentIndicatorDTO> getIndicators(DynamicObject content) {
        String indicatorInfo = content.getString("indicatorinfo");
        return HRStringUtils.isEmpty(indicatorInfo) ? Collections.emptyList()
                : JSON.parseArray(indicatorInfo, EvalContentIndicatorDTO.class);
    }

    private static DynamicObject getContentRow(IFormView view, String contentId) {
        return view.getModel().getEntryEntity("contententryentity").stream()
                .filter(content -> HRStringUtils.equals(contentId, String.valueOf(content.getLong("contentid"))))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no evaluation content " + contentId + " on the form"));
    }
}

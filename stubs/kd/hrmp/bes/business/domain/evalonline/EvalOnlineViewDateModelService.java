/*
 * Working replacement of the sibling evaluation module's online evaluation data model service:
 * what an online evaluation form works on, read through the form. The task is the stored
 * bes_evaltask whose id the form's "evaltask" header field holds; the current content is the one
 * chosen in the form's "concombo" field (the task's first content while none is chosen); the
 * form's own content rows are its "contententryentity" rows (by "contentid"); the evaluator's
 * unsaved answers are those the form keeps in its page cache under the content id (JSON of object
 * id to indicator id to answer in response mode "1", of indicator id to object id to answer
 * otherwise). Record layout: see EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.evalonline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

public class EvalOnlineViewDateModelService {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static DynamicObject task(IFormView view) {
        return EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(view.getModel().getDataEntity().getLong("evaltask.id"));
    }

    private static DynamicObject currentContent(IFormView view, DynamicObject evalTask) {
        String contentId = view.getModel().getDataEntity().getString("concombo");
        return contentId == null || contentId.isEmpty() ? evalTask.getDynamicObjectCollection("contententryentity").get(0)
            : EvalViewDomainServiceImpl.contentOf(evalTask, Long.parseLong(contentId));
    }

    /** The form's cached answers of the content, keyed as the task's response mode lays them out. */
    private static Map<Long, Map<Long, ResultObjectDTO>> cachedAnswers(IFormView view, long contentId) {
        String cached = view.getPageCache().get(String.valueOf(contentId));
        if (cached == null || cached.isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            return MAPPER.readValue(cached, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cached answers of content " + contentId + " can't be read", e);
        }
    }

    public List<DynamicObject> getEvalAllContentByTask(IFormView view) {
        return new ArrayList<>(task(view).getDynamicObjectCollection("contententryentity"));
    }

    public List<DynamicObject> getEvalContentByIds(IFormView view, List<Long> contentIds) {
        return new EvalViewDomainServiceImpl().getContentByTask(task(view), contentIds);
    }

    public DynamicObject getEvalContentById(IFormView view, Long contentId) {
        return EvalViewDomainServiceImpl.contentOf(task(view), contentId);
    }

    /** The form's own row of the content, with its objects and results. */
    public DynamicObject getEvalContentDoById(IFormView view, long contentId) {
        return view.getModel().getEntryEntity("contententryentity").stream()
            .filter(row -> row.getLong("contentid") == contentId).findFirst().orElse(null);
    }

    public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(IFormView view) {
        DynamicObject evalTask = task(view);
        DynamicObject content = currentContent(view, evalTask);
        return EvalTaskDomainServiceImpl.getEvaluatorTypeEnumByContentObj(evalTask.getString("realorcryptonym"),
            content.getString("evalmainbody"), content.getString("specificevaluator"), content.getString("anonmode"));
    }

    public String getNoLoginSettingParam(IFormView view) {
        DynamicObject evalTask = task(view);
        DynamicObject content = currentContent(view, evalTask);
        return new EvalTaskDomainServiceImpl().getNoLoginSettingParam(evalTask.getString("realorcryptonym"),
            content.getString("specificevaluator"), content.getString("anonmode"), content.getString("nologinsetting"));
    }

    /**
     * Fills the answer from one of the form's result rows (unicode "objId_indicatorId"), with the
     * answer fields the form holds unsaved in its page cache taking precedence.
     */
    public void setResultObjDTO(long contentId, DynamicObject resultSub, ResultObjectDTO resultObjectDTO, IFormView view) {
        ResultObjectDTO saved = EvalViewDomainServiceImpl.toResult(resultSub);
        long objId = Long.parseLong(resultSub.getString("unicode").split("_")[0]);
        boolean byObject = "1".equals(task(view).getString("responsemode"));
        Map<Long, ResultObjectDTO> cached = cachedAnswers(view, contentId).get(byObject ? objId : saved.getIndicatorId());
        ResultObjectDTO answer = cached == null ? null : cached.get(byObject ? saved.getIndicatorId() : objId);
        ResultObjectDTO source = answer == null ? saved : answer;
        resultObjectDTO.setIndicatorId(saved.getIndicatorId());
        resultObjectDTO.setIndicatorType(saved.getIndicatorType());
        resultObjectDTO.setIndicatorClassify(saved.getIndicatorClassify());
        resultObjectDTO.setSingleChoice(source.getSingleChoice());
        resultObjectDTO.setMultipleChoice(source.getMultipleChoice());
        resultObjectDTO.setNumerical(source.getNumerical());
        resultObjectDTO.setEvaluate(source.getEvaluate());
        resultObjectDTO.setReason(source.getReason());
    }

    /** The object's cached answers (response mode "1"), as object id to answers; empty when none are cached. */
    public Map<Long, List<ResultObjectDTO>> getCacheResultObjectDTOMap(IFormView view, long contentId, Long objId) {
        Map<Long, List<ResultObjectDTO>> results = new LinkedHashMap<>();
        Map<Long, ResultObjectDTO> answers = cachedAnswers(view, contentId).get(objId);
        if (answers != null && !answers.isEmpty()) {
            results.put(objId, new ArrayList<>(answers.values()));
        }
        return results;
    }

    /** The cached answers to the given indicators (response mode "2"), as object id to answers. */
    public Map<Long, List<ResultObjectDTO>> getCacheResultObjectDTOMapByIndicator(IFormView view, long contentId,
        List<Long> ids) {
        Map<Long, Map<Long, ResultObjectDTO>> cached = cachedAnswers(view, contentId);
        Map<Long, List<ResultObjectDTO>> results = new LinkedHashMap<>();
        for (Long indicatorId : ids) {
            cached.getOrDefault(indicatorId, new LinkedHashMap<>())
                .forEach((objId, answer) -> results.computeIfAbsent(objId, id -> new ArrayList<>()).add(answer));
        }
        return results;
    }
}

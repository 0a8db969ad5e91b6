/*
 * Working replacement of the sibling evaluation module's evaluation view domain service contract:
 * reads evaluation tasks, contents and the evaluator's sub-tasks from the store, and builds the
 * sub-task updates for the evaluator's answers. The record layout is described in
 * EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * Callers name the evaluator by the sub-task field that getEvalSubTaskFieldByEnum returns, plus
 * that field's value, passed either as subTaskField and fieldValue or as the two elements of
 * fieldAndValue; the responseMode argument decides how the returned answer maps are nested.
 */
public interface EvalViewDomainService {

    DynamicObject getEvalTaskWithAllContent(Long evalTaskId);

    EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalTaskId);

    List<DynamicObject> getContentByTask(DynamicObject evalTask, List<Long> contentIds);

    String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum evaluatorType, String evaluatorIdType, boolean... outsider);

    List<Long> getAllEvalContByEvaluator(Long evalTaskId, String subTaskField, Object fieldValue);

    Map<Long, String> getEvalSubStatusWithObjEntry(Long evalTaskId, Long evalContentId, String evalObjType,
        String subTaskField, Object fieldValue);

    Map<Long, String> getEvalStatusWithContent(Long evalTaskId, List<Long> evalContentIds, String realType,
        LoginParamDTO loginParam, String subTaskField, Object fieldValue);

    List<DynamicObject> getEvalObjByEntryId(DynamicObject content, Map<Long, String> evalSubStatusMap);

    List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject content);

    Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject content);

    Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject content);

    Map<Long, ResultObjectDTO> getEvalSubResultEntry(long evalTaskId, long evalContentId, String evalObjType,
        String responseMode, long evalObjId, Object... fieldAndValue);

    Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> getEvalSubResultEntryBySubTask(long evalTaskId,
        List<DynamicObject> contents, String responseMode, Object... fieldAndValue);

    void updateEvalObjByEntry(long evalTaskId, long evalContentId, String evalObjType, Long evalObjId,
        Map<Long, List<ResultObjectDTO>> resultMap, Object... fieldAndValue);

    List<DynamicObject> mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType, LoginParamDTO loginParam,
        Map<Long, Map<Long, List<ResultObjectDTO>>> contentResultMap, Map<Long, Map<Long, String>> contentStatusMap,
        DynamicObject evalTask, DynamicObject content, Boolean newSubTask);
}

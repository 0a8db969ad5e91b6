/*
 * Evaluation task work: sending messages to chosen evaluators of tasks.
 */
package kd.sihc.soeem.business.domain.task;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IEvalTaskDomainService {

    Map<String, Object> sendMsgByEvaluators(List<Long> taskIds, Long msgTempId, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds, boolean isSendMul);
}

/*
 * Sending evaluation-task messages: whether tasks need one, which template an operation uses, and
 * the send forms for all or chosen evaluators.
 */
package kd.sihc.soeem.business.domain.msg;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

public interface IEvalMsgSendDomainService {

    boolean isNeedSendMsg(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum);

    Long mateMsgTemp(EvalMsgOpEnum evalMsgOpEnum);

    Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum);

    Map<String, Object> send(List<Long> taskIds, Long msgTempId, EvalMsgOpEnum evalMsgOpEnum);

    Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds);

    Map<String, Object> send(List<Long> taskIds, Long msgTempId, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds);
}

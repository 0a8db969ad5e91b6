/*
 * Sends the evaluation-begin messages for the given tasks to the given outside and inside
 * evaluators, limited to the given contents.
 */
package kd.sihc.soeem.business.domain.task;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;

/**
 * 评估任务领域类
 *
 */
public class EvalTaskDomainService  implements IEvalTaskDomainService {

    /**
     * 按评估人发送消息
     * @param taskIds 任务ids
     * @param msgTempId 消息模版
     * @param realOutsiderIds 任务外部评估人
     * @param realInnerIds 任务内部评估人
     * @param contIds 任务内容
     * @param isSendMul 是否允许重复发送
     * @return 消息发送结果
     */
    @Override
    public Map<String, Object> sendMsgByEvaluators(List<Long> taskIds, Long msgTempId, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds, boolean isSendMul) {
        // The map always carries success "true" and no other key; nothing that happens in the send
        // changes it.
        Map<String, Object> resMap = Maps.newHashMapWithExpectedSize(16);
        resMap.put("success", "true");

        EvalMsgSendDomainService evalMsgSendDomainService = new EvalMsgSendDomainService();
        // The flag only chooses between send and sendNoRepeat; both get the BEGIN operation and
        // identical arguments.
        if(isSendMul){
            evalMsgSendDomainService.send(taskIds, msgTempId, EvalMsgOpEnum.BEGIN, realOutsiderIds, realInnerIds, contIds);
        }else{
            evalMsgSendDomainService.sendNoRepeat(taskIds, msgTempId, EvalMsgOpEnum.BEGIN, realOutsiderIds, realInnerIds, contIds);
        }
        return resMap;
    }

}

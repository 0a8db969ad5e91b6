/*
 * Stand-in for the evaluation module's message sender. For each content row of the given tasks
 * (only the rows in contIds where those are given) and each evaluator of the row (outside ones in
 * realoutsidersubentry, inside ones in evaluatorrealsubentry; only the given ids where a form takes
 * id sets), it fills the template texts of each send channel with the task's values, through a
 * scene field map of placeholders to task field paths, and hands the message to the platform's
 * message outbox. A field path is read from the task, except that "contententryentity." paths are
 * read from the content row and "realoutsidersubentry." / "evaluatorrealsubentry." paths from the
 * evaluator (and are empty for an evaluator of the other kind).
 */
package kd.hrmp.bes.business.domain.msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.MessageOutbox;
import kd.bos.message.MessageOutbox.Message;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

public class BesEvalMsgSendDomainService {

    private static final Log LOG = LogFactory.getLog(BesEvalMsgSendDomainService.class);

    private static final HRBaseServiceHelper TASK_SERVICE = new HRBaseServiceHelper("soeem_evaltask");

    private static final String CONTENT_ENTRY = "contententryentity";
    private static final String OUTSIDER_ENTRY = "realoutsidersubentry";
    private static final String INNER_ENTRY = "evaluatorrealsubentry";

    /**
     * Whether any of the tasks has a content row set to send the notice message ("evalnoticemsg")
     * with a template of the operation's use scene.
     */
    public boolean isNeedSendMsg(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum) {
        if (HRCollUtil.isEmpty(taskIds)) {
            return false;
        }
        DynamicObject[] tasks = TASK_SERVICE.query("contententryentity.evalnoticemsg,contententryentity.msgtemplate",
            new QFilter("id", "in", taskIds).toArray());
        for (DynamicObject task : tasks) {
            for (DynamicObject content : task.getDynamicObjectCollection(CONTENT_ENTRY)) {
                if (content.getBoolean("evalnoticemsg")
                    && evalMsgOpEnum.getUseSceneId().longValue() == content.getLong("msgtemplate.usescene.id")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Each content row's own template texts, filled through the field map of its template's use scene. */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum evalMsgOpEnum,
        Map<String, Map<String, String>> scene2SceneFieldMap, String appKey) {
        return doSend(tasks, BesEvalMsgSendDomainService::rowTemplate, sceneFieldMapOf(scene2SceneFieldMap), evalMsgOpEnum,
            null, null, appKey, null, false);
    }

    /** The given template for every content row. */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO evalMsgTempDO, EvalMsgOpEnum evalMsgOpEnum,
        Map<String, String> sceneFieldMap, String appKey) {
        return doSend(tasks, content -> evalMsgTempDO, content -> sceneFieldMap, evalMsgOpEnum, null, null, appKey, null, false);
    }

    /** As the first send, for the chosen evaluators only (and the content rows in contIds where given). */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds,
        Set<Long> realInnerIds, Map<String, Map<String, String>> scene2SceneFieldMap, String appKey, Set<Long> contIds) {
        return doSend(tasks, BesEvalMsgSendDomainService::rowTemplate, sceneFieldMapOf(scene2SceneFieldMap), evalMsgOpEnum,
            given(realOutsiderIds), given(realInnerIds), appKey, contIds, false);
    }

    /** As the second send, for the chosen evaluators only (and the content rows in contIds where given). */
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO evalMsgTempDO, EvalMsgOpEnum evalMsgOpEnum,
        Set<Long> realOutsiderIds, Set<Long> realInnerIds, Map<String, String> sceneFieldMap, String appKey, Set<Long> contIds) {
        return doSend(tasks, content -> evalMsgTempDO, content -> sceneFieldMap, evalMsgOpEnum, given(realOutsiderIds),
            given(realInnerIds), appKey, contIds, false);
    }

    /** As the send above, but an evaluator who already has the message on a channel is not sent it again. */
    public Map<String, Object> sendNoRepeat(DynamicObject[] tasks, EvalMsgTempDO evalMsgTempDO, EvalMsgOpEnum evalMsgOpEnum,
        Set<Long> realOutsiderIds, Set<Long> realInnerIds, Map<String, String> sceneFieldMap, String appKey, Set<Long> contIds) {
        return doSend(tasks, content -> evalMsgTempDO, content -> sceneFieldMap, evalMsgOpEnum, given(realOutsiderIds),
            given(realInnerIds), appKey, contIds, true);
    }

    /**
     * Sends to the evaluators of the chosen kind in the id set, or to all of them when the set is null.
     * A content row without a field map (no template of a mapped scene) sends nothing. The result
     * holds the number of messages sent ("count") and the messages ("messages").
     */
    private Map<String, Object> doSend(DynamicObject[] tasks, Function<DynamicObject, EvalMsgTempDO> templateOf,
        Function<DynamicObject, Map<String, String>> fieldMapOf, EvalMsgOpEnum evalMsgOpEnum, Set<Long> outsiderIds,
        Set<Long> innerIds, String appKey, Set<Long> contIds, boolean noRepeat) {
        Map<String, Set<Long>> kinds = new LinkedHashMap<>();
        kinds.put(OUTSIDER_ENTRY, outsiderIds);
        kinds.put(INNER_ENTRY, innerIds);
        List<Message> sent = new ArrayList<>();
        for (DynamicObject task : tasks) {
            for (DynamicObject content : task.getDynamicObjectCollection(CONTENT_ENTRY)) {
                if (HRCollUtil.isNotEmpty(contIds) && !contIds.contains(content.getLong("id"))) {
                    continue;
                }
                Map<String, String> fieldMap = fieldMapOf.apply(content);
                if (fieldMap == null) {
                    LOG.info("BesEvalMsgSendDomainService no scene field map for content {} of task {}", content.getLong("id"), task.getLong("id"));
                    continue;
                }
                EvalMsgTempDO template = templateOf.apply(content);
                for (Map.Entry<String, Set<Long>> kind : kinds.entrySet()) {
                    for (DynamicObject evaluator : content.getDynamicObjectCollection(kind.getKey())) {
                        if (kind.getValue() != null && !kind.getValue().contains(evaluator.getLong("id"))) {
                            continue;
                        }
                        String bizKey = String.join("/", appKey, evalMsgOpEnum.name(), task.getString("id"), content.getString("id"),
                            kind.getKey(), evaluator.getString("id"));
                        Map<String, String> values = new HashMap<>();
                        fieldMap.forEach((placeholder, path) -> values.put(placeholder, valueOf(path, task, content, kind.getKey(), evaluator)));
                        for (String channel : channels(template.getSendChannel())) {
                            Message message = message(channel, template, kind.getKey(), evaluator, values, bizKey);
                            if (message == null || noRepeat && MessageOutbox.sent().stream()
                                .anyMatch(old -> old.bizKey().equals(bizKey) && old.channel().equals(channel))) {
                                continue;
                            }
                            MessageOutbox.send(message);
                            sent.add(message);
                        }
                    }
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("count", sent.size());
        result.put("messages", sent);
        return result;
    }

    /** The message of one channel, or null when the evaluator has no address or the template no text there. */
    private static Message message(String channel, EvalMsgTempDO template, String kind, DynamicObject evaluator,
        Map<String, String> values, String bizKey) {
        boolean outsider = OUTSIDER_ENTRY.equals(kind);
        String receiver;
        String title = null;
        String text;
        switch (channel) {
            case "email":
                receiver = evaluator.getString(outsider ? "evaloroutemail" : "inevaluator.email");
                title = fill(template.getEmailTheme(), values);
                text = fill(template.getEmailRichText_tag(), values);
                break;
            case "sms":
                receiver = evaluator.getString(outsider ? "evalorouttel" : "inevaluator.phone");
                text = fill(template.getSmsTemplate(), values);
                break;
            case "system":
                // Outside evaluators are no users of the system, so they get no system messages.
                long userId = outsider ? 0L : evaluator.getLong("inevaluator.id");
                receiver = userId == 0L ? null : String.valueOf(userId);
                text = fill(template.getSysTemplate(), values);
                break;
            default:
                LOG.warn("BesEvalMsgSendDomainService unknown send channel {}", channel);
                return null;
        }
        if (HRStringUtils.isBlank(receiver) || HRStringUtils.isBlank(text)) {
            return null;
        }
        return new Message(channel, receiver, title, text, bizKey);
    }

    private static String fill(String text, Map<String, String> values) {
        if (text == null) {
            return null;
        }
        String filled = text;
        for (Map.Entry<String, String> value : values.entrySet()) {
            filled = filled.replace(value.getKey(), value.getValue());
        }
        return filled;
    }

    private static String valueOf(String path, DynamicObject task, DynamicObject content, String kind, DynamicObject evaluator) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value;
        if (CONTENT_ENTRY.equals(head)) {
            value = content.get(path.substring(dot + 1));
        } else if (kind.equals(head)) {
            value = evaluator.get(path.substring(dot + 1));
        } else if (OUTSIDER_ENTRY.equals(head) || INNER_ENTRY.equals(head)) {
            value = null;
        } else {
            value = task.get(path);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            return record.getString(record.containsProperty("name") ? "name" : "id");
        }
        return value == null ? "" : value.toString();
    }

    private static List<String> channels(String sendChannel) {
        List<String> channels = new ArrayList<>();
        if (sendChannel != null) {
            for (String channel : sendChannel.split(",")) {
                if (!channel.isBlank()) {
                    channels.add(channel.trim());
                }
            }
        }
        return channels;
    }

    private static EvalMsgTempDO rowTemplate(DynamicObject content) {
        EvalMsgTempDO template = new EvalMsgTempDO();
        template.setSendChannel(content.getString("sendchannel"));
        template.setEmailTheme(content.getString("emailtheme"));
        template.setEmailRichText_tag(content.getString("emailrichtext_tag"));
        template.setSmsTemplate(content.getString("smstemplate"));
        template.setSysTemplate(content.getString("systemplate"));
        return template;
    }

    /** The field map of the use scene of each content row's template. */
    private static Function<DynamicObject, Map<String, String>> sceneFieldMapOf(Map<String, Map<String, String>> scene2SceneFieldMap) {
        return content -> scene2SceneFieldMap.get(String.valueOf(content.getLong("msgtemplate.usescene.id")));
    }

    /** A form that takes id sets sends to no evaluator of a kind whose set is not given. */
    private static Set<Long> given(Set<Long> ids) {
        return ids == null ? Set.of() : ids;
    }
}

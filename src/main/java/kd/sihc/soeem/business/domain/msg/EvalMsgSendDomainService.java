/*
 * Sends evaluation-task messages by loading task records from soeem_evaltask, working out which
 * message template or templates apply, and passing tasks, template data and scene field maps to a
 * BesEvalMsgSendDomainService that does the sending under module key "soeem". Every send variant
 * follows the same order: check recipient sets where they are given, load tasks through queryTask,
 * resolve template data, then delegate. Template data comes either from the soebs
 * IEvalMsgTempService "getMsgTemps" call for one given template id, or from the template use
 * scenes on each task's content rows. Empty input anywhere on that path ends with a null result,
 * not an empty map. The static helpers below are created once and shared by every call.
 */
package kd.sihc.soeem.business.domain.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.msg.BesEvalMsgSendDomainService;
import kd.hrmp.bes.business.domain.msg.EvalMsgTempDO;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

public class EvalMsgSendDomainService implements IEvalMsgSendDomainService {

    private static final Log LOG = LogFactory.getLog(EvalMsgSendDomainService.class);

    /**
     * Query helper bound to the soeem_evaltask entity; queryTask is its only user here.
     */
    private static final HRBaseServiceHelper TASK_SERVICE = new HRBaseServiceHelper("soeem_evaltask");

    /**
     * Query helper bound to the template use scenes (soebs_msgusescene); each scene lists in its
     * grid the placeholders that templates of that scene may hold and the task field filling each.
     */
    private static final HRBaseServiceHelper USE_SCENE_SERVICE = new HRBaseServiceHelper("soebs_msgusescene");

    /**
     * Single delegate that every public method forwards to, so the rules for building and
     * dispatching messages are kept there.
     */
    private static final BesEvalMsgSendDomainService BES_EVAL_MSG_SEND_DOMAIN_SERVICE = new BesEvalMsgSendDomainService();

    @Override
    public boolean isNeedSendMsg(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum) {
        // The decision is left entirely to the delegate; this class adds no checks of its own.
        return BES_EVAL_MSG_SEND_DOMAIN_SERVICE.isNeedSendMsg(taskIds, evalMsgOpEnum);
    }

    @Override
    public Long mateMsgTemp(EvalMsgOpEnum evalMsgOpEnum) {
        // Keeps only enabled templates of the operation's use scene. These are ANDed with the
        // organisation filter below.
        QFilter usesSceneQF = new QFilter("usescene.id", "=", evalMsgOpEnum.getUseSceneId());
        QFilter enableQF = new QFilter("enable", "=", "1");

        // 按消息模板的业务组织过滤
        long createOrg = RequestContext.get().getOrgId();
        // The organisation comes from the current RequestContext, so the same operation can match
        // a different template when called under another org.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", createOrg);

        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs","IEvalMsgTempService",
                "getMsgTemps", new Object[] { usesSceneQF.and(enableQF).and(orgFilter) });

        LOG.info("EvalMsgSendDomainService mateMsgTemp result size ：{}", result.length);

        // When several templates match, the first one returned is used; no match gives null, so
        // callers must handle a null template id.
        return result.length > 0 ? Long.valueOf(result[0].getLong("id")) : null;
    }

    @Override
    public Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum) {
        // Unknown or empty task ids end here with null, before any template work is done.
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }
        // 消息模版处理
        List<Long> useSceneIds = new ArrayList<>(10);
        // Only tasks whose realorcryptonym is "1" add scene ids, one per content row, so the list
        // may hold duplicates. For example, two rows using the same template add the same scene id
        // twice. Tasks with other values add nothing but are still passed to the delegate.
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {
                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {
                    useSceneIds.add(content.getLong("msgtemplate.usescene.id"));
                }
            }
        }
        // Builds one field map per scene so the delegate can fill each content row using that
        // row's own template scene.
        Map<String, Map<String, String>> scene2SceneFieldMap = constructSceneFieldMap(useSceneIds);
        return BES_EVAL_MSG_SEND_DOMAIN_SERVICE.send(tasks, evalMsgOpEnum, scene2SceneFieldMap, "soeem");
    }

    @Override
    public Map<String, Object> send(List<Long> taskIds, Long msgTempId, EvalMsgOpEnum evalMsgOpEnum) {

        // Tasks are loaded before the template, so a missing task returns null even when the
        // template id is valid.
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }
        // 消息模版处理
        QFilter idQF = new QFilter("id", "=", msgTempId);
        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs","IEvalMsgTempService",
                "getMsgTemps", new Object[] { idQF });

        LOG.info("EvalMsgSendDomainService send1 result size：{}", result.length);
        if (Objects.isNull(result) || result.length == 0) {
            return null;
        }
        DynamicObject msgTemp = result[0];
        // Only the channel and the email, SMS and system template texts are copied into the DO; no
        // other template field reaches the delegate.
        EvalMsgTempDO evalMsgTempDO = new EvalMsgTempDO();
        evalMsgTempDO.setSendChannel(msgTemp.getString("sendchannel"));
        evalMsgTempDO.setEmailTheme(msgTemp.getString("emailtheme"));
        evalMsgTempDO.setEmailRichText_tag(msgTemp.getString("emailrichtext_tag"));
        evalMsgTempDO.setSmsTemplate(msgTemp.getString("smstemplate"));
        evalMsgTempDO.setSysTemplate(msgTemp.getString("systemplate"));
        // Only this template's scene is mapped, so a single field map serves every task.
        Map<String, String> sceneFieldMap = constructSceneFieldMap(Long.valueOf(msgTemp.getLong("usescene.id")));
        return BES_EVAL_MSG_SEND_DOMAIN_SERVICE.send(tasks, evalMsgTempDO, evalMsgOpEnum, sceneFieldMap, "soeem");
    }

    @Override
    public Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds) {

        // Returns null without querying anything when both recipient sets are null or empty; one
        // non-empty set is enough to continue.
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }
        LOG.info("EvalMsgSendDomainService send3 realOutsiderIds:{}", realOutsiderIds);
        LOG.info("EvalMsgSendDomainService send3 realInnerIds:{}", realInnerIds);
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }
        // 消息模版处理
        List<Long> useSceneIds = new ArrayList<>(10);
        // Collects scene ids the same way as the two-argument send, with the same skip for tasks
        // whose realorcryptonym is not "1".
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {
                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {
                    useSceneIds.add(content.getLong("msgtemplate.usescene.id"));
                }
            }
        }
        Map<String, Map<String, String>> scene2SceneFieldMap = constructSceneFieldMap(useSceneIds);
        // The recipient sets and contIds are passed on unchanged, so any selection of recipients
        // or content rows happens in the delegate.
        return BES_EVAL_MSG_SEND_DOMAIN_SERVICE.send(tasks, evalMsgOpEnum, realOutsiderIds, realInnerIds, scene2SceneFieldMap, "soeem", contIds);

    }

    @Override
    public Map<String, Object> send(List<Long> taskIds, Long msgTempId, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds) {

        // The same recipient guard as the five-argument send, checked before the task query and
        // the template lookup.
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }
        LOG.info("EvalMsgSendDomainService send4 realOutsiderIds:{}", realOutsiderIds);
        LOG.info("EvalMsgSendDomainService send4 realInnerIds:{}", realInnerIds);
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }
        // 消息模版处理
        QFilter idQF = new QFilter("id", "=", msgTempId);
        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs","IEvalMsgTempService",
                "getMsgTemps", new Object[] { idQF });
        LOG.info("EvalMsgSendDomainService send2 result size：{}", result.length);
        if (Objects.isNull(result) || result.length == 0) {
            return null;
        }
        // The DO copy below repeats the other template-based sends field for field; a new template
        // field must be added in all three places.
        DynamicObject msgTemp = result[0];
        EvalMsgTempDO evalMsgTempDO = new EvalMsgTempDO();
        evalMsgTempDO.setSendChannel(msgTemp.getString("sendchannel"));
        evalMsgTempDO.setEmailTheme(msgTemp.getString("emailtheme"));
        evalMsgTempDO.setEmailRichText_tag(msgTemp.getString("emailrichtext_tag"));
        evalMsgTempDO.setSmsTemplate(msgTemp.getString("smstemplate"));
        evalMsgTempDO.setSysTemplate(msgTemp.getString("systemplate"));

        Map<String, String> sceneFieldMap = constructSceneFieldMap(Long.valueOf(msgTemp.getLong("usescene.id")));
        // The delegate receives the single scene map together with the recipient sets and contIds.
        return BES_EVAL_MSG_SEND_DOMAIN_SERVICE.send(tasks, evalMsgTempDO, evalMsgOpEnum, realOutsiderIds, realInnerIds, sceneFieldMap, "soeem", contIds);

    }

    /**
     * @Description 批量发送消息服务方法，过滤重复消息
     * @Param [taskIds, msgTempId, evalMsgOpEnum, realOutsiderIds, realInnerIds, contIds]
     * @return java.util.Map<java.lang.String,java.lang.Object>
     **/
    public Map<String, Object> sendNoRepeat(List<Long> taskIds, Long msgTempId, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Set<Long> contIds) {

        // Preparation matches the six-argument send step by step. Only the final delegate call
        // differs.
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }
        LOG.info("EvalMsgSendDomainService sendNoRepeat realOutsiderIds:{}", realOutsiderIds);
        LOG.info("EvalMsgSendDomainService sendNoRepeat realInnerIds:{}", realInnerIds);
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }
        // 消息模版处理
        QFilter idQF = new QFilter("id", "=", msgTempId);
        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc", "soebs","IEvalMsgTempService",
                "getMsgTemps", new Object[] { idQF });
        LOG.info("EvalMsgSendDomainService sendNoRepeat result size：{}", result.length);
        if (Objects.isNull(result) || result.length == 0) {
            return null;
        }
        DynamicObject msgTemp = result[0];
        EvalMsgTempDO evalMsgTempDO = new EvalMsgTempDO();
        evalMsgTempDO.setSendChannel(msgTemp.getString("sendchannel"));
        evalMsgTempDO.setEmailTheme(msgTemp.getString("emailtheme"));
        evalMsgTempDO.setEmailRichText_tag(msgTemp.getString("emailrichtext_tag"));
        evalMsgTempDO.setSmsTemplate(msgTemp.getString("smstemplate"));
        evalMsgTempDO.setSysTemplate(msgTemp.getString("systemplate"));

        Map<String, String> sceneFieldMap = constructSceneFieldMap(Long.valueOf(msgTemp.getLong("usescene.id")));
        // Calls the delegate's sendNoRepeat instead of send; every other argument is the same as
        // in the six-argument send.
        return BES_EVAL_MSG_SEND_DOMAIN_SERVICE.sendNoRepeat(tasks, evalMsgTempDO, evalMsgOpEnum, realOutsiderIds, realInnerIds,
            sceneFieldMap, "soeem", contIds);

    }

    /**
     * Builds, for each use scene id (keyed as text), the map of the scene's placeholders to the
     * task field paths that fill them, read from the scene's sceneentryentity rows. A scene without
     * a record gets no map.
     */
    private Map<String, Map<String, String>> constructSceneFieldMap(List<Long> useSceneIds) {
        Map<String, Map<String, String>> scene2SceneFieldMap = new HashMap<>(16);
        Set<Long> sceneIds = new LinkedHashSet<>(useSceneIds);
        DynamicObject[] useScenes = USE_SCENE_SERVICE.query("id,sceneentryentity.placeholder,sceneentryentity.taskfield",
                new QFilter("id", "in", sceneIds).toArray());
        for (DynamicObject useScene : useScenes) {
            Map<String, String> sceneFieldMap = new LinkedHashMap<>(16);
            for (DynamicObject row : useScene.getDynamicObjectCollection("sceneentryentity")) {
                sceneFieldMap.put(row.getString("placeholder"), row.getString("taskfield"));
            }
            scene2SceneFieldMap.put(String.valueOf(useScene.getLong("id")), sceneFieldMap);
        }
        return scene2SceneFieldMap;
    }

    /**
     * The placeholder to task field map of one use scene.
     */
    private Map<String, String> constructSceneFieldMap(Long useSceneId) {
        List<Long> useSceneIds = new ArrayList<>(1);
        useSceneIds.add(useSceneId);
        return constructSceneFieldMap(useSceneIds).get(String.valueOf(useSceneId));
    }

    /**
     * 查询任务
     */
    public DynamicObject[] queryTask(List<Long> taskIds) {
        // Loads task header fields together with content rows and their outsider and evaluator
        // sub-entries in one query. The delegate reads these fields from the loaded objects, so
        // removing a name from this list leaves that field unloaded.
        return TASK_SERVICE.query("name,startdate,planenddate,realorcryptonym,contententryentity,contententryentity.contentname,"
                + "contententryentity.msgtemplate,contententryentity.specificevaluator,contententryentity.evalnoticemsg,"
                + "contententryentity.sendchannel,contententryentity.emailtheme,contententryentity.emailrichtext_tag,"
                + "contententryentity.smstemplate,contententryentity.systemplate,contententryentity.realoutsidersubentry,realoutsidersubentry.evaloroutemail,"
                + "realoutsidersubentry.evalorouttel,realoutsidersubentry.evaloroutname,contententryentity.evaluatorrealsubentry,"
                + "evaluatorrealsubentry.outevaluator_tag,evaluatorrealsubentry.evalbody,evaluatorrealsubentry.inevaluator",
                new QFilter("id", "in", taskIds).toArray());
    }
}

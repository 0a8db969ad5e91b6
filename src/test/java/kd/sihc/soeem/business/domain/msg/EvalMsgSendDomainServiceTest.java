/*
 * Tests message sending for evaluation tasks. Each test starts from one message scene whose
 * placeholders map to task fields, one enabled SMS row template of the current org, and two
 * real-name tasks. A template is matched by scene, org and enable flag. Messages go out per
 * channel: the outside evaluator is reached by phone or email, and the inside evaluator by the
 * user's email or user id, with placeholders filled from the task. Sends can be narrowed to chosen
 * outside evaluators, inside evaluators and contents, and the no-repeat variants skip recipients
 * already sent to.
 */
package kd.sihc.soeem.business.domain.msg;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.MessageOutbox;
import kd.bos.message.MessageOutbox.Message;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.sihc.soeem.business.domain.task.EvalTaskDomainService;

class EvalMsgSendDomainServiceTest {

    private static final EvalMsgOpEnum BEGIN = EvalMsgOpEnum.BEGIN;
    private final EvalMsgSendDomainService service = new EvalMsgSendDomainService();
    private DynamicObject rowTemp;
    private long realTask;
    private long otherTask;

    @BeforeEach
    void setUp() {
        // The store and the outbox are cleared so that each test counts only its own records and
        // messages; org 100 is the org the templates below are created in.
        HRBaseServiceHelper.clearStore();
        MessageOutbox.clear();
        RequestContext.get().setOrgId(100L);
        DynamicObject scene = new DynamicObject("soebs_msgusescene");
        scene.set("id", BEGIN.getUseSceneId());
        // Each pair maps a placeholder to a task field path. Placeholders under a content row
        // resolve per recipient, so an outsider's mail shows the outsider's name for {out} and
        // nothing for {in}.
        String[][] fields = {{"{task}", "name"}, {"{end}", "planenddate"}, {"{cont}", "contententryentity.contentname"},
            {"{out}", "realoutsidersubentry.evaloroutname"}, {"{in}", "evaluatorrealsubentry.inevaluator"}};
        for (String[] field : fields) {
            DynamicObject row = scene.getDynamicObjectCollection("sceneentryentity").addNew();
            row.set("placeholder", field[0]);
            row.set("taskfield", field[1]);
        }
        save(scene);
        rowTemp = template(100L, "1", "sms", "row {task}");
        // Content ids 11 and 21 give outsider ids 12 and 22, insider ids 13 and 23, and user ids
        // 18 and 28.
        realTask = task("Q3 review", "1", 11L, rowTemp);
        otherTask = task("Secret", "1", 21L, rowTemp);
    }

    private static long save(DynamicObject record) {
        return (Long) new HRBaseServiceHelper(record.getDynamicObjectType().getName()).saveOne(record);
    }

    private static DynamicObject template(long org, String enable, String channel, String sms) {
        DynamicObject temp = new DynamicObject("soebs_msgtemplate");
        temp.set("usescene", BEGIN.getUseSceneId());
        temp.set("enable", enable);
        temp.set("createorg", org);
        temp.set("sendchannel", channel);
        temp.set("smstemplate", sms);
        temp.set("emailtheme", "{task} begins");
        temp.set("emailrichtext_tag", "<p>{out}{in}: {cont} by {end}</p>");
        temp.set("systemplate", "{in}, evaluate {cont}");
        save(temp);
        return temp;
    }

    /** A task with one content row (id contId) having outsider contId+1 and insider contId+2. */
    private long task(String name, String real, long contId, DynamicObject rowTemp) {
        // Here a realorcryptonym of "1" marks a real-name task. The outsider's phone is "555-"
        // plus the content id, so each task's SMS goes to a distinct number.
        DynamicObject task = new DynamicObject("soeem_evaltask");
        task.set("name", name);
        task.set("realorcryptonym", real);
        task.set("planenddate", Date.valueOf("2025-06-30"));
        DynamicObject cont = task.getDynamicObjectCollection("contententryentity").addNew();
        cont.set("id", contId);
        cont.set("contentname", "Leadership");
        cont.set("msgtemplate", rowTemp);
        cont.set("evalnoticemsg", true);
        cont.set("sendchannel", rowTemp.get("sendchannel"));
        cont.set("smstemplate", rowTemp.get("smstemplate"));
        DynamicObject out = cont.getDynamicObjectCollection("realoutsidersubentry").addNew();
        out.set("id", contId + 1);
        out.set("evaloroutname", "Ann");
        out.set("evaloroutemail", "ann@mail.test");
        out.set("evalorouttel", "555-" + contId);
        // The inside evaluator's user has an email but no phone, so SMS reaches only the outsider,
        // while system messages go to the user id, contId + 7.
        DynamicObject user = new DynamicObject("bos_user");
        user.set("id", contId + 7);
        user.set("name", "Bob");
        user.set("email", "bob@mail.test");
        DynamicObject in = cont.getDynamicObjectCollection("evaluatorrealsubentry").addNew();
        in.set("id", contId + 2);
        in.set("inevaluator", user);
        return save(task);
    }

    private static List<String> outbox() {
        // Renders each sent message as channel>receiver:title|content; SMS and system messages
        // carry no title, so that part shows null.
        return MessageOutbox.sent().stream().map(m -> m.channel() + ">" + m.receiver() + ":" + m.title() + "|" + m.content()).toList();
    }

    @Test
    void matesFirstEnabledTemplateOfSceneInCurrentOrg() {
        template(100L, "0", "sms", "off");
        template(200L, "1", "sms", "other org");
        // The disabled template and the template of org 200 are skipped. Org 300 has no template
        // for the scene, so nothing matches.
        assertEquals(rowTemp.getLong("id"), service.mateMsgTemp(BEGIN));
        RequestContext.get().setOrgId(300L);
        assertNull(service.mateMsgTemp(BEGIN));
    }

    @Test
    void sendsRowTemplatesOfRealNameTasksOnly() {
        // The anonymous task's row template has a scene that no real-name task maps.
        DynamicObject otherScene = template(100L, "1", "sms", "other {task}");
        otherScene.set("usescene", 2020L);
        save(otherScene);
        // The third task is not real-name and its template has a different scene, so only the row
        // templates of the two real-name tasks are sent, each as one SMS to the outsider; an
        // unknown task id gives null.
        Map<String, Object> result = service.send(List.of(realTask, otherTask, task("Third", "2", 31L, otherScene)), BEGIN);
        assertEquals(List.of("sms>555-11:null|row Q3 review", "sms>555-21:null|row Secret"), outbox());
        assertEquals(2, result.get("count"));
        assertNull(service.send(List.of(-1L), BEGIN));
    }

    @Test
    void sendsGivenTemplateOnItsChannels() {
        long temp = template(100L, "1", "email,system", null).getLong("id");
        service.send(List.of(realTask), temp, BEGIN);
        // Email goes to both evaluators with the theme as title; the system message goes to user
        // id 18, which is 11 + 7.
        assertEquals(List.of("email>ann@mail.test:Q3 review begins|<p>Ann: Leadership by 2025-06-30</p>",
            "email>bob@mail.test:Q3 review begins|<p>Bob: Leadership by 2025-06-30</p>", "system>18:null|Bob, evaluate Leadership"), outbox());
        assertNull(service.send(List.of(realTask), -1L, BEGIN));
    }

    @Test
    void sendsToChosenEvaluatorsOfChosenContents() {
        long temp = template(100L, "1", "sms,email", "{task} for {out}{in}").getLong("id");
        List<Long> tasks = List.of(realTask, otherTask);
        // Outsiders 12 and 22 are chosen, but contents are limited to 11, so outsider 22 of
        // content 21 gets nothing. With no template given, each content's row template is used.
        service.send(tasks, BEGIN, Set.of(12L, 22L), null, Set.of(11L));
        assertEquals(List.of("sms>555-11:null|row Q3 review"), outbox());
        MessageOutbox.clear();
        // A null content set means every content: insider 13 gets only email, having no phone, and
        // outsider 22 gets both SMS and email.
        service.send(tasks, temp, BEGIN, Set.of(22L), Set.of(13L), null);
        assertEquals(List.of("email>bob@mail.test:Q3 review begins|<p>Bob: Leadership by 2025-06-30</p>",
            "sms>555-21:null|Secret for Ann", "email>ann@mail.test:Secret begins|<p>Ann: Leadership by 2025-06-30</p>"), outbox());
        MessageOutbox.clear();
        EvalTaskDomainService taskService = new EvalTaskDomainService();
        assertEquals(Map.of("success", "true"), taskService.sendMsgByEvaluators(tasks, temp, Set.of(12L), null, Set.of(11L), false));
        // With false, this call repeats no recipient: outsider 12 already got both messages and
        // outsider 22 lies outside content 11, so the outbox still holds the first call's two.
        taskService.sendMsgByEvaluators(tasks, temp, Set.of(12L, 22L), null, Set.of(11L), false);
        assertEquals(List.of("sms>555-11:null|Q3 review for Ann", "email>ann@mail.test:Q3 review begins|<p>Ann: Leadership by 2025-06-30</p>"), outbox());
        // With true, the same recipients are sent to again, adding two messages for four in all.
        taskService.sendMsgByEvaluators(tasks, temp, Set.of(12L), null, Set.of(11L), true);
        assertEquals(4, outbox().size());
    }

    @Test
    void repeatedSendNoRepeatSendsNothingNew() {
        long temp = template(100L, "1", "sms,system", "{task}").getLong("id");
        // Outsider 12 gets the SMS and insider 13 the system message. The second run finds both
        // already sent and returns an empty message list.
        assertEquals(2, service.sendNoRepeat(List.of(realTask), temp, BEGIN, Set.of(12L), Set.of(13L), null).get("count"));
        Map<String, Object> again = service.sendNoRepeat(List.of(realTask), temp, BEGIN, Set.of(12L), Set.of(13L), null);
        assertEquals(List.of(), again.get("messages"));
        assertEquals(2, MessageOutbox.sent().size());
    }

    @Test
    void noRecipientsGivesNullWithoutSending() {
        // An empty recipient set, or no tasks at all, gives null and sends nothing.
        assertNull(service.send(List.of(realTask), BEGIN, Set.of(), null, null));
        assertNull(service.sendNoRepeat(null, 1L, BEGIN, null, Set.of(), null));
        assertTrue(outbox().isEmpty());
    }

    @Test
    void needsMessageWhenANoticeRowUsesTheOperationsScene() {
        // This is true when any given task has a notice row for the operation's scene. Once
        // realTask's only content stops sending notices, that task needs no message.
        assertTrue(service.isNeedSendMsg(List.of(otherTask, realTask), BEGIN));
        DynamicObject task = new HRBaseServiceHelper("soeem_evaltask").loadSingle(realTask);
        task.getDynamicObjectCollection("contententryentity").get(0).set("evalnoticemsg", false);
        save(task);
        assertFalse(service.isNeedSendMsg(List.of(realTask), BEGIN));
    }
}

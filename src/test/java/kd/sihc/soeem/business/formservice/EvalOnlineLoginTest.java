/*
 * Checks how the mobile form service works out who is evaluating from the view's custom
 * parameters, the page cache and the request context. It also checks how that login then picks the
 * evaluator's contents and per-object statuses out of the stored sub-tasks. Each test reseeds the
 * fixture, opens a view, calls getLoginParam and feeds the login to the lookups. Several lookups
 * leave the sub-task field and value they matched on in the page cache, which the cached helper
 * reads back.
 */
package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static kd.sihc.soeem.business.formservice.OnlineEvalViews.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;

/** Jobs 1 and 2: who evaluates, and the evaluator's contents and statuses. */
class EvalOnlineLoginTest {

    private final EvalOnlineMobFormService mob = new EvalOnlineMobFormService();

    /**
     * Null passes through unchanged because checkEvalContentByTask can return null.
     */
    private static List<Long> ids(List<DynamicObject> contents) {
        return contents == null ? null : contents.stream().map(c -> c.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Evaluator type, id type, internal id and external evaluator, in that order.
     */
    private static List<Object> who(LoginParamDTO login) {
        return Arrays.asList(login.getEvaluatorType(), login.getEvaluatorIdType(), login.getEvaluatorId(), login.getEvaluator());
    }

    /**
     * The sub-task field and value the last lookup filtered by, as left in the page cache.
     */
    private static List<String> cached(FormView view) {
        return Arrays.asList(view.getPageCache().get("subTaskField"), view.getPageCache().get("fieldValue"));
    }

    @Test
    void aToDoLinkNamesTheInternalEvaluator() {
        seed();
        FormView view = openPc();
        LoginParamDTO login = mob.getLoginParam(view);
        assertEquals(TASK, login.getEvalTaskId());
        // A to-do link gives type 1 and id type 0 with the internal person's id, and the lookup is
        // keyed by the internal-person field with that id as text.
        assertEquals(Arrays.asList("1", "0", EVALUATOR, null), who(login));
        assertEquals(List.of("evalinternalper", "79000"), cached(view));
    }

    @Test
    void otherSourcesNameTheEvaluatorTheirWay() {
        seed();
        FormView imitate = form("imitate", "1", "taskId", "70000");
        LoginParamDTO login = mob.getLoginParam(imitate);
        assertEquals(TASK, login.getEvalTaskId());
        // An imitating view finds the task and both contents but no sub-task status for content A.
        assertTrue(mob.getEvalSubStatusMap(imitate, TASK, CONTENT_A, "10", login).isEmpty());
        assertEquals(List.of(CONTENT_A, CONTENT_B), ids(mob.getEvalContentByTask(imitate, task(), login)));

        // With urlmode 2 the proxy parameters are passed over and employeeId names the internal
        // evaluator.
        editTask(t -> t.set("urlmode", "2"));
        assertEquals(Arrays.asList("1", "0", EVALUATOR, null), who(mob.getLoginParam(form("taskId", "70000", "employeeId", "79000",
            "ispoxyrecord", "1", "evaluatoridtype", "1", "evaluatorid", "13900"))));
        // With urlmode 1 the same proxy parameters name an external evaluator by 13900, which
        // matches content B's ORG_2 sub-task once its evalorouttel holds that value.
        editTask(t -> t.set("urlmode", "1"));
        editSub(CONTENT_B, ORG_2, "evalorouttel", "13900");
        FormView proxy = form("taskId", "70000", "ispoxyrecord", "1", "evaluatoridtype", "1", "evaluatorid", "13900");
        login = mob.getLoginParam(proxy);
        assertEquals(Arrays.asList("1", "1", null, "13900"), who(login));
        assertEquals(Map.of(ORG_2, "B"), mob.getEvalSubStatusMap(proxy, TASK, CONTENT_B, "20", login));
        assertEquals(List.of("evalorouttel", "13900"), cached(proxy));

        // A stored login record, found through bizCustomParam by its id 5, supplies the task and
        // evaluator type 2.
        HRBaseServiceHelper params = new HRBaseServiceHelper("bes_loginbizparam");
        DynamicObject record = params.generateEmptyDynamicObject();
        Map.of("id", 5L, "evaltaskid", TASK, "evaluatortype", "2", "evaluatorid", 0L).forEach(record::set);
        params.saveOne(record);
        FormView stored = form("bizCustomParam", "5", "evaluatorid", "79000");
        // The record's evaluator id of 0 gives way to the view's evaluatorid parameter, 79000,
        // which resolves to the fixture's evaluator.
        assertEquals(Arrays.asList("2", "0", EVALUATOR, null), who(mob.getLoginParam(stored)));
        // A nonzero stored id takes precedence over that parameter.
        record.set("evaluatorid", 42L);
        params.saveOne(record);
        assertEquals(42L, mob.getLoginParam(stored).getEvaluatorId());
    }

    @Test
    void contentsAndStatusesComeFromTheSubTasks() {
        seed();
        editSub(CONTENT_A, PER_1, "evalstatus", "C");
        editSub(CONTENT_A, PER_2, "evalstatus", "D");
        editSub(CONTENT_B, ORG_2, "evalstatus", "");
        FormView view = openPc();
        LoginParamDTO login = mob.getLoginParam(view);
        assertEquals(List.of(CONTENT_A, CONTENT_B), ids(mob.getEvalContentByTask(view, task(), login)));
        assertEquals(Map.of(PER_1, "C", PER_2, "D"), mob.getEvalSubStatusMap(view, TASK, CONTENT_A, "10", login));
        // Content A, whose sub-tasks sit at C and D, reports C, and content B reports B.
        assertEquals(Map.of(CONTENT_A, "C", CONTENT_B, "B"),
            mob.getAllEvalStatusByContent(view, TASK, List.of(CONTENT_A, CONTENT_B), "1", login));
        EvalOnlineButtonFormService buttons = new EvalOnlineButtonFormService();
        assertEquals(1, buttons.getNoFinishContentCount(view));
        // Objects at C or D are left out, so content A yields no positions while both of B's
        // objects are listed.
        assertEquals(List.of(), buttons.getEvalPageList(mob.getSubTaskStatusMap(view, TASK, CONTENT_A, "10"), List.of(PER_1, PER_2)));
        assertEquals(List.of(0, 1), buttons.getEvalPageList(mob.getSubTaskStatusMap(view, TASK, CONTENT_B, "20"), List.of(ORG_1, ORG_2)));
        assertEquals(List.of(), buttons.getEvalPageList(null, List.of(ORG_1)));
        // PER_1 at C is dropped, PER_2 at B is position 1, and ORG_1, missing from the map, is
        // position 2.
        assertEquals(List.of(1, 2), buttons.getEvalPageList(Map.of(PER_1, "C", PER_2, "B"), List.of(PER_1, PER_2, ORG_1)));
    }

    @Test
    void namedEvaluatorsSeeOnlyTheirContents() {
        seed();
        // Naming internal person 1 on both of A's sub-tasks takes content A away from the
        // fixture's evaluator.
        editSub(CONTENT_A, PER_1, "evalinternalper", 1L);
        editSub(CONTENT_A, PER_2, "evalinternalper", 1L);
        FormView view = form();
        // Here the login comes from evaltaskrealid and evalinternalperid instead of a to-do link.
        LoginParamDTO login = mob.getLoginParam(form("evaltaskrealid", TASK, "evalinternalperid", EVALUATOR));
        assertEquals(List.of(CONTENT_B), ids(mob.getEvalContentByTask(view, task(), login)));
        assertEquals(List.of(CONTENT_B), ids(mob.checkEvalContentByTask(view, task(), login)));
        login.setEvaluatorId(2L);
        // For evaluator id 2 the check returns null, not an empty list.
        assertNull(mob.checkEvalContentByTask(view, task(), login));
        // With specificevaluator 20 the contents are no longer filtered by the sub-tasks' named
        // person, so both come back.
        editContents(c -> c.set("specificevaluator", "20"));
        assertEquals(List.of(CONTENT_A, CONTENT_B), ids(mob.getEvalContentByTask(form(), task(), login)));
        // settings that name no evaluator type
        editContents(c -> c.set("specificevaluator", ""));
        assertEquals(List.of(CONTENT_A, CONTENT_B), ids(mob.getEvalContentByTask(form(), task(), login)));
    }

    @Test
    void noLoginEvaluatorsAreToldApartByDevice() {
        seed();
        editTask(t -> t.set("realorcryptonym", "2"));
        editContents(c -> Map.of("anonmode", "20", "nologinsetting", "4").forEach(c::set));
        // The request's login IP identifies the device, and it is reset at the end so that later
        // tests do not match by it.
        RequestContext.get().setLoginIP("device-7");
        editSub(CONTENT_A, PER_1, "clientip", "device-7", "evalstatus", "C");
        editSub(CONTENT_B, ORG_2, "evaluatoranonentryid", EVALUATOR);
        FormView view = form("evaltaskrealid", TASK, "evalinternalperid", EVALUATOR);
        LoginParamDTO login = mob.getLoginParam(view);
        // With nologinsetting 4 the sub-tasks are matched by clientip against the login IP, so
        // only PER_1 is found.
        assertEquals(Map.of(PER_1, "C"), mob.getSubTaskStatusMap(view, TASK, CONTENT_A, "10"));
        assertEquals(List.of("clientip", "device-7"), cached(view));
        assertEquals("8", view.getPageCache().get("cache_evaluatorenum"));
        assertEquals(Map.of(CONTENT_A, "C", CONTENT_B, "B"),
            mob.getAllEvalStatusByContent(view, TASK, List.of(CONTENT_A, CONTENT_B), "2", login));
        // Setting nologinsetting to 1 switches matching to the anonymous-entry id, which holds the
        // evaluator's id on ORG_2's sub-task.
        editContents(c -> c.set("nologinsetting", "1"));
        assertEquals(Map.of(ORG_2, "B"), mob.getEvalSubStatusMap(view, TASK, CONTENT_B, "20", login));
        assertEquals(List.of("evaluatoranonentryid", "79000"), cached(view));
        RequestContext.get().setLoginIP(null);
    }
}

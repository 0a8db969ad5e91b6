/*
 * Builds the stored records and the opened evaluation forms that the form-service tests run
 * against. seed clears the store and writes one task with two contents. Each content has two
 * indicator groups, five indicators, three scored options for each choice indicator, two evaluated
 * objects and its display settings. seed then writes one sub-task for each content and object, all
 * for the one internal evaluator. open fills show parameters the way a to-do link does and passes
 * the view to load, which fills the header, content combo, content rows and page cache from the
 * stored records; openMobile then lays out the first tab. seed has to run before open, because
 * load reads the stored task and sub-tasks and takes the first content it finds.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;

/**
 * Shared test fixture: one open evaluation task in the store and its evaluation form opened for one
 * internal evaluator (real names, specific evaluators, no evaluation bodies, to-do login). Content A
 * evaluates persons PER_1, PER_2; content B organisations ORG_1, ORG_2. Each content has group 1
 * (numeric, single choice) and group 2 (multiple choice, text, total); ids are content id + offset.
 */
public final class EvalFixture {

    /**
     * open builds a MobileFormShowParameter only for MOBILE_FORM; any other id gets a plain
     * FormShowParameter.
     */
    public static final String PC_FORM = "soeem_evalonlinepc";
    public static final String MOBILE_FORM = "soeem_evalonlinepc_mobile";

    /**
     * Object ids are derived from their content id by small offsets, so every related id can be
     * computed: PER_1 = 71000 + 1 = 71001, ORG_2 = 72000 + 2 = 72002.
     */
    public static final long TASK = 70000L;
    public static final long EVALUATOR = 79000L;
    public static final long CONTENT_A = 71000L;
    public static final long CONTENT_B = 72000L;
    public static final long PER_1 = CONTENT_A + 1, PER_2 = CONTENT_A + 2;
    public static final long ORG_1 = CONTENT_B + 1, ORG_2 = CONTENT_B + 2;
    /** offsets from a content id: groups, indicators; options are content + 10 * indicator offset + seq */
    public static final int GROUP_1 = 8, GROUP_2 = 9, NUM = 11, SINGLE = 12, MULTI = 13, TEXT = 14, TOTAL = 15;
    /**
     * Indicator ids are the content id plus the kind offset, for example A_NUM = 71000 + 11 =
     * 71011 and B_TOTAL = 72000 + 15 = 72015, the same values indicator() returns.
     */
    public static final long A_NUM = CONTENT_A + NUM, A_SINGLE = CONTENT_A + SINGLE, A_MULTI = CONTENT_A + MULTI,
        A_TEXT = CONTENT_A + TEXT, A_TOTAL = CONTENT_A + TOTAL;
    public static final long B_NUM = CONTENT_B + NUM, B_SINGLE = CONTENT_B + SINGLE, B_MULTI = CONTENT_B + MULTI,
        B_TEXT = CONTENT_B + TEXT, B_TOTAL = CONTENT_B + TOTAL;
    /** single-choice options score 10, 6, 2 (option 3 needs a reason); multiple-choice options 3, 2, 1 */
    public static final long A_SINGLE_OPT_1 = option(CONTENT_A, SINGLE, 1), A_SINGLE_OPT_2 = option(CONTENT_A, SINGLE, 2),
        A_SINGLE_OPT_3 = option(CONTENT_A, SINGLE, 3), A_MULTI_OPT_1 = option(CONTENT_A, MULTI, 1),
        A_MULTI_OPT_2 = option(CONTENT_A, MULTI, 2), A_MULTI_OPT_3 = option(CONTENT_A, MULTI, 3);

    /**
     * Every load and save of tasks and sub-tasks, here and in the tests, goes through these two
     * helpers, and seed resets both through clearStore.
     */
    public static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("bes_evaltask");
    public static final HRBaseServiceHelper SUB_TASKS = new HRBaseServiceHelper("bes_evalsubtask");

    private EvalFixture() {
    }

    /** For test classes that log in from a device: after each test the request has no login IP again. */
    public static final class LoggedInAgain implements AfterEachCallback {
        @Override
        public void afterEach(ExtensionContext context) {
            // The extension is registered with ExtendWith, so JUnit runs this after each test even
            // when an assertion failed, and a device IP set in one test cannot reach the next.
            RequestContext.get().setLoginIP(null);
        }
    }

    public static long indicator(long contentId, int kind) {
        // For example, indicator(CONTENT_B, TEXT) = 72000 + 14 = 72014.
        return contentId + kind;
    }

    public static long option(long contentId, int indicatorKind, int seq) {
        // Widening with 10L keeps the sum in long; option(CONTENT_A, MULTI, 2) = 71000 + 130 + 2 =
        // 71132, so option ids stay clear of indicator ids 71011 to 71015.
        return contentId + 10L * indicatorKind + seq;
    }

    /** Clears the store and puts the task (response mode "1": one object at a time) and the sub-tasks in. */
    public static void seed() {
        seed("1");
    }

    /**
     * responseMode is stored on the task unchanged, and every other task and content setting is
     * fixed.
     */
    public static void seed(String responseMode) {
        // Clearing first lets a test seed again inside one run, as the QR-code test does in its
        // loop, without sub-tasks from the earlier pass staying in the store.
        HRBaseServiceHelper.clearStore();
        DynamicObject task = TASKS.generateEmptyDynamicObject();
        task.set("id", TASK);
        task.set("name", "Annual review");
        task.set("number", "EVT-001");
        // Status "E" is the state the tests treat as open; the check test switches it to "A" to
        // reach the not-started tip.
        task.set("evaltaskstatus", "E");
        task.set("realorcryptonym", "1");
        task.set("responsemode", responseMode);
        task.set("allow", "1");
        task.set("urlmode", "1");
        task.set("scoreaccuracy", 2);
        // The planned end is 30 days ahead, so the end-date check passes. 30L makes the product
        // long: 30 * 24 * 3600 * 1000 = 2,592,000,000, which is above the int maximum of
        // 2,147,483,647.
        task.set("planenddate", new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
        // Object type "10" gives person objects and "20" gives organisation objects; addContent
        // branches on "10".
        addContent(contents.addNew(), CONTENT_A, "Leaders", "10");
        addContent(contents.addNew(), CONTENT_B, "Departments", "20");
        // The task is saved before its sub-tasks, which refer to it by TASK.
        TASKS.saveOne(task);
        for (long[] obj : new long[][] {{CONTENT_A, PER_1}, {CONTENT_A, PER_2}, {CONTENT_B, ORG_1}, {CONTENT_B, ORG_2}}) {
            DynamicObject sub = SUB_TASKS.generateEmptyDynamicObject();
            sub.set("evaltask", TASK);
            sub.set("taskcontentid", obj[0]);
            // The object column depends on the content, persons for A and organisations for B;
            // subTask reads the same column back through objField.
            sub.set(obj[0] == CONTENT_A ? "objinfoperentryid" : "objinfoorgentryid", obj[1]);
            sub.set("evalinternalper", EVALUATOR);
            // Status "B" is the starting status; addContentRow also uses "B" for objects that have
            // no status.
            sub.set("evalstatus", "B");
            SUB_TASKS.saveOne(sub);
        }
    }

    private static void addContent(DynamicObject c, long id, String name, String objType) {
        // Each pair is a field name and value copied onto the content row; evaluatornummax starts
        // at 0, and the check test raises it to 1 to cap the evaluator count.
        Object[][] fields = {{"id", id}, {"contentname", name}, {"evaledobjtype", objType}, {"evalmainbody", "20"},
            {"specificevaluator", "10"}, {"anonmode", "10"}, {"nologinsetting", "1"}, {"evaluatornummax", 0},
            {"indicatorevaltype", "20"}, {"calcmethod", "2"}, {"carrytype", "10"}, {"scoreaccuracy", 2}};
        for (Object[] f : fields) {
            c.set((String) f[0], f[1]);
        }
        // Group ids are the content id plus 8 or 9, for example 71008 and 71009.
        group(c, id + GROUP_1, "Performance");
        group(c, id + GROUP_2, "Comments");
        // The arguments after the group are indicator type, classify, required flag and area code;
        // only NUM and SINGLE, both in group 1, are required.
        ind(c, id, NUM, GROUP_1, "C", "1", true, "0");
        // needresopt "3" marks the third single-choice option as one that needs a reason.
        ind(c, id, SINGLE, GROUP_1, "A", "1", true, "0").set("needresopt", "3");
        ind(c, id, MULTI, GROUP_2, "B", "1", false, "0");
        ind(c, id, TEXT, GROUP_2, "D", "1", false, "1");
        ind(c, id, TOTAL, GROUP_2, "C", "2", false, "1");
        // Each row holds an indicator kind and then the scores for options 1 to 3, so s[seq] picks
        // the score for seq; the SINGLE row gives option 2 a score of 6.
        int[][] scores = {{SINGLE, 10, 6, 2}, {MULTI, 3, 2, 1}};
        for (int[] s : scores) {
            for (int seq = 1; seq <= 3; seq++) {
                DynamicObject o = c.getDynamicObjectCollection("optsubentry").addNew();
                o.set("id", option(id, s[0], seq));
                // The indicator link is content id + kind, the same value ind gives the
                // indicator's id, so options attach to their indicator.
                o.set("indicator", id + s[0]);
                o.set("optsindicaseq", String.valueOf(seq));
                o.set("optname", "Option " + seq);
                o.set("optscore", new BigDecimal(s[seq]));
            }
        }
        boolean person = "10".equals(objType);
        for (int n = 1; n <= 2; n++) {
            // objEntry picks the person or organisation entry for the object type, and the object
            // id is content + n, so the rows become PER_1 and PER_2, or ORG_1 and ORG_2.
            DynamicObject o = c.getDynamicObjectCollection(EvalViewDomainServiceImpl.objEntry(objType)).addNew();
            // A fastjson JSONObject built with true keeps its keys in insertion order; the JSON
            // string is stored on the object row, and addContentRow copies it to the form
            // unchanged.
            JSONObject info = new JSONObject(true).fluentPut("evalObjId", id + n);
            o.set("id", id + n);
            if (person) {
                o.set("pername", "Person " + n);
                o.set("pernumber", "P00" + n);
                o.set("gender", n == 1 ? "Male" : "Female");
                o.set("age", 30 + n);
                o.set("headsculpture", "");
                info.fluentPut("perPername", "Person " + n).fluentPut("perPernumber", "P00" + n)
                    .fluentPut("perGender", n == 1 ? "Male" : "Female").fluentPut("perAge", String.valueOf(30 + n))
                    .fluentPut("perPercompany", "Head office");
            } else {
                o.set("orgname", "Department " + n);
                o.set("orgnumber", "D00" + n);
                info.fluentPut("orgName", "Department " + n).fluentPut("orgNumber", "D00" + n)
                    .fluentPut("orgParmanageorg", "Head office");
            }
            o.set("evalobjinfo", info.toJSONString());
        }
        // Each pair names a display field and whether it is shown; addContentRow joins only the
        // shown ones, giving "pername,pernumber,gender" for persons.
        String[][] discs = person ? new String[][] {{"pername", "true"}, {"pernumber", "true"}, {"gender", "true"}, {"age", "false"}}
            : new String[][] {{"orgname", "true"}, {"orgnumber", "true"}, {"parmanageorg", "false"}};
        for (String[] d : discs) {
            DynamicObject disc = c.getDynamicObjectCollection("discsubentry").addNew();
            disc.set("discontent", d[0]);
            disc.set("isdisplay", Boolean.valueOf(d[1]));
        }
    }

    private static void group(DynamicObject content, long id, String name) {
        DynamicObject g = content.getDynamicObjectCollection("groupsubentry").addNew();
        g.set("id", id);
        g.set("groupname", name);
        g.set("groupdescription", name + " indicators");
    }

    /**
     * The new indicator row is returned so a caller can set extra fields on it, as addContent does
     * with needresopt.
     */
    private static DynamicObject ind(DynamicObject content, long contentId, int kind, int group, String type,
        String classify, boolean required, String areacode) {
        DynamicObject i = content.getDynamicObjectCollection("indicatorsubentry").addNew();
        // Every indicator gets weight 25, so the five indicators of a content add up to 125.
        Object[][] fields = {{"id", contentId + kind}, {"indicatorgroup", contentId + group}, {"indicatorname", "Indicator " + kind},
            {"indicatordescription", "About indicator " + kind}, {"indicatortype", type}, {"indicatorclassify", classify},
            {"isrequired", required}, {"areacode", areacode}, {"weight", new BigDecimal(25)}, {"pclayout", "10"},
            {"moblayout", "10"}};
        for (Object[] f : fields) {
            i.set((String) f[0], f[1]);
        }
        // Only the numeric indicator gets a range, 0 to 10, with a default of 5.
        if (kind == NUM) {
            i.set("minimum", BigDecimal.ZERO);
            i.set("maximum", BigDecimal.TEN);
            i.set("defaultmum", new BigDecimal(5));
        }
        return i;
    }

    public static DynamicObject task() {
        // Every call loads the task from the store again, so a change made through editTask shows
        // on the next call.
        return TASKS.loadSingle(TASK);
    }

    /** The evaluator's stored sub-task for the object of the content. */
    /** Changes the stored task. */
    public static void editTask(Consumer<DynamicObject> edit) {
        // This is a load, edit and save round trip on the stored task only, and the consumer may
        // change any field or entry.
        DynamicObject task = task();
        edit.accept(task);
        TASKS.saveOne(task);
    }

    /** The stored content row. */
    public static DynamicObject content(long contentId) {
        return EvalViewDomainServiceImpl.contentOf(task(), contentId);
    }

    /**
     * All stored sub-tasks are scanned. The object column is the organisation one for CONTENT_B
     * and the person one otherwise, and the result is null when nothing matches. The evaluator is
     * not part of the filter, so when two evaluators have a sub-task for one object, whichever
     * comes first is returned.
     */
    public static DynamicObject subTask(long contentId, long objId) {
        return Arrays.stream(SUB_TASKS.loadDynamicObjectArray(null))
            .filter(s -> s.getLong("taskcontentid") == contentId
                && s.getLong(EvalViewDomainServiceImpl.objField(contentId == CONTENT_B ? "20" : "10")) == objId)
            .findFirst().orElse(null);
    }

    /**
     * The mobile form, loaded and laid out for its first content as the mobile plug-in does on load:
     * EvalOnlineMobEditFormService.setFormShowByEvalContent and setTabContent("tabpageap_0", first load).
     * open(MOBILE_FORM) gives the loaded form before that layout.
     */
    public static FormView openMobile() {
        FormView view = open(MOBILE_FORM);
        EvalOnlineMobEditFormService edit = new EvalOnlineMobEditFormService();
        // The layout uses the task value that load put in the header and the first content row
        // that load created.
        edit.setFormShowByEvalContent(view, (DynamicObject) view.getModel().getValue("evaltask"),
            view.getModel().getEntryEntity("contententryentity").get(0));
        // The true argument marks this as the first load of the tab.
        edit.setTabContent(view, "tabpageap_0", true);
        return view;
    }

    public static FormView openPc() {
        return open(PC_FORM);
    }

    /**
     * Opens the form as the to-do link does (custom parameters evaltaskrealid, evaltaskid,
     * taskcontentid, evalinternalperid, evalbodyid) and plays the form plug-in's part on load.
     */
    public static FormView open(String formId) {
        FormShowParameter p = MOBILE_FORM.equals(formId) ? new MobileFormShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        // The form opens in EDIT status with CONTENT_A as the task content and the single fixture
        // evaluator; evalbodyid "0" matches the seeded contents, which have no evaluation bodies.
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("evaltaskrealid", TASK);
        p.setCustomParam("evaltaskid", TASK);
        p.setCustomParam("taskcontentid", CONTENT_A);
        p.setCustomParam("evalinternalperid", EVALUATOR);
        p.setCustomParam("evalbodyid", "0");
        return load(FormView.open(p));
    }

    /**
     * The plug-in's load: header evaltask (the task record), the evaluator's contents in the combo
     * (first selected), the evaluator's
     * sub-task field and value cached by getEvalSubStatusMap, one contententryentity row per content,
     * "contentIds" and the contents/objects cache.
     */
    public static FormView load(FormView view) {
        DynamicObject task = task();
        view.getModel().setValue("evaltask", task);
        EvalOnlineMobFormService mob = new EvalOnlineMobFormService();
        LoginParamDTO login = mob.getLoginParam(view);
        // contents.get(0) fails when this evaluator has no contents, so seed has to run before any
        // form is opened.
        List<DynamicObject> contents = mob.getEvalContentByTask(view, task, login);
        long first = contents.get(0).getLong("id");
        new EvalViewFormService().setConCombo(view, contents, first, true);
        // Saved answers are read once for all contents. The read happens after the first
        // getEvalSubStatusMap call, because the query takes "subTaskField" from the page cache,
        // and that call is the one that puts it there.
        Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> saved = null;
        for (DynamicObject content : contents) {
            String objType = content.getString("evaledobjtype");
            Map<Long, String> statuses = mob.getEvalSubStatusMap(view, TASK, content.getLong("id"), objType, login);
            if (saved == null) {
                saved = new EvalViewDomainServiceImpl().getEvalSubResultEntryBySubTask(TASK, contents, "1",
                    view.getPageCache().get("subTaskField"), EVALUATOR);
            }
            // saved.get gives null for a content with no saved answers, and addContentRow then
            // adds no result rows for it.
            addContentRow(view, content, statuses, saved.get(content.getLong("id")));
        }
        // The content ids are stored as a JSON list, "[71000,72000]" for the seeded task.
        view.getPageCache().put("contentIds", JSON.toJSONString(contents.stream().map(c -> c.getLong("id")).collect(Collectors.toList())));
        new EvalViewCacheService().updateCacheByContentTask(view, contents);
        return view;
    }

    private static void addContentRow(FormView view, DynamicObject content, Map<Long, String> statuses,
        Map<Long, Map<Long, ResultObjectDTO>> saved) {
        // createNewEntryRow returns the index of the new row, which is then used to fetch that
        // row.
        DynamicObject row = view.getModel().getEntryEntity("contententryentity").get(
            view.getModel().createNewEntryRow("contententryentity"));
        row.set("contentid", content.getLong("id"));
        for (String f : new String[] {"contentname", "evaledobjtype", "indicatorevaltype", "scoreaccuracy", "calcmethod",
            "carrytype", "specificevaluator", "anonmode", "evalmainbody"}) {
            row.set(f, content.get(f));
        }
        // The content status is computed from the evaluator's sub-task statuses for this content.
        row.set("contentstatus", EvalViewDomainServiceImpl.contentStatus(statuses.values()));
        row.set("discontent", content.getDynamicObjectCollection("discsubentry").stream().filter(d -> d.getBoolean("isdisplay"))
            .map(d -> d.getString("discontent")).collect(Collectors.joining(",")));
        List<EvalContentIndicatorDTO> indicators = new ArrayList<>();
        for (DynamicObject ind : content.getDynamicObjectCollection("indicatorsubentry")) {
            EvalContentIndicatorDTO dto = new EvalContentIndicatorDTO();
            dto.setIndicatorId(ind.getLong("id"));
            dto.setIndicatorName(ind.getString("indicatorname"));
            // The required flag is stored as the string "true" or "false".
            dto.setIsRequired(String.valueOf(ind.getBoolean("isrequired")));
            dto.setPclayout(ind.getString("pclayout"));
            dto.setMoblayout(ind.getString("moblayout"));
            indicators.add(dto);
        }
        row.set("indicatorinfo", JSON.toJSONString(indicators));
        // Each indicator, option and group row is copied into the same-named grid of the form row.
        for (String grid : new String[] {"indicatorsubentry", "optsubentry", "groupsubentry"}) {
            content.getDynamicObjectCollection(grid).forEach(r -> row.getDynamicObjectCollection(grid).add(r.copy()));
        }
        String objType = content.getString("evaledobjtype");
        for (DynamicObject obj : content.getDynamicObjectCollection(EvalViewDomainServiceImpl.objEntry(objType))) {
            // When the evaluator has statuses for this content, only objects that have a status
            // are listed; an empty map lists every object.
            if (!statuses.isEmpty() && !statuses.containsKey(obj.getLong("id"))) {
                continue;
            }
            DynamicObject sub = subTask(content.getLong("id"), obj.getLong("id"));
            DynamicObject o = row.getDynamicObjectCollection("objsubentryentity").addNew();
            o.set("evalobjid", obj.getLong("id"));
            o.set("evalobjinfo", obj.getString("evalobjinfo"));
            o.set("evalstatus", statuses.getOrDefault(obj.getLong("id"), "B"));
            // The score is the sub-task's totalscore, or null when the object has no stored
            // sub-task.
            o.set("score", sub == null ? null : sub.get("totalscore"));
        }
        if (saved != null) {
            // One result row is added for each object and indicator pair, keyed "objId_indId", for
            // example "71001_71011".
            saved.forEach((objId, answers) -> answers.forEach((indId, a) -> {
                DynamicObject r = row.getDynamicObjectCollection("resultsubentryentity").addNew();
                r.set("unicode", objId + "_" + indId);
                r.set("evalindicatorentryid", indId);
                r.set("indicatortype", a.getIndicatorType());
                r.set("indicatorclassify", a.getIndicatorClassify());
                r.set("singlechoice", a.getSingleChoice());
                r.set("multiplechoice", a.getMultipleChoice());
                r.set("numerical", a.getNumerical());
                r.set("shortanswer", a.getEvaluate());
                r.set("reason", a.getReason());
            }));
        }
    }
}

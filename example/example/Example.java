/*
 * Plays the caller of the two report jobs: draws a radar chart from JSON into a new Word file,
 * then stores a task, its tracked results and a report in the in-memory store and prints the
 * person report data built for that report. Then plays the evaluation form's plug-in: stores an
 * open evaluation task for one evaluator, opens the PC evaluation form for it, lets the evaluator
 * answer one person's indicators and submit, and prints the status and total stored for that
 * person.
 */
package example;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.sihc.soeem.business.domain.report.chart.radar.RadarChartService;
import kd.sihc.soeem.business.domain.report.person.statistic.PersonReportDataService;
import kd.sihc.soeem.business.domain.report.person.statistic.dto.PersonReportDataContent;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * The example runs in two parts, in this order: the report path and then the evaluation path, each
 * working against the in-memory store through HRBaseServiceHelper. In the report path, the id that
 * saveOne returns for the task ties the tracked result and the report to that task. The content id
 * 11 and the person entry id 21 must match on both of them, or the person's scores are filtered
 * out. The evaluation path builds its own task 500 and its subtask, drives the form services
 * through one submit, then reloads the subtask to show what the submit stored.
 */
public class Example {

    /**
     * There are four categories, so each series gives four values, one per spoke in the same
     * order. Each colour is RGB hex text that SeriesData turns into three bytes, and a
     * transparency of 50000 draws a half see-through fill.
     */
    private static final String RADAR_JSON = "{\"categorieList\":[\"Quality\",\"Speed\",\"Teamwork\",\"Conduct\"],"
        + "\"radarConfig\":{\"serialLineWidth\":1.5,\"gridLineWidth\":0.5},"
        + "\"seriesDataList\":[{\"seriesType\":\"Self\",\"value\":[80,65,90,70],\"color\":\"4472C4\",\"transparency\":50000},"
        + "{\"seriesType\":\"Team average\",\"value\":[70,75,80,85],\"color\":\"ED7D31\",\"transparency\":40000}]}";

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the document and the stream even when drawing or writing
        // fails.
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream("radar-example.docx")) {
            RadarChartService.createRadarChart(document.createChart(), RADAR_JSON);
            document.write(out);
        }
        System.out.println("wrote radar-example.docx");

        // The task's admin org name becomes the report's adminOrg, and content 11 supplies the
        // content name.
        DynamicObject task = new DynamicObject("bes_evaltask");
        DynamicObject adminOrg = new DynamicObject("bos_adminorg");
        adminOrg.set("name", "Sales");
        task.set("adminorg", adminOrg);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").addNew();
        content.set("id", 11L);
        content.set("contentName", "Annual review");
        // With scoreaccuracy 1, every score is set to scale 1 using the rounding mode that
        // carrytype "10" maps to. For example, 54.35 becomes 54.3 or 54.4 depending on that mode.
        content.set("scoreaccuracy", 1);
        content.set("carrytype", "10");
        DynamicObject person = content.getDynamicObjectCollection("objinfopersubentry").addNew();
        person.set("id", 21L);
        person.set("pername", "Alice");
        // The new task id is read back here and referenced by both the result and the report.
        long taskId = (Long) HRBaseServiceHelper.create("bes_evaltask").saveOne(task);

        // Only results whose objinfoperentryid equals the person entry 21 are summed. The three
        // rows add up to the stored total (30.25 + 24.1 + 22 = 76.35). The group "Work" sums to
        // 54.35 and "Conduct" to 22 before rounding.
        DynamicObject result = new DynamicObject("bes_trackevalobjper");
        result.set("evaltask", taskId);
        result.set("taskcontentid", 11L);
        result.set("objinfoperentryid", 21L);
        result.set("totalscore", new BigDecimal("76.35"));
        addRow(result.getDynamicObjectCollection("resultentry"), "Quality", "Work", "30.25");
        addRow(result.getDynamicObjectCollection("resultentry"), "Speed", "Work", "24.1");
        addRow(result.getDynamicObjectCollection("resultentry"), "Teamwork", "Conduct", "22");
        HRBaseServiceHelper.create("bes_trackevalobjper").saveOne(result);

        DynamicObject report = new DynamicObject("bes_evalreport");
        report.set("evaltask", taskId);
        report.set("taskcontentid", 11L);
        // The report holds the tracked result object itself, not its id.
        report.set("evalresultper", result);
        HRBaseServiceHelper reports = HRBaseServiceHelper.create("bes_evalreport");
        reports.saveOne(report);

        // All reports of the task are loaded and built in one batch, and each map entry is printed
        // under its key.
        DynamicObject[] evalReports = reports.loadDynamicObjectArray(new QFilter("evaltask", "=", taskId).toArray());
        for (Map.Entry<Long, PersonReportDataContent> entry : PersonReportDataService.batchGetPersonReportData(evalReports).entrySet()) {
            PersonReportDataContent data = entry.getValue();
            System.out.println("report " + entry.getKey() + ": " + data.getPerName() + " of " + data.getAdminOrg() + ", "
                + data.getContentName() + ", total " + data.getTotalScore() + ", groups " + data.getGroupScores()
                + ", indicators " + data.getIndexScores());
        }
        // The evaluation part runs only after the report file and report data are done.
        evaluate();
    }

    /** The evaluation part: one evaluator answers one person's indicators and submits. */
    private static void evaluate() {
        // an open task with one content: person 521 evaluated by a number, a single choice and the total
        DynamicObject evalTask = new DynamicObject("bes_evaltask");
        // The plan end date is set 86,400,000 ms (24 hours) after now.
        setAll(evalTask, "id", 500L, "evaltaskstatus", "E", "realorcryptonym", "1", "responsemode", "1",
            "planenddate", new Date(System.currentTimeMillis() + 86_400_000L));
        DynamicObject content = evalTask.getDynamicObjectCollection("contententryentity").addNew();
        setAll(content, "id", 510L, "evaledobjtype", "10", "evalmainbody", "20", "specificevaluator", "10", "anonmode", "10",
            "calcmethod", "2", "scoreaccuracy", 2);
        setAll(content.getDynamicObjectCollection("objinfopersubentry").addNew(), "id", 521L, "pername", "Alice");
        // Each array holds an id, a type, a classify and an areacode. Indicator 533 has classify
        // "2", which marks the Total row: its number is taken from the evaluated object's score,
        // not typed in.
        for (Object[] ind : new Object[][] {{531L, "C", "1", "0"}, {532L, "A", "1", "0"}, {533L, "C", "2", "1"}}) {
            setAll(content.getDynamicObjectCollection("indicatorsubentry").addNew(), "id", ind[0], "indicatorname",
                "Indicator " + ind[0], "indicatortype", ind[1], "indicatorclassify", ind[2], "areacode", ind[3], "isrequired", true);
        }
        // Option sequence "1" of indicator 532 is worth 6 points.
        setAll(content.getDynamicObjectCollection("optsubentry").addNew(), "indicator", 532L, "optsindicaseq", "1",
            "optscore", new BigDecimal(6));
        HRBaseServiceHelper.create("bes_evaltask").saveOne(evalTask);
        DynamicObject subTask = new DynamicObject("bes_evalsubtask");
        // The subtask links task 500, content 510, person entry 521 and evaluator 9. Its id is
        // used later to reload the stored status and total.
        setAll(subTask, "evaltask", 500L, "taskcontentid", 510L, "objinfoperentryid", 521L, "evalinternalper", 9L, "evalstatus", "B");
        HRBaseServiceHelper subTasks = HRBaseServiceHelper.create("bes_evalsubtask");
        subTasks.saveOne(subTask);

        // the form opened from evaluator 9's to-do and loaded as the plug-in loads it
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalonlinepc");
        parameter.setStatus(OperationStatus.EDIT);
        Object[] params = {"evaltaskrealid", 500L, "evaltaskid", 500L, "taskcontentid", 510L, "evalinternalperid", 9L};
        // The array alternates key and value, so the loop steps by two.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView view = FormView.open(parameter);
        // The task goes onto the model before the services below read the view.
        view.getModel().setValue("evaltask", evalTask);
        EvalOnlineMobFormService formService = new EvalOnlineMobFormService();
        LoginParamDTO login = formService.getLoginParam(view);
        new EvalViewFormService().setConCombo(view, List.of(content), 510L, true);
        formService.getEvalSubStatusMap(view, 500L, 510L, "10", login);
        // createNewEntryRow returns the new row's index, which is used to fetch the row itself.
        DynamicObject row = view.getModel().getEntryEntity("contententryentity")
            .get(view.getModel().createNewEntryRow("contententryentity"));
        setAll(row, "contentid", 510L, "evaledobjtype", "10", "specificevaluator", "10");
        setAll(row.getDynamicObjectCollection("objsubentryentity").addNew(), "evalobjid", 521L, "evalstatus", "B");

        // the answers as the page keeps them: 7.5 points, option 1 (6 points), the total left to the code
        for (Object[] answer : new Object[][] {{531L, "C", "1", null, new BigDecimal("7.5")}, {532L, "A", "1", "1", null},
            {533L, "C", "2", null, null}}) {
            // The unicode follows the "objectId_indicatorId" form, so "521_531" is person 521's
            // answer to indicator 531.
            setAll(row.getDynamicObjectCollection("resultsubentryentity").addNew(), "unicode", "521_" + answer[0],
                "evalindicatorentryid", answer[0], "indicatortype", answer[1], "indicatorclassify", answer[2],
                "singlechoice", answer[3], "numerical", answer[4]);
        }

        // the submit button: its checks, then the submit
        EvalOnlineButtonFormService buttons = new EvalOnlineButtonFormService();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        buttons.evalOnlineComValidOp(view, login, 521L, evalTask, content, null, args);
        // The && short-circuits, so the must-fill check runs only when the common checks did not
        // cancel, and the submit runs only when both pass.
        if (!args.isCancel() && buttons.doSubmitMustFillValid(view, 521L, evalTask, content, args, "1")) {
            buttons.doSubmitOperation(view, 521L, "10", login, evalTask, content);
        }
        DynamicObject stored = subTasks.loadSingle(subTask.getLong("id"));
        System.out.println("evaluation of Alice: status " + stored.getString("evalstatus") + ", total "
            + stored.getBigDecimal("totalscore"));
    }

    /**
     * The arguments are read as alternating key and value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static void setAll(DynamicObject record, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * The score text is parsed exactly by BigDecimal, so "24.1" keeps scale 1 and is not turned
     * into a binary double.
     */
    private static void addRow(DynamicObjectCollection rows, String indicator, String group, String score) {
        DynamicObject row = rows.addNew();
        row.set("indicator", indicator);
        row.set("indicatorgroup", group);
        row.set("score", new BigDecimal(score));
    }
}

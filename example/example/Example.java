/*
 * Plays the caller of the two report jobs: draws a radar chart from JSON into a new Word file,
 * then stores a task, its tracked results and a report in the in-memory store and prints the
 * person report data built for that report.
 */
package example;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soeem.business.domain.report.chart.radar.RadarChartService;
import kd.sihc.soeem.business.domain.report.person.statistic.PersonReportDataService;
import kd.sihc.soeem.business.domain.report.person.statistic.dto.PersonReportDataContent;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class Example {

    private static final String RADAR_JSON = "{\"categorieList\":[\"Quality\",\"Speed\",\"Teamwork\",\"Conduct\"],"
        + "\"radarConfig\":{\"serialLineWidth\":1.5,\"gridLineWidth\":0.5},"
        + "\"seriesDataList\":[{\"seriesType\":\"Self\",\"value\":[80,65,90,70],\"color\":\"4472C4\",\"transparency\":50000},"
        + "{\"seriesType\":\"Team average\",\"value\":[70,75,80,85],\"color\":\"ED7D31\",\"transparency\":40000}]}";

    public static void main(String[] args) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream("radar-example.docx")) {
            RadarChartService.createRadarChart(document.createChart(), RADAR_JSON);
            document.write(out);
        }
        System.out.println("wrote radar-example.docx");

        DynamicObject task = new DynamicObject("bes_evaltask");
        DynamicObject adminOrg = new DynamicObject("bos_adminorg");
        adminOrg.set("name", "Sales");
        task.set("adminorg", adminOrg);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").addNew();
        content.set("id", 11L);
        content.set("contentName", "Annual review");
        content.set("scoreaccuracy", 1);
        content.set("carrytype", "10");
        DynamicObject person = content.getDynamicObjectCollection("objinfopersubentry").addNew();
        person.set("id", 21L);
        person.set("pername", "Alice");
        long taskId = (Long) HRBaseServiceHelper.create("bes_evaltask").saveOne(task);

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
        report.set("evalresultper", result);
        HRBaseServiceHelper reports = HRBaseServiceHelper.create("bes_evalreport");
        reports.saveOne(report);

        DynamicObject[] evalReports = reports.loadDynamicObjectArray(new QFilter("evaltask", "=", taskId).toArray());
        for (Map.Entry<Long, PersonReportDataContent> entry : PersonReportDataService.batchGetPersonReportData(evalReports).entrySet()) {
            PersonReportDataContent data = entry.getValue();
            System.out.println("report " + entry.getKey() + ": " + data.getPerName() + " of " + data.getAdminOrg() + ", "
                + data.getContentName() + ", total " + data.getTotalScore() + ", groups " + data.getGroupScores()
                + ", indicators " + data.getIndexScores());
        }
    }

    private static void addRow(DynamicObjectCollection rows, String indicator, String group, String score) {
        DynamicObject row = rows.addNew();
        row.set("indicator", indicator);
        row.set("indicatorgroup", group);
        row.set("score", new BigDecimal(score));
    }
}

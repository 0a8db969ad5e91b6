/*
 * Checks PersonReportDataService.batchGetPersonReportData, which turns report records into data
 * keyed by report id. Each entry holds the task's organisation name, the content name, the
 * person's name, and that person's total, indicator and indicator group scores. Tasks, results and
 * reports are saved through HRBaseServiceHelper's store first. Scores are rounded to the content's
 * accuracy in the way its carry type selects, and a report pointing at a content row the task
 * lacks raises an error.
 */
package kd.sihc.soeem.business.domain.report.person.statistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soeem.business.domain.report.person.statistic.dto.PersonReportDataContent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PersonReportDataServiceTest {

	/**
	 * JUnit makes a new instance per test method, so each test starts from an empty task; the
	 * static store is shared and is cleared in emptyStore.
	 */
	private final DynamicObject task = new DynamicObject("bes_evaltask");

	@BeforeEach
	void emptyStore() {
		HRBaseServiceHelper.clearStore();
		DynamicObject org = new DynamicObject("bos_adminorg");
		org.set("name", "Sales");
		task.set("adminorg", org);
	}

	@Test
	void roundsTotalGroupAndIndicatorScoresByCarryType() {
		// Every content row has accuracy 2. The expected values show what each carry type does:
		// 40.125 becomes 40.13 under "10" and "20" but 40.12 under "30", and 30.111 becomes 30.12
		// only under "20".
		String[] carryTypes = {"10", "20", "30"};
		for (int i = 0; i < carryTypes.length; i++) {
			DynamicObject content = task.getDynamicObjectCollection("contententryentity").addNew();
			content.set("id", 10L + i);
			content.set("contentName", "Review " + carryTypes[i]);
			content.set("scoreaccuracy", 2);
			content.set("carrytype", carryTypes[i]);
			DynamicObject person = content.getDynamicObjectCollection("objinfopersubentry").addNew();
			person.set("id", 20L + i);
			person.set("pername", "Person " + (20 + i));
			// Person entry 30+i exists only to receive a result that no report references.
			content.getDynamicObjectCollection("objinfopersubentry").addNew().set("id", 30L + i);
		}
		long taskId = (Long) HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
		DynamicObject[] reports = new DynamicObject[3];
		for (int i = 0; i < 3; i++) {
			// Each report links the result of person 20+i. That result has Quality 40.125, Speed
			// 30.111 and Teamwork 17.22, so the total is 87.456 and the Work group (Quality plus
			// Speed) is 70.236.
			reports[i] = report(taskId, 10L + i, result(taskId, 10L + i, 20L + i, "40.125", "30.111", "17.22"));
			// another person of the same content, who must not count
			result(taskId, 10L + i, 30L + i, "1", "1", "1");
		}

		Map<Long, PersonReportDataContent> data = PersonReportDataService.batchGetPersonReportData(reports);

		// Rows follow carryTypes: 87.456 and 70.236 end in .46 and .24 under "10" and "20" but in
		// .45 and .23 under "30", while 17.22 needs no rounding.
		String[][] expected = {
				// total, Quality, Speed, Teamwork, group Work, group Conduct
				{"87.46", "40.13", "30.11", "17.22", "70.24", "17.22"},
				{"87.46", "40.13", "30.12", "17.22", "70.24", "17.22"},
				{"87.45", "40.12", "30.11", "17.22", "70.23", "17.22"}};
		for (int i = 0; i < 3; i++) {
			PersonReportDataContent content = data.get(reports[i].getLong("id"));
			assertEquals("Sales|Review " + carryTypes[i] + "|Person " + (20 + i),
					content.getAdminOrg() + "|" + content.getContentName() + "|" + content.getPerName());
			assertEquals(new BigDecimal(expected[i][0]), content.getTotalScore());
			assertEquals(Map.of("Quality", new BigDecimal(expected[i][1]), "Speed", new BigDecimal(expected[i][2]),
					"Teamwork", new BigDecimal(expected[i][3])), content.getIndexScores());
			assertEquals(Map.of("Work", new BigDecimal(expected[i][4]), "Conduct", new BigDecimal(expected[i][5])),
					content.getGroupScores());
		}
	}

	@Test
	void reportWhoseContentEntryIsMissingThrows() {
		// This task has no content rows, so content id 99 cannot be found.
		long taskId = (Long) HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
		DynamicObject report = report(taskId, 99L, result(taskId, 99L, 1L, "1", "1", "1"));
		RuntimeException error = assertThrows(RuntimeException.class,
				() -> PersonReportDataService.batchGetPersonReportData(new DynamicObject[] {report}));
		assertEquals("eval content not exit", error.getMessage());
	}

	/**
	 * Saves one person's result for one content with three indicator scores in the Work and
	 * Conduct groups, storing their exact sum as the total.
	 */
	private static DynamicObject result(long taskId, long contentId, long personEntryId, String quality, String speed, String teamwork) {
		DynamicObject result = new DynamicObject("bes_trackevalobjper");
		result.set("evaltask", taskId);
		result.set("taskcontentid", contentId);
		result.set("objinfoperentryid", personEntryId);
		String[][] rows = {{"Quality", "Work", quality}, {"Speed", "Work", speed}, {"Teamwork", "Conduct", teamwork}};
		BigDecimal total = BigDecimal.ZERO;
		for (String[] row : rows) {
			DynamicObject entry = result.getDynamicObjectCollection("resultentry").addNew();
			entry.set("indicator", row[0]);
			entry.set("indicatorgroup", row[1]);
			entry.set("score", new BigDecimal(row[2]));
			total = total.add(new BigDecimal(row[2]));
		}
		result.set("totalscore", total);
		HRBaseServiceHelper.create("bes_trackevalobjper").saveOne(result);
		return result;
	}

	private static DynamicObject report(long taskId, long contentId, DynamicObject result) {
		DynamicObject report = new DynamicObject("bes_evalreport");
		report.set("evaltask", taskId);
		report.set("taskcontentid", contentId);
		report.set("evalresultper", result);
		HRBaseServiceHelper.create("bes_evalreport").saveOne(report);
		return report;
	}
}

/*
 * What one report is built from, shared by PersonReportDataService and the score processors: the
 * report's own result, the task, the content entry and the evaluated person entry inside it, all
 * tracked results of that content, the content's rounding, and the report data being filled.
 */
package kd.sihc.soeem.business.domain.report.person.statistic.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soeem.business.domain.report.person.statistic.PersonReportDataService;
import kd.sihc.soeem.business.domain.report.person.statistic.dto.PersonReportDataContent;

public class ReportContext {

	public DynamicObject evalResult;
	public long taskId;
	public long taskContentId;
	public long evalPersonId;
	public DynamicObject taskObj;
	public DynamicObject contentObj;
	public DynamicObject evalPersonObj;
	/** The tracked results (bes_trackevalobjper) of every evaluated person of the content. */
	public DynamicObject[] evalResults;
	public int scoreAccuracy;
	public String carryType;
	public PersonReportDataContent reportData = new PersonReportDataContent();

	/**
	 * Sums the score rows of the evaluated person's tracked results (those whose objinfoperentryid
	 * is the person's entry) by the row field given, into the target, rounded like the total score.
	 */
	void sumPersonScores(String keyField, Map<String, BigDecimal> target) {
		Arrays.stream(evalResults)
				.filter(result -> result.getLong("objinfoperentryid") == evalPersonId)
				.flatMap(result -> result.getDynamicObjectCollection("resultentry").stream())
				.forEach(row -> target.merge(row.getString(keyField), row.getBigDecimal("score"), BigDecimal::add));
		RoundingMode roundingMode = RoundingMode.valueOf(PersonReportDataService.getRoundingMode(carryType));
		target.replaceAll((key, score) -> score.setScale(scoreAccuracy, roundingMode));
	}
}

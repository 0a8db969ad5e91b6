/*
 * Adds the evaluated person's score per indicator group to the report data. The rows of the
 * person's tracked results (those of context.evalResults whose objinfoperentryid is the person's
 * entry) each hold an indicator, its indicator group and a score; a group scores the sum of its
 * rows, rounded like the total score.
 */
package kd.sihc.soeem.business.domain.report.person.statistic.process;

public class GroupScoreProcessor {

	private final ReportContext context;

	public GroupScoreProcessor(ReportContext context) {
		this.context = context;
	}

	public void process() {
		context.sumPersonScores("indicatorgroup", context.reportData.getGroupScores());
	}
}

/*
 * Adds the evaluated person's score per indicator to the report data. The rows of the person's
 * tracked results (those of context.evalResults whose objinfoperentryid is the person's entry)
 * each hold an indicator, its indicator group and a score; an indicator scores the sum of its
 * rows (one row when the person has one tracked result), rounded like the total score.
 */
package kd.sihc.soeem.business.domain.report.person.statistic.process;

public class IndexScoreProcessor {

	private final ReportContext context;

	public IndexScoreProcessor(ReportContext context) {
		this.context = context;
	}

	public void process() {
		context.sumPersonScores("indicator", context.reportData.getIndexScores());
	}
}

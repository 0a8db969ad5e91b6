/*
 * The data of one person's evaluation report: where the person works, the evaluation content,
 * the rounded total score, and the rounded scores per indicator group and per indicator, each
 * keyed by name in the order the results list them.
 */
package kd.sihc.soeem.business.domain.report.person.statistic.dto;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class PersonReportDataContent {

	private String adminOrg;
	private String contentName;
	private String perName;
	private BigDecimal totalScore;
	private final Map<String, BigDecimal> groupScores = new LinkedHashMap<>();
	private final Map<String, BigDecimal> indexScores = new LinkedHashMap<>();

	public String getAdminOrg() {
		return adminOrg;
	}

	public void setAdminOrg(String adminOrg) {
		this.adminOrg = adminOrg;
	}

	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public String getPerName() {
		return perName;
	}

	public void setPerName(String perName) {
		this.perName = perName;
	}

	public BigDecimal getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(BigDecimal totalScore) {
		this.totalScore = totalScore;
	}

	public Map<String, BigDecimal> getGroupScores() {
		return groupScores;
	}

	public Map<String, BigDecimal> getIndexScores() {
		return indexScores;
	}
}

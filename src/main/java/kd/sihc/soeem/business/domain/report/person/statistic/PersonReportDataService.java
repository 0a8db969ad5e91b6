/*
 * Builds the report data for a batch of already generated evaluation reports. It loads every
 * referenced evaluation task and every tracked evaluation result with one query each, and groups
 * the results by task content id. For each report it then builds a ReportContext that locates the
 * content entry and the evaluated person inside the task. It fills the basic fields and the
 * rounded total score, and finally runs the group and index score processors. Both processors read
 * and write that same context.
 */
package kd.sihc.soeem.business.domain.report.person.statistic;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soeem.business.domain.report.person.statistic.dto.PersonReportDataContent;
import kd.sihc.soeem.business.domain.report.person.statistic.process.GroupScoreProcessor;
import kd.sihc.soeem.business.domain.report.person.statistic.process.IndexScoreProcessor;
import kd.sihc.soeem.business.domain.report.person.statistic.process.ReportContext;
import kd.sihc.soeem.common.utils.StopWatchUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 从已经生成好的报表数据中获取报表数据
 */
public class PersonReportDataService {

	private static final Log LOG = LogFactory.getLog(PersonReportDataService.class);

	/**
	 * Shared static helpers bound to the task entity and the tracked result entity; every batch
	 * call queries through them.
	 */
	private static final HRBaseServiceHelper evalTaskService = HRBaseServiceHelper.create("bes_evaltask");
	private static final HRBaseServiceHelper trackEvalObjService = HRBaseServiceHelper.create("bes_trackevalobjper");

	/**
	 * 批数获取报表数据
	 * @param evalReports 已生成的报表集合
	 * @return key: 报表ID value: 报表数据
	 */
	public static Map<Long, PersonReportDataContent> batchGetPersonReportData(DynamicObject[] evalReports) {
		// Sized to the batch, but a report is stored only when its data comes back non-null, so
		// the map can hold fewer entries than there are reports.
		Map<Long, PersonReportDataContent> personReportDataMap = new HashMap<>(evalReports.length);

		// Several reports can point to the same task, so this list may hold repeated ids; it is
		// used only inside "in" filters.
		List<Long> taskIdList = Arrays.stream(evalReports).map(dy->dy.getLong("evaltask.id")).collect(Collectors.toList());

		// 批次内所有活动数据
		Map<Long, DynamicObject> evalTaskMap = getAllTask(taskIdList);

		// 批次内所有评估结果
		Map<Long, List<DynamicObject>> allTaskEvalResult = getAllTaskEvalResult(taskIdList);

		for (DynamicObject evalReport : evalReports) {
			// The task is looked up by the report's task id, but its results are looked up by the
			// report's content id, because getAllTaskEvalResult groups by taskcontentid.
			DynamicObject evalTaskObj = evalTaskMap.get(evalReport.getLong("evaltask.id"));
			List<DynamicObject> evalResultList = allTaskEvalResult.get(evalReport.getLong("taskcontentid"));

			PersonReportDataContent personReportDataContent = getPersonReportData(evalReport, evalTaskObj, evalResultList);
			if (null != personReportDataContent) {
				// Keyed by the report's own id, not by task or content id.
				personReportDataMap.put(evalReport.getLong("id"), personReportDataContent);
			}
		}

		return personReportDataMap;
	}

	private static Map<Long, DynamicObject> getAllTask(List<Long> taskIdList) {
		// A single query for every task in the batch, instead of one query per report.
		DynamicObject[] evalTasks = evalTaskService.loadDynamicObjectArray(new QFilter("id", "in", taskIdList).toArray());
		return Arrays.stream(evalTasks)
				.collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1,v2)->v1));
	}

	/**
	 * 获取所有任务的评估结果
	 * @param taskIdList 所有任务ID
	 * @return key: 内容ID value: 评估结果列表
	 */
	private static Map<Long, List<DynamicObject>> getAllTaskEvalResult(List<Long> taskIdList) {
		DynamicObject[] allEvalResults = findAllEvalResults(taskIdList);
		// groupingBy creates no key for a content that has no results, so looking up such a
		// content id returns null rather than an empty list.
		return Arrays.stream(allEvalResults)
				.collect(Collectors.groupingBy(dy -> dy.getLong("taskcontentid")));
	}

	private static PersonReportDataContent getPersonReportData(DynamicObject resultReportObj, DynamicObject evalTaskObj, List<DynamicObject> evalResultList) {
		LOG.info("start get person report reportId : {}", resultReportObj.getLong("id"));
		StopWatch stopWatch = StopWatchUtils.startWatchTime();
		// The context must be fully built before processCoreData runs, because the processors read
		// the task, content, person and rounding fields set here.
		ReportContext context = initReportContext(resultReportObj, evalTaskObj, evalResultList);

		// 处理核心数据并填充到报告数据中
		processCoreData(context);

		StopWatchUtils.stopWatchTime(stopWatch, PersonReportDataService.class, "getPersonReportData", null);
		// The whole report data is serialized to JSON for the log after the processors have filled
		// it.
		LOG.info("PersonReportDataService.getPersonReportData reportId: {} reportData: {}", resultReportObj.getLong("id"), JSON.toJSONString(context.reportData));
		return context.reportData;
	}

	// 初始化上下文信息
	private static ReportContext initReportContext(DynamicObject resultReportObj, DynamicObject evalTaskObj, List<DynamicObject> evalResultList) {
		ReportContext context = new ReportContext();
		context.evalResult = resultReportObj.getDynamicObject("evalresultper");
		context.taskId = resultReportObj.getLong("evaltask.id");
		context.taskContentId = resultReportObj.getLong("taskcontentid");
		// This is the id of the person's entry inside the content's objinfopersubentry collection;
		// findEvaluatedPerson matches it against that collection.
		context.evalPersonId = context.evalResult.getLong("objinfoperentryid");
		context.taskObj = evalTaskObj;
		// The order of these steps matters: findEvaluatedPerson searches contentObj, and
		// scoreAccuracy and carryType are read from contentObj, so the content must be resolved
		// first.
		context.contentObj = findContentObject(context);
		context.evalPersonObj = findEvaluatedPerson(context);
		context.evalResults = evalResultList.toArray(new DynamicObject[0]);
		context.scoreAccuracy = context.contentObj.getInt("scoreaccuracy");
		context.carryType = context.contentObj.getString("carrytype");
		return context;
	}

	private static DynamicObject[] findAllEvalResults(List<Long> taskIdList){
		// The filter is on the task, not on the content, so the results of every content of these
		// tasks are loaded; they are split later by taskcontentid.
		QFilter trackEvalObjFilter = new QFilter("evaltask", "in", taskIdList);
		return trackEvalObjService.loadDynamicObjectArray(trackEvalObjFilter.toArray());
	}

	private static void processCoreData(ReportContext context) {
		// 设置基本信息
		setupBasicInfo(context);

		// 个人组数据处理
		GroupScoreProcessor groupProcessor = new GroupScoreProcessor(context);
		groupProcessor.process();

		// 填充指标部分的数据处理
		IndexScoreProcessor indexProcessor = new IndexScoreProcessor(context);
		indexProcessor.process();
	}

	// 查找评估内容对象
	private static DynamicObject findContentObject(ReportContext context) {
		// Matches the content entry by its entry id; if none matches, a RuntimeException is
		// thrown, which ends the whole batch call.
		return context.taskObj.getDynamicObjectCollection("contententryentity").stream()
				.filter(dy -> dy.getLong("id") == context.taskContentId)
				.findFirst()
				.orElseThrow(() -> new RuntimeException("eval content not exit"));
	}

	// 查找被评估人对象
	private static DynamicObject findEvaluatedPerson(ReportContext context) {
		// Same lookup rule as findContentObject, applied to the evaluated person entries of the
		// chosen content.
		return context.contentObj.getDynamicObjectCollection("objinfopersubentry").stream()
				.filter(dy -> dy.getLong("id") == context.evalPersonId)
				.findFirst()
				.orElseThrow(() -> new RuntimeException("eval person not exit"));
	}

	// 设置基本信息
	private static void setupBasicInfo(ReportContext context) {
		context.reportData.setAdminOrg(context.taskObj.getString("adminorg.name"));
		context.reportData.setContentName(context.contentObj.getString("contentName"));
		context.reportData.setPerName(context.evalPersonObj.getString("pername"));
		// Rounds to the content's accuracy, for example 87.456 with accuracy 2 gives 87.46 for
		// "10" and "20", and 87.45 for "30".
		context.reportData.setTotalScore(context.evalResult.getBigDecimal("totalscore").setScale(context.scoreAccuracy, getRoundingMode(context.carryType)));
	}

	/**
	 * Maps the carry type code to a BigDecimal rounding mode; a switch on a null string throws
	 * NullPointerException.
	 */
	public static int getRoundingMode(String carryType) {
		switch (carryType) {
			case "10":
				return BigDecimal.ROUND_HALF_UP;
			case "20":
				return BigDecimal.ROUND_CEILING;
			case "30":
				return BigDecimal.ROUND_FLOOR;
			default:
				// Any unknown code is logged and treated as half-up, the same as "10".
				LOG.warn("PersonReportDataService.getRoundingMode carryType : {}, not match type", carryType);
				return BigDecimal.ROUND_HALF_UP;
		}
	}

}

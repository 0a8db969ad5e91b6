/*
 * Working replacement of the sibling evaluation module's evaluation view cache service: what an
 * online evaluation form shows of the evaluator's contents and objects, kept in the form's page
 * cache under the key "EVAL_ONLINE_DTO_LIST" as JSON: content id to {"name" (content name),
 * "objtype" (its evaledobjtype), "status" (the evaluator's status in the content), "scoped" (true
 * when only the evaluator's assigned objects are listed), "objs": object id to {"name", "number",
 * "status", "score"}}. The task is the one whose id the form's "evaltask" header field holds; the
 * evaluator is the one whose sub-task field and value the form keeps in its page cache under
 * "subTaskField" and "fieldValue"; status codes as in EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;

public class EvalViewCacheService {

    public static final String CACHE_KEY = "EVAL_ONLINE_DTO_LIST";

    private static JSONObject contents(IFormView view) {
        String cached = view.getPageCache().get(CACHE_KEY);
        return cached == null ? new JSONObject(true) : JSON.parseObject(cached, Feature.OrderedField);
    }

    private static void store(IFormView view, JSONObject contents) {
        view.getPageCache().put(CACHE_KEY, contents.toJSONString());
    }

    private static JSONObject content(JSONObject contents, long contentId) {
        JSONObject content = contents.getJSONObject(String.valueOf(contentId));
        if (content == null) {
            throw new IllegalStateException("content " + contentId + " is not cached");
        }
        return content;
    }

    /** The evaluator's sub-tasks in the content by object id; none while the evaluator is not known. */
    private static Map<Long, DynamicObject> evaluatorSubTasks(IFormView view, long contentId, String evalObjType) {
        String field = view.getPageCache().get("subTaskField");
        String value = view.getPageCache().get("fieldValue");
        if (field == null || value == null) {
            return new LinkedHashMap<>();
        }
        long taskId = view.getModel().getDataEntity().getLong("evaltask.id");
        return Arrays.stream(EvalViewDomainServiceImpl.evaluatorSubTasks(taskId, contentId, field, value)).collect(Collectors.toMap(
            subTask -> subTask.getLong(EvalViewDomainServiceImpl.objField(evalObjType)), subTask -> subTask, (a, b) -> a, LinkedHashMap::new));
    }

    private static void refreshContentStatus(JSONObject content) {
        content.put("status", EvalViewDomainServiceImpl.contentStatus(content.getJSONObject("objs").values().stream()
            .map(obj -> ((JSONObject) obj).getString("status")).collect(Collectors.toList())));
    }

    /**
     * Caches the contents with their objects and the evaluator's status and score for each: only
     * the objects the evaluator has sub-tasks for when there are any, all the content's objects
     * otherwise.
     */
    public void updateCacheByContentTask(IFormView view, List<DynamicObject> contents) {
        JSONObject cache = new JSONObject(true);
        for (DynamicObject content : contents) {
            cache.put(content.getString("id"), contentCache(view, content));
        }
        store(view, cache);
    }

    private static JSONObject contentCache(IFormView view, DynamicObject content) {
        String evalObjType = content.getString("evaledobjtype");
        Map<Long, DynamicObject> subTasks = evaluatorSubTasks(view, content.getLong("id"), evalObjType);
        boolean person = !"20".equals(evalObjType);
        JSONObject objs = new JSONObject(true);
        for (DynamicObject obj : content.getDynamicObjectCollection(EvalViewDomainServiceImpl.objEntry(evalObjType))) {
            DynamicObject subTask = subTasks.get(obj.getLong("id"));
            if (!subTasks.isEmpty() && subTask == null) {
                continue;
            }
            JSONObject objCache = new JSONObject(true);
            objCache.put("name", obj.getString(person ? "pername" : "orgname"));
            objCache.put("number", obj.getString(person ? "pernumber" : "orgnumber"));
            objCache.put("status", subTask == null ? EvalOnlineStatusEnum.TOEVAL.getCode() : subTask.getString("evalstatus"));
            objCache.put("score", subTask == null ? null : subTask.getBigDecimal("totalscore"));
            objs.put(obj.getString("id"), objCache);
        }
        JSONObject contentCache = new JSONObject(true);
        contentCache.put("name", content.getString("contentname"));
        contentCache.put("objtype", evalObjType);
        contentCache.put("scoped", !subTasks.isEmpty());
        contentCache.put("objs", objs);
        refreshContentStatus(contentCache);
        return contentCache;
    }

    public void updateCacheByContentStatus(IFormView view, Long contentId, String status) {
        JSONObject contents = contents(view);
        content(contents, contentId).put("status", status);
        store(view, contents);
    }

    /**
     * Marks the object waived (or with the given status), in the cache and in the view's object row
     * of the content: its score becomes zero at the accuracy, or none when not scored.
     */
    public void updateCacheByObjStatusAndScoreForWaiver(IFormView view, long contentId, String status, Long objId,
        boolean isScore, int scoreAccuracy) {
        BigDecimal score = isScore ? BigDecimal.ZERO.setScale(scoreAccuracy) : null;
        JSONObject contents = contents(view);
        JSONObject content = content(contents, contentId);
        JSONObject obj = content.getJSONObject("objs").getJSONObject(String.valueOf(objId));
        obj.put("status", status);
        obj.put("score", score);
        refreshContentStatus(content);
        store(view, contents);
        view.getModel().getEntryEntity("contententryentity").stream().filter(row -> row.getLong("contentid") == contentId)
            .flatMap(row -> row.getDynamicObjectCollection("objsubentryentity").stream())
            .filter(row -> row.getLong("evalobjid") == objId).forEach(row -> {
                row.set("evalstatus", status);
                row.set("score", score);
            });
    }

    public String getEvalOnlineDTOStatus(IFormView view, long contentId) {
        JSONObject content = contents(view).getJSONObject(String.valueOf(contentId));
        return content == null ? null : content.getString("status");
    }

    public Map<Long, String> getEvalOnlineDTOListStatus(IFormView view) {
        Map<Long, String> statuses = new LinkedHashMap<>();
        contents(view).forEach((contentId, content) -> statuses.put(Long.valueOf(contentId), ((JSONObject) content).getString("status")));
        return statuses;
    }

    public String getEvalOnlineObjDTOStatus(IFormView view, long contentId, long objId) {
        JSONObject content = contents(view).getJSONObject(String.valueOf(contentId));
        JSONObject obj = content == null ? null : content.getJSONObject("objs").getJSONObject(String.valueOf(objId));
        return obj == null ? null : obj.getString("status");
    }

    /** Whether submitting all is still to be offered: some object of the content is still to be evaluated. */
    public boolean funcJudgeSubmitAll(IFormView view, long contentId) {
        return content(contents(view), contentId).getJSONObject("objs").values().stream()
            .anyMatch(obj -> EvalOnlineStatusEnum.TOEVAL.getCode().equals(((JSONObject) obj).getString("status")));
    }

    /** The cached objects of the content with that name: object id to (name, number). */
    public Map<Long, Pair<String, String>> getObjInfoCacheByContent(IFormView view, String contentName) {
        Map<Long, Pair<String, String>> objInfo = new LinkedHashMap<>();
        contents(view).values().stream().map(content -> (JSONObject) content)
            .filter(content -> contentName != null && contentName.equals(content.getString("name")))
            .forEach(content -> content.getJSONObject("objs").forEach((objId, obj) -> objInfo.put(Long.valueOf(objId),
                Pair.of(((JSONObject) obj).getString("name"), ((JSONObject) obj).getString("number")))));
        return objInfo;
    }

    /**
     * The objects added to the evaluator's cached contents since they were cached: per content
     * name, the objects of the task (content name to object id to (name, number)) that the cache
     * lacks, counting for a scoped content only those the evaluator now has sub-tasks for.
     */
    public Map<String, Map<Long, Pair<String, String>>> getObjInfoByCompare(IFormView view,
        Map<String, Map<Long, Pair<String, String>>> taskObjInfo) {
        Map<String, Map<Long, Pair<String, String>>> added = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : contents(view).entrySet()) {
            JSONObject content = (JSONObject) entry.getValue();
            Map<Long, Pair<String, String>> current = taskObjInfo.get(content.getString("name"));
            if (current == null) {
                continue;
            }
            JSONObject objs = content.getJSONObject("objs");
            Map<Long, Pair<String, String>> newObjs = new LinkedHashMap<>();
            current.forEach((objId, info) -> {
                if (!objs.containsKey(String.valueOf(objId))) {
                    newObjs.put(objId, info);
                }
            });
            if (content.getBooleanValue("scoped")) {
                newObjs.keySet().retainAll(evaluatorSubTasks(view, Long.parseLong(entry.getKey()),
                    content.getString("objtype")).keySet());
            }
            if (!newObjs.isEmpty()) {
                added.put(content.getString("name"), newObjs);
            }
        }
        return added;
    }
}

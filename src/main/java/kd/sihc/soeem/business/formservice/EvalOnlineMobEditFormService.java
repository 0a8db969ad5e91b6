/*
 * Builds and refreshes the mobile online-evaluation form for one evaluation content of the task
 * held in the form model. In response mode "1" it makes one tab page per evaluated object, and in
 * any other mode one tab page per indicator group. reloadMobView drives the flow: it clears the
 * tabs and paper-page panels left by the previous content, lets setFormShowByEvalContent fill the
 * page cache, header and tabs, then loads the first tab through setTabContent. setTabContent hands
 * off to loadCurTabPage, which calls showOnePageInfo or setMulPageInfos. The methods share state
 * only through the page cache (cache_tabpageid, cache_curtabpageid, cache_tabkey,
 * cache_evaluatorenum and others) and the tabpageinfoid and concombo model values, so
 * setFormShowByEvalContent must run before setTabContent for each content.
 */
package kd.sihc.soeem.business.formservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * @description 在线评估-移动端编辑单据service
 */
public class EvalOnlineMobEditFormService  implements EvalPreviewConstants {
    private static final Log LOG = LogFactory.getLog(EvalOnlineMobEditFormService.class);
    /**
     * Both helper services are created per instance of this class. The online one is used here for
     * login parameters, object-info parsing, button rules and saving; the view one is used for
     * combo navigation buttons and status labels.
     */
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    /**
     * 重新加载标签页
     * @param view 视图
     * @param contentId 评估内容id
     * @param isReloadCurrentPage 是否为当前页刷新，是则不加载纸质测评页
     */
    public void reloadMobView(IFormView view, Long contentId, boolean isReloadCurrentPage) {
        // The task and the content entries come from the current data entity. The content is then
        // resolved by contentId, falling back to the first entry, so an id that matches nothing
        // still shows a content.
        DynamicObject evalTask = view.getModel().getDataEntity(true).getDynamicObject("evaltask");
        DynamicObjectCollection contentByTask = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        DynamicObject evalContent = getContentById(contentByTask, contentId);
        // Only an empty or null content entry list reaches this return, because getContentById
        // otherwise falls back to the first entry.
        if (evalContent == null) {
            return;
        }
        Long evalContentId = evalContent.getLong("contentId");
        // 重置上一页与下一页按钮展示状态
        String conItems = view.getPageCache().get("conItems");
        List<ComboItem> comboItemList = JSON.parseArray(conItems, ComboItem.class);
        // The combo navigation buttons are reset from the combo items cached as JSON under
        // conItems. They are keyed by the resolved contentId, which can differ from the requested
        // id when the fallback was used.
        EVAL_VIEW_FORM_SERVICE.setComboPreAftButton(view, comboItemList, evalContentId);
        // 获取tabap
        Tab tab = view.getControl("tabap");
        // 先删除缓存中的tabPageId,然后再添加
        String tabPageIdStr = view.getPageCache().get("cache_tabpageid");
        List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
        // tabpageap_0 is the static first page, which is renamed and reused rather than recreated.
        // It is removed from the list so that only the dynamically added pages are deleted.
        tabPageIds.remove("tabpageap_0");
        for (String tabPageId : tabPageIds) {
            tab.deleteControls(new String[]{tabPageId});
        }
        // 再删除当前标签页下的纸质测评容器
        String curTabPageId = view.getPageCache().get("cache_curtabpageid");
        // 如果缓存中获取到了值，则意味着纸质测评页容器里有内容需要删除
        String pageIdStr = view.getPageCache().get(curTabPageId);
        if (pageIdStr != null) {
            Container tabConFlex = view.getControl("groupflex");
            List<String> pageIds = SerializationUtils.fromJsonString(pageIdStr, List.class);
            for (int pageIndex = 0; pageIndex < pageIds.size(); pageIndex++) {
                tabConFlex.deleteControls(new String[]{"flexpan" + curTabPageId + pageIndex});
            }
        }
        // This step rebuilds the caches, header, first tab name and the new dynamic tabs. It must
        // come after the deletions above, because it overwrites cache_tabpageid with the new page
        // list and cache_curtabpageid with tabpageap_0.
        setFormShowByEvalContent(view, evalTask, evalContent);
        // 清空缓存key
        view.getPageCache().put("cache_tabkey", null);
        // Passing true as isFirstLoad makes showOnePageInfo stop before loading the stored result
        // of the first object.
        setTabContent(view,"tabpageap_0", true);
        // 当前页不是默认标签页时记录缓存标记
        if (!"tabpageap_0".equals(tab.getCurrentTab())) {
            // The marker is written before activeTab switches pages, so it records that a tab
            // other than the default was showing at reload time.
            view.getPageCache().put("cache_defalttab", "1");
        }
        tab.activeTab("tabpageap_0");
        // 非当前页刷新时加载纸质测评页
        if (!isReloadCurrentPage) {
            showPaperPage(view, evalContent, evalTask);
        }
    }

    /**
     * 获取评估内容
     *
     * @param evalContentList 评估内容列表
     * @param evalContentId   评估内容Id
     * @return 匹配的评估内容，未匹配时返回第一条，列表为空时返回null
     */
    public DynamicObject getContentById(DynamicObjectCollection evalContentList, Long evalContentId) {
        if (evalContentList == null || evalContentList.size() == 0) {
            return null;
        }
        // A null or 0 id means no selection, so the first entry is returned without searching.
        if (evalContentId == null || evalContentId.equals(0L)) {
            return evalContentList.get(0);
        }

        // Matches on the entry's contentId and falls back to the first entry. For entries with ids
        // 5 and 7, id 7 returns the second entry, while id 9 returns the first.
        return evalContentList.stream()
                .filter(dy -> evalContentId.equals(dy.getLong("contentId")))
                .findAny().orElseGet(() -> evalContentList.get(0));

    }

    /**
     * @Description: 根据评估内容设置界面显示
     * @Param: [view, evalTask, evalContent]
     * @return: void
     */
    public void setFormShowByEvalContent(IFormView view, DynamicObject evalTask, DynamicObject evalContent) {
        // 初始化当前标签页
        view.getPageCache().put("cache_curtabpageid", "tabpageap_0");
        // Object type and response mode are cached for later handlers. Object type "10" is treated
        // as a person everywhere in this class, and any other value as an organization.
        String evalObjType = evalContent.getString("evaledobjtype");
        view.getPageCache().put("cache_evaledobjtype", evalObjType);
        // 将应答方式放入缓存
        String responseMode = evalTask.getString("responsemode");
        view.getPageCache().put("cache_responsemode", responseMode);
        // 将评估人员枚举放入缓存中
        setEvaluatorenumCache(view, evalTask, evalContent);
        // 评估对象列表
        List<DynamicObject> evalObjList = evalContent.getDynamicObjectCollection("objsubentryentity");
        // 评估指标分组列表
        List<EvalContentIndicatorDTO> indList = getEvalIndGroupByContent(evalContent);
        // With no indicator groups, the header, tab names, extra tabs and tabpageinfoid are not
        // built, and contentflex is not made visible here.
        if (CollectionUtils.isEmpty(indList)) {
            return;
        }
        // The evaluator code must already be cached at this point, because wholeInfoAssignVis
        // reads cache_evaluatorenum to choose the button set.
        wholeInfoAssignVis(view, evalTask, evalObjList, indList, evalObjType, responseMode, evalContent);
        // 是否显示总分（指标评估方式为10时不显示）
        boolean isDisplayTotalScore = !"10".equals(evalContent.getString("indicatorevaltype"));

        // 修改首个标签页名称
        modifyTabPageName(view, evalObjList, evalObjType, responseMode, isDisplayTotalScore);
        // 创建其余标签页
        createTabPage(view, evalObjList, indList, evalObjType, responseMode, isDisplayTotalScore);
        // 记录首个标签页对应的评估对象id或指标id
        if (HRStringUtils.equals(responseMode,"1")) {
            // The key of tab page 0 carries no object or indicator id, so the first object's
            // evalobjid (mode "1") or the first group's indicator id is stored in tabpageinfoid
            // for loadCurTabPage. get(0) requires at least one evaluated object.
            DynamicObject objectDyn = evalObjList.get(0);
            view.getModel().setValue("tabpageinfoid", objectDyn.getLong("evalobjid"));
        } else {
            view.getModel().setValue("tabpageinfoid", indList.get(0).getIndicatorId());
        }
        // 显示contentflex
        view.setVisible(Boolean.TRUE, new String[]{"contentflex"});
    }

    /**
     * 初始化并设定评估员类型缓存
     */
    public void setEvaluatorenumCache(IFormView view, DynamicObject evalTask, DynamicObject evalContent) {
        // 判断当前任务评估人员枚举
        EvaluatorTypeEnum evaluatorTypeEnum = null;
        // 测评方式
        String realAnonymous = evalTask.getString("realorcryptonym");
        // 评估主体
        String evalMainBody = evalContent.getString("evalmainbody");
        // 指定评估人员
        String specificEvaluator = evalContent.getString("specificevaluator");
        // The cached evaluator code depends on realorcryptonym, specificevaluator, evalmainbody
        // and, when anonymous, anonmode. For example "2", "10", anonmode "20" and main body "10"
        // give ANON_MAIN_BODY, while any "20" specificevaluator ignores the main body.
        if ("1".equals(realAnonymous)) {
            if ("10".equals(specificEvaluator)) {
                // 实名，有评估人员
                if ("10".equals(evalMainBody)) {
                    evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_MAIN_BODY;
                }
                if ("20".equals(evalMainBody)) {
                    evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY;
                }
            }
            if ("20".equals(specificEvaluator)) {
                // 实名，无评估人员
                evaluatorTypeEnum = EvaluatorTypeEnum.REAL_NO_EVALUATOR;
            }
        } else if ("2".equals(realAnonymous)) {
            // 匿名，有评估人员
            if ("10".equals(specificEvaluator)) {
                String anonMode = evalContent.getString("anonmode");
                // 匿名账号方式
                if ("10".equals(anonMode)) {
                    if ("10".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY;
                    }
                    if ("20".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY;
                    }
                }
                // 非账号匿名方式
                if ("20".equals(anonMode)) {
                    if ("10".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_MAIN_BODY;
                    }
                    if ("20".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_MAIN_BODY;
                    }
                }
            }
            // 匿名, 无评估人员
            if ("20".equals(specificEvaluator)) {
                evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_EVALUATOR;
            }
        }
        // Any combination not covered above, including unknown or null strings, falls back to code
        // "1". The cache key therefore always holds a value after this method.
        if (evaluatorTypeEnum == null) {
            view.getPageCache().put("cache_evaluatorenum", "1");
        } else {
            view.getPageCache().put("cache_evaluatorenum", evaluatorTypeEnum.getCode());
        }
    }

    /**
     * Parses the content's indicatorinfo JSON into indicator group DTOs. A null content or empty
     * text yields an empty list, so callers test for emptiness rather than null.
     */
    public List<EvalContentIndicatorDTO> getEvalIndGroupByContent(DynamicObject evalContent) {
        if (evalContent == null) {
            return new ArrayList<>(0);
        }
        String indicatorInfo = evalContent.getString("indicatorinfo");
        if (HRStringUtils.isEmpty(indicatorInfo)) {
            return new ArrayList<>(0);
        }
        return JSON.parseArray(indicatorInfo, EvalContentIndicatorDTO.class);
    }

    /**
     * @Description: 整体评估任务显示内容、按钮等显示信息
     * @Param: [view, evalTask, evalObjList, indList, evalObjType, responseMode, evalContent]
     * @return: void
     */
    public void wholeInfoAssignVis(IFormView view, DynamicObject evalTask, List<DynamicObject> evalObjList, List<EvalContentIndicatorDTO> indList, String evalObjType, String responseMode, DynamicObject evalContent) {
        // Any value for the custom parameter imitate disables every action and navigation button.
        // Their visibility is still set below.
        if (view.getFormShowParameter().getCustomParam("imitate") != null) {
            view.setEnable(false, new String[]{"btn_previous", "btn_next", "btn_submitall", "btn_nextcon", "btn_save", "btn_waiver", "btn_submit", "btn_annowaiver"});
        }
        // 设置评估任务名字
        String evalTaskName = evalTask.getString("name");
        view.getModel().setValue("content", evalTaskName);

        // 检查测评方式
        String realType = evalTask.getString("realorcryptonym");
        Label tipLabel = view.getControl("tip");
        // 获取计划结束日期
        String planEnd;
        // Any exception while reading or formatting planenddate leaves the date blank, so the tip
        // then reads with an empty deadline instead of failing the form load.
        try {
            planEnd = HRDateTimeUtils.format(evalTask.getDate("planenddate"), "yyyy-MM-dd");
        } catch (Exception ex) {
            planEnd = "";
        }
        // Only realorcryptonym "1" selects the real-name tip. Every other value, including null,
        // gets the anonymous wording.
        if (HRStringUtils.equals("1", realType)) {
            tipLabel.setText(String.format(ResManager.loadKDString("当前为实名测评方式，请在%s之前完成评价。", "EvalTempViewMulPlugin_11", "sihc-soeem-formplugin"), planEnd));
        } else {
            tipLabel.setText(String.format(ResManager.loadKDString("当前为匿名测评方式，系统将不会记录您的信息，请在%s之前完成评价。", "EvalTempViewMulPlugin_12", "sihc-soeem-formplugin"), planEnd));
        }
        // 显示总数和第几个
        String allow = evalTask.getString("allow");
        // In mode "1" the counters count evaluated objects and the status bar is hidden. The
        // button set then depends on whether the cached evaluator code is in GNETASKANONTYPE.
        if (HRStringUtils.equals(responseMode,"1")) {
            view.getModel().setValue("curnum", "1");
            view.getModel().setValue("totalnum", evalObjList.size());
            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
            view.setVisible(false, new String[]{"statusflex"});
            // 匿名评估人员类型时的按钮显示
            if (GNETASKANONTYPE.contains(evaluateType)) {
                // 隐藏保存、弃权和提交按钮
                view.setVisible(false, new String[]{"btn_save", "btn_waiver", "btn_submit"});
                // With a single object there is no paging, so previous and next are hidden.
                // btn_nextcon is first shown and then re-decided by the number of contents that
                // getEvalContentByTask returns for the login user; it stays visible only when
                // there is more than one.
                if (evalObjList.size() == 1) {
                    view.setVisible(false, new String[]{"btn_previous", "btn_next"});
                    view.setVisible(true, new String[]{"btn_nextcon"});
                    // 满足条件时显示一键提交
                    if (EVAL_ONLINE_FORM_SERVICE.funcJudgeSubmitAll(view, evalContent)) {
                        view.setVisible(true, new String[]{"btn_submitall"});
                    }
                    // 查询任务下的评估内容，多于一份时显示下一份
                    LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(view);
                    List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE.getEvalContentByTask(view, evalTask, loginParam);
                    if (Objects.nonNull(contentByTask) && contentByTask.size() > 1) {
                        view.setVisible(true, new String[]{"btn_nextcon"});
                    } else {
                        view.setVisible(false, new String[]{"btn_nextcon"});
                    }
                } else {
                    view.setVisible(false, new String[]{"btn_previous", "btn_nextcon"});
                    view.setVisible(true, new String[]{"btn_next"});
                }
                // 评估人员类型为7或8且允许时显示匿名弃权按钮
                view.setVisible((("7".equals(evaluateType) || "8".equals(evaluateType)) &&
                        HRStringUtils.equals("1", allow)), new String[]{"btn_annowaiver"});
            } else {
                // Evaluator codes outside GNETASKANONTYPE get no paging or anonymous-waiver
                // buttons. Their bottom buttons come from setOneBtnVis instead.
                view.setVisible(false, new String[]{"btn_previous", "btn_next", "btn_nextcon", "btn_annowaiver"});
                // 一对一页面的按钮判断是否显示
                EVAL_ONLINE_FORM_SERVICE.setOneBtnVis(view, evalTask);
            }
            // 对象类型（评估人员或组织）
            Label pageNumLab = view.getControl("pagenum");
            // The count label reads as a person count for type "10" and as an organization count
            // otherwise.
            if (HRStringUtils.equals(evalObjType,"10")) {
                pageNumLab.setText(ResManager.loadKDString("评价人数：", "EvaLonLineMobEditPlugin_1", "sihc-soeem-formplugin"));
            } else {
                pageNumLab.setText(ResManager.loadKDString("评价组织数：", "EvaLonLineMobEditPlugin_2", "sihc-soeem-formplugin"));
            }
        } else {
            // In indicator mode the counters count indicator groups, and per-object save, waiver,
            // submit and anonymous waiver are always hidden.
            int num = indList.size();
            view.getModel().setValue("curnum", "1");
            view.getModel().setValue("totalnum", num);
            view.setVisible(false, new String[]{"btn_save", "btn_waiver", "btn_submit", "btn_annowaiver"});
            if (num == 1) {
                view.setVisible(false, new String[]{"btn_previous", "btn_next"});
                view.setVisible(true, new String[]{"btn_nextcon"});
                // 满足条件时显示一键提交
                if (EVAL_ONLINE_FORM_SERVICE.funcJudgeSubmitAll(view, evalContent)) {
                    view.setVisible(true, new String[]{"btn_submitall"});
                }
                DynamicObjectCollection contentEntryEntity = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
                // Here the number of contents is taken from the form's own content entries, not
                // from a fresh task query as in mode "1".
                if (contentEntryEntity.size() > 1) {
                    view.setVisible(true, new String[]{"btn_nextcon"});
                } else {
                    view.setVisible(false, new String[]{"btn_nextcon"});
                }
            } else {
                view.setVisible(false, new String[]{"btn_previous", "btn_nextcon"});
                view.setVisible(true, new String[]{"btn_next"});
            }
        }
    }

    /**
     * @Description: 根据tabKey设置标签内容
     * @Param: [view, tabKey, isFirstLoad]
     * @return: void
     */
    public void setTabContent(IFormView view, String tabKey, boolean isFirstLoad) {
        // The same tab key twice in a row is ignored, so repeated tab events do not rebuild or
        // save again. reloadMobView clears this key to force a reload.
        if (HRStringUtils.equals(tabKey, view.getPageCache().get("cache_tabkey"))) {
            return;
        }
        view.getPageCache().put("cache_tabkey", tabKey);
        DynamicObject evalTask = view.getModel().getDataEntity(true).getDynamicObject("evaltask");
        DynamicObjectCollection contentByTask = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        // When the content combo is empty it defaults to the first content entry's id. The
        // toString below therefore always has a value, provided the entry list is not empty.
        if (view.getModel().getValue("concombo") == null) {
            view.getModel().setValue("concombo", String.valueOf(contentByTask.get(0).get("contentId")));
        }
        // The content is resolved from the combo value, not from any parameter, so the combo must
        // already point at the intended content.
        Long evalContentId = Long.valueOf(view.getModel().getValue("concombo").toString());
        DynamicObject evalContent = getContentById(contentByTask, evalContentId);
        if (evalContent == null) {
            return;
        }
        String evalObjType = evalContent.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        String curTabPageId = view.getPageCache().get("cache_curtabpageid");
        String pageIdStr = view.getPageCache().get(curTabPageId);
        // 如果缓存中获取到了值，则意味着纸质测评页容器里有内容需要删除
        if (pageIdStr != null) {
            Container tabConFlex = view.getControl("groupflex");
            List<String> pageIds = SerializationUtils.fromJsonString(pageIdStr, List.class);
            for (int pageIndex = 0; pageIndex < pageIds.size(); pageIndex++) {
                tabConFlex.deleteControls(new String[]{"flexpan" + curTabPageId + pageIndex});
            }
        }
        view.getPageCache().put("cache_curtabpageid", tabKey);
        String tabPageIdStr = view.getPageCache().get("cache_tabpageid");
        List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
        // curNum positions tabKey in the cached tab list and drives the buttons below. When it
        // equals the list size the page counts as last, and when it is 1 as first.
        int curNum = EVAL_ONLINE_FORM_SERVICE.getCurNum(tabPageIds, tabKey);
        view.getModel().setValue("curnum", curNum);
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        // Paging buttons are managed here only for indicator mode (response mode "2") or anonymous
        // evaluator codes. Other one-object cases keep the buttons that setOneBtnVis set.
        if (HRStringUtils.equals(responseMode,"2") || GNETASKANONTYPE.contains(evaluateType)) {
            // On the last page next is hidden and previous shown, except when the last page is
            // also the first. btn_nextcon ends up visible only when the form holds more than one
            // content.
            if (curNum == tabPageIds.size()) {
                view.setVisible(false, new String[]{"btn_next"});
                view.setVisible(true, new String[]{"btn_previous", "btn_nextcon"});
                if (curNum == 1) {
                    view.setVisible(false, new String[]{"btn_previous"});
                }
                DynamicObjectCollection contentCollection = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
                // 存在多份评估内容时，显示下一份按钮
                if (contentCollection.size() > 1) {
                    view.setVisible(true, new String[]{"btn_nextcon"});
                } else {
                    view.setVisible(false, new String[]{"btn_nextcon"});
                }
                // 满足条件时显示一键提交，否则按评估内容份数控制下一份按钮
                if (EVAL_ONLINE_FORM_SERVICE.funcJudgeSubmitAll(view, evalContent)) {
                    view.setVisible(true, new String[]{"btn_submitall"});
                } else {
                    // This repeats the content-count rule, so btn_nextcon stays visible only with
                    // more than one content whatever funcJudgeSubmitAll returns.
                    if (contentCollection.size() > 1) {
                        view.setVisible(true, new String[]{"btn_nextcon"});
                    } else {
                        view.setVisible(false, new String[]{"btn_nextcon"});
                    }
                }
            } else if (curNum == 1) {
                view.setVisible(false, new String[]{"btn_previous", "btn_nextcon"});
                view.setVisible(true, new String[]{"btn_next"});
            } else {
                view.setVisible(true, new String[]{"btn_previous", "btn_next"});
                view.setVisible(false, new String[]{"btn_nextcon"});
            }
            // The anonymous waiver is hidden first and then reshown only for codes "7" or "8" in
            // mode "1" with allow "1". Switching tabs therefore never leaves it showing wrongly.
            view.setVisible(false, new String[]{"btn_annowaiver"});
            if (("7".equals(evaluateType) || "8".equals(evaluateType))
                    && HRStringUtils.equals(responseMode,"1")) {
                String allow = evalTask.getString("allow");
                if (HRStringUtils.equals("1", allow)) {
                    view.setVisible(true, new String[]{"btn_annowaiver"});
                }
            }
        }
        // 一键提交按钮显示
        boolean evalMulti = HRStringUtils.equals(responseMode,"2");
        // This block runs last, so it sets the final visibility of btn_submitall. It is always
        // shown in mode "2"; otherwise anonymous tasks show it for codes 4, 7 and 8, and real-name
        // tasks only for code 1.
        boolean isAnony = HRStringUtils.equals(evalTask.getString("realorcryptonym"), "2");
        if (evalMulti) {
            view.setVisible(true, new String[]{"btn_submitall"});
        } else {
            // 匿名时仅评估人员类型为4、7、8显示；实名时仅类型为1显示
            if (isAnony) {
                if (HRStringUtils.equals(evaluateType, "4") || HRStringUtils.equals(evaluateType, "7") || HRStringUtils.equals(evaluateType, "8")) {
                    view.setVisible(true, new String[]{"btn_submitall"});
                } else {
                    view.setVisible(false, new String[]{"btn_submitall"});
                }
            } else {
                view.setVisible(HRStringUtils.equals(evaluateType, "1"), new String[]{"btn_submitall"});
            }
        }
        // The tab key and content id are passed on so the page body and saving logic work on the
        // same content as the buttons set above.
        loadCurTabPage(view, tabKey, evalContentId, evalTask, evalContent, evalObjType, responseMode, isFirstLoad);
    }

    /**
     * 显示纸质测评页
     *
     * @param view 视图
     * @param evalContent 评估内容
     * @param evalTask 评估任务
     */
    private void showPaperPage(IFormView view, DynamicObject evalContent, DynamicObject evalTask) {
        // The paper page is shown only for one-object-per-page mode. In other modes
        // setMulPageInfos shows paper pages per indicator.
        long evalContentId = evalContent.getLong("contentId");
        String responseMode = evalTask.getString("responsemode");
        if ("1".equals(responseMode)) {
            PaperPageHelper.showPaperPage(view, String.valueOf(evalContentId), "1",
                    EVAL_ONLINE_FORM_SERVICE.getMobHeaderStatus(view, false));
        }
    }

    /**
     * 修改首个标签页名称
     */
    private void modifyTabPageName(IFormView view, List<DynamicObject> evalObjList, String evalObjType, String responseMode, boolean isDisplayTotalScore) {
        // Builds the title of the reused first tab. In mode "1" it is the first object's person or
        // organization name, with the score appended when scores are shown; otherwise it is the
        // localized indicator label plus 1.
        String name = "";
        if (HRStringUtils.equals(responseMode,"1")){
            // The score is appended as "(score + localized unit)". A null or empty score keeps the
            // plain name, and a null DTO leaves the title empty.
            String scoreCurrent = evalObjList.get(0).getString("score");
            LOG.info("modifyTabPageName scoreCurrent:{}", scoreCurrent);
            if (HRStringUtils.equals(evalObjType,"10")){
                EvalObjectPerDTO perInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjPerInfo(evalObjList.get(0).getString("evalobjinfo"));
                if (perInfo != null) {
                    name = perInfo.getPerPername();
                    if (HRStringUtils.isNotEmpty(scoreCurrent) && isDisplayTotalScore) {
                        name = perInfo.getPerPername() + "(" + scoreCurrent + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
                                "sihc-soeem-formplugin") + ")";
                    }
                }
            } else {
                EvalObjectOrgDTO orgInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjOrgInfo(evalObjList.get(0).getString("evalobjinfo"));
                if (orgInfo != null) {
                    name = orgInfo.getOrgName();
                    if (HRStringUtils.isNotEmpty(scoreCurrent) && isDisplayTotalScore) {
                        name = orgInfo.getOrgName() + "(" + scoreCurrent + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
                                "sihc-soeem-formplugin") + ")";
                    }
                }
            }
        } else {
            name = ResManager.loadKDString("指标","EvaLonLineMobEditPlugin_0","sihc-soeem-formplugin");
            // String concatenation appends the digit, giving the label followed by "1", which
            // matches the numbering that createTabPage continues from 2.
            name += 1;
        }
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> conMap = new HashMap<>(1);
        // The metadata text is keyed by the current language tag with "-" replaced by "_", for
        // example "zh-CN" becomes "zh_CN". Only the current language's title is updated.
        String langTag = Lang.get().getLangTag();
        conMap.put(langTag.replace("-", "_"), name);
        map.put("text", conMap);
        view.updateControlMetadata("tabpageap_0", map);
    }

    /**
     * Adds tabs for the second and later objects or indicator groups, because index 0 reuses
     * tabpageap_0. It caches the ordered list of all tab ids, which setTabContent and
     * reloadMobView later use for positions and deletion.
     */
    private void createTabPage(IFormView view, List<DynamicObject> evalObjList, List<EvalContentIndicatorDTO> indList, String evalObjType, String responseMode, boolean isDisplayTotalScore) {
        Tab tab = view.getControl("tabap");
        List<Map<String, Object>> items = new ArrayList<>();
        List<String> tabPageIds = new ArrayList<>(16);
        tabPageIds.add("tabpageap_0");
        view.setVisible(true, new String[]{"tabpageap_0"});
        TabPageAp tabPageAp;
        if (HRStringUtils.equals(responseMode,"1")) {
            // The loop starts at 1 and adds nothing when there is at most one object, leaving the
            // cached list as just tabpageap_0.
            for (int num = 1; num < evalObjList.size(); num++) {
                tabPageAp = new TabPageAp();
                // Keys have the form "evatabpage_<evalobjid>_<index>", for example
                // evatabpage_1001_1. loadCurTabPage splits this on "_" to recover the id, and the
                // index keeps keys unique.
                String tabPageId = "evatabpage_" + evalObjList.get(num).getLong("evalobjid") + "_" + num;
                tabPageAp.setKey(tabPageId);
                tabPageIds.add(tabPageId);
                String scoreCurrent = evalObjList.get(num).getString("score");
                LOG.info("createTabPage scoreCurrent:{}, num:{}", scoreCurrent, num);
                if (HRStringUtils.equals(evalObjType,"10")) {
                    EvalObjectPerDTO perInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjPerInfo(evalObjList.get(num).getString("evalobjinfo"));
                    if (perInfo != null) {
                        String showTabName = perInfo.getPerPername();
                        if (HRStringUtils.isNotEmpty(scoreCurrent) && isDisplayTotalScore) {
                            showTabName = perInfo.getPerPername() + "(" + scoreCurrent + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
                                    "sihc-soeem-formplugin") + ")";
                        }
                        // When the object info cannot be parsed, the page keeps no name.
                        tabPageAp.setName(new LocaleString(showTabName));
                    }
                } else {
                    EvalObjectOrgDTO orgInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjOrgInfo(evalObjList.get(num).getString("evalobjinfo"));
                    if (orgInfo != null) {
                        String showTabName = orgInfo.getOrgName();
                        if (HRStringUtils.isNotEmpty(scoreCurrent) && isDisplayTotalScore) {
                            showTabName = orgInfo.getOrgName() + "(" + scoreCurrent + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
                                    "sihc-soeem-formplugin") + ")";
                        }
                        tabPageAp.setName(new LocaleString(showTabName));
                    }
                }
                // Each control map also holds the TabPageAp itself under its key before all pages
                // are added to tabap in one call.
                Map<String, Object> tabPageMap = tabPageAp.createControl();
                tabPageMap.put(tabPageId, tabPageAp);
                items.add(tabPageMap);
            }
        } else {
            for (int num = 1; num < indList.size(); num++) {
                tabPageAp = new TabPageAp();
                String tabPageId = "evatabpage_" + indList.get(num).getIndicatorId() + "_" + num;
                tabPageAp.setKey(tabPageId);
                tabPageIds.add(tabPageId);
                // Tab titles are numbered from 1, so list index 1 becomes the second indicator
                // tab, labelled with the number 2.
                int seq = num + 1;
                tabPageAp.setName(new LocaleString(ResManager.loadKDString("指标", "EvaLonLineMobEditPlugin_0", "sihc-soeem-formplugin") + seq));
                Map<String, Object> tabPageMap = tabPageAp.createControl();
                tabPageMap.put(tabPageId, tabPageAp);
                items.add(tabPageMap);
            }
        }
        tab.addControls(items);
        // 将tabPageIds存入缓存
        view.getPageCache().put("cache_tabpageid", SerializationUtils.toJsonString(tabPageIds));
    }

    /**
     * @Description: 加载当前标签页
     * @Param: [view, tabKey, evalContentId, evalTask, evalContent, evalObjType, responseMode, isFirstLoad]
     * @return: void
     */
    public void loadCurTabPage(IFormView view, String tabKey, Long evalContentId, DynamicObject evalTask, DynamicObject evalContent,String evalObjType, String responseMode, boolean isFirstLoad) {
        // An empty object list stops loading even in indicator mode, where the object entries
        // still supply the status.
        List<DynamicObject> evalObjList = evalContent.getDynamicObjectCollection("objsubentryentity");
        if (evalObjList == null || evalObjList.size() == 0) {
            return;
        }
        // 标签页id（如：evatabpage_1001_1），第二段为评估对象id或指标id，第三段为序号
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        List<EvalContentIndicatorDTO> indList = getEvalIndGroupByContent(evalContent);
        Map<Boolean, List<String>> discMap = getEvalDiscByContent(evalContent);
        // 第一个标签页的id不含对象id，从tabpageinfoid中获取
        long objId;
        // A created key such as evatabpage_1001_1 splits into three parts, giving id 1001.
        // tabpageap_0 splits into two parts, so its id comes from tabpageinfoid instead.
        String[] tabKeyParts = tabKey.split("_");
        if (tabKeyParts.length == 3) {
            objId = Long.parseLong(tabKeyParts[1]);
        } else {
            objId = view.getModel().getDataEntity().getLong("tabpageinfoid");
        }
        // Any mode other than "1" looks up the indicator group with the parsed id. When none
        // matches, nothing is shown or saved for this tab.
        if (!HRStringUtils.equals(responseMode,"1")) {
            EvalContentIndicatorDTO indCurrent = null;
            for (EvalContentIndicatorDTO indicator : indList) {
                if (indicator.getIndicatorId().equals(objId)) {
                    indCurrent = indicator;
                    break;
                }
            }
            if (indCurrent == null) {
                return;
            }
            String status = "";
            // The status is the first "B" found among the objects, otherwise the last object's
            // status. For example, statuses C, B, C give B, while C, C give C.
            for (DynamicObject evalObj : evalObjList) {
                status = evalObj.getString("evalstatus");
                if ("B".equals(status)) {
                    break;
                }
            }
            setMulPageInfos(view,status, evalContentId, indCurrent.getIndicatorId(), evalContent, isFirstLoad);
        } else {
            DynamicObject objectDyn = null;
            // No break is used, so when ids repeat the last matching object wins.
            for (DynamicObject evaObj : evalObjList) {
                if (evaObj.getLong("evalobjid") == objId) {
                    objectDyn = evaObj;
                }
            }
            if (objectDyn == null) {
                return;
            }
            // Bottom buttons are refreshed per object only for non-anonymous evaluator codes.
            // Anonymous codes keep the paging buttons that setTabContent set.
            String status = objectDyn.getString("evalstatus");
            // 底部按钮（非匿名情况）
            if (!GNETASKANONTYPE.contains(evaluateType)) {
                EVAL_ONLINE_FORM_SERVICE.setOneBtnVis(view, evalTask);
            }
            showOnePageInfo(view, status, evalObjType, objectDyn, discMap, evalContent, isFirstLoad);
        }
    }

    /**
     * Shows one evaluated object's header and status, then persists the previously shown object
     * before the caches move to the current one. Unless it is the first load, it finishes by
     * loading this object's stored paper result.
     */
    public void showOnePageInfo(IFormView view, String status, String evalObjType, DynamicObject objectDyn, Map<Boolean, List<String>> discMap, DynamicObject evalContent, boolean isFirstLoad) {
        view.setVisible(Boolean.TRUE, new String[]{"infoflex"});
        // A missing status is treated as "B", the same value that triggers saving of an unfinished
        // object below.
        if (HRStringUtils.isEmpty(status)) {
            status = "B";
        }
        EVAL_ONLINE_FORM_SERVICE.updateButtonVisibleByEvalStatus(view, status, evalContent, "1");

        // 是否显示总分（指标评估方式为10时不显示）
        boolean isDisplayTotalScore = !"10".equals(evalContent.getString("indicatorevaltype"));
        // A null score makes setHeadInfo hide the total-score label when scores are not displayed.
        String score = isDisplayTotalScore ? objectDyn.getString("score") : null;
        setPersonOrOrgInfo(view, evalObjType, status, discMap, score, objectDyn.getString("evalobjinfo"));
        // 切换评估对象时，记录上一个评估对象的评估结果
        String lastContentIdString = view.getPageCache().get("cache_contentid");
        String lastEvalobjIdString = view.getPageCache().get("cache_evalobjid");
        view.getPageCache().put("cache_evalobjid", String.valueOf(objectDyn.getLong("evalobjid")));
        view.getPageCache().put("cache_contentid", String.valueOf(evalContent.getLong("contentId")));
        if (HRStringUtils.isNotEmpty(lastContentIdString) && HRStringUtils.isNotEmpty(lastEvalobjIdString)) {
            // The previous content is searched among the form's content entries. get() throws when
            // no entry matches the cached content id.
            DynamicObject contentPre = view.getModel().getEntryEntity("contententryentity").stream()
                    .filter(entry -> HRStringUtils.equals(lastContentIdString, String.valueOf(entry.getLong("contentId")))).findFirst().get();
            // 纸质测评的数据记录
            PaperPageHelper.recordResultByEvalObjForButton(Long.valueOf(lastEvalobjIdString), contentPre, view);
            // 上一个评估对象未提交时保存数据
            String lastStatus = "B";
            List<DynamicObject> evalObjList = contentPre.getDynamicObjectCollection("objsubentryentity");
            DynamicObject lastObjectDyn = null;
            for (DynamicObject evaObj : evalObjList) {
                if (evaObj.getLong("evalobjid") == Long.parseLong(lastEvalobjIdString)) {
                    lastObjectDyn = evaObj;
                }
            }
            // When the previous object is not found in its content, its status stays "B", so it
            // is still saved.
            if (lastObjectDyn != null) {
                lastStatus = lastObjectDyn.getString("evalstatus");
            }
            // Only an object whose status is still "B" is saved, using its own object and content
            // ids. Other objects keep their stored result.
            if ("B".equals(lastStatus)) {
                new EvalOnlineMobFormService().saveData(view, new EvalOnlineMobFormService().getLoginParam(view), Long.valueOf(lastEvalobjIdString), Long.valueOf(lastContentIdString));
            }
        }
        // 首次加载不加载评估结果
        if (isFirstLoad) {
            // On first load the caches and previous-object save are still handled, but no stored
            // result is loaded into the paper page.
            return;
        }
        // 加载当前评估对象的评估结果
        PaperPageHelper.loadResultByEvalObj(objectDyn.getLong("evalobjid"), evalContent, view, objectDyn.getString("evalstatus"));
    }

    /**
     * Switches between the person and organization header blocks. It fills the avatar, score and
     * fields listed under the true key of discMap, hiding labels that have nothing to show.
     */
    private void setPersonOrOrgInfo(IFormView view, String evalObjType, String status, Map<Boolean, List<String>> discMap, String score, String evalObjInfo) {
        List<String> disField = discMap.get(true);
        if ("10".equals(evalObjType)) {
            view.setVisible(Boolean.TRUE, new String[]{"perinfoflex"});
            view.setVisible(Boolean.FALSE, new String[]{"orginfoflex"});
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "per", status);
            EvalObjectPerDTO evalObjPerInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjPerInfo(evalObjInfo);
            String perPerdatasource = evalObjPerInfo.getPerPerdatasource();
            String headSculpture = evalObjPerInfo.getPerHeadsculpture();
            Image avatar = view.getControl("headsculpture");
            // A non-empty head image is shown unless the person's data source is "2". An empty one
            // gets the default image, and a non-empty image with data source "2" leaves the avatar
            // unchanged.
            if (!HRStringUtils.isEmpty(headSculpture) && !HRStringUtils.equals("2", perPerdatasource)) {
                String imageFullUrl = HRImageUrlUtil.getImageFullUrl(headSculpture);
                avatar.setUrl(imageFullUrl);
            } else if (HRStringUtils.isEmpty(headSculpture)) {
                String imageFullUrl = "/kingdee/hr/images/pc/other/hr_defsqu.png";
                avatar.setUrl(imageFullUrl);
            }
            setHeadInfo(view, "perscore", evalObjInfo, disField, HEADPERINFO, score);
            StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setPerInfoCon(evalObjPerInfo, disField);
            // The last character of the built text is removed before display. An empty result
            // hides the label instead of showing blank text.
            if (disCon.length() > 0) {
                disCon.deleteCharAt(disCon.length() - 1);
                Label perinfosLab = view.getControl("perinfos");
                perinfosLab.setText(disCon.toString());
                view.setVisible(Boolean.TRUE, new String[]{"perinfos"});
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"perinfos"});
            }
        } else {
            EvalObjectOrgDTO evalObjOrgInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjOrgInfo(evalObjInfo);
            view.setVisible(Boolean.TRUE, new String[]{"orginfoflex"});
            view.setVisible(Boolean.FALSE, new String[]{"perinfoflex"});
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "org", status);
            setHeadInfo(view, "orgscore", evalObjInfo, disField, HEADORGINFO, score);
            StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setOrgInfoCon(evalObjOrgInfo, disField);
            if (disCon.length() > 0) {
                disCon.deleteCharAt(disCon.length() - 1);
                Label orginfosLab = view.getControl("orginfos");
                orginfosLab.setText(disCon.toString());
                view.setVisible(Boolean.TRUE, new String[]{"orginfos"});
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"orginfos"});
            }
        }
        // contentflex is shown again here because every tab load passes through this method in
        // mode "1".
        view.setVisible(Boolean.TRUE, new String[]{"contentflex"});
    }

    /**
     * 根据评估内容，获取评估对象属性的显示与隐藏字段
     *
     * @param evalContent 评估内容
     */
    public Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject evalContent) {
        // The true key lists the field names configured for display, and the false key lists the
        // remaining known fields for the object type. A null content returns null rather than an
        // empty map.
        if (evalContent == null) {
            return null;
        }
        Map<Boolean, List<String>> discMap = new HashMap<>(2);
        String discontent = evalContent.getString("discontent");
        List<String> discontentNameList;
        if (HRStringUtils.isEmpty(discontent)) {
            discontentNameList = new ArrayList<>(0);
        } else {
            // The names come from the comma-separated discontent, without trimming. For example
            // "pername,gender" gives those two names for the true key, and the other nine person
            // fields for the false key.
            discontentNameList = Arrays.asList(discontent.split(","));
        }
        discMap.put(true, discontentNameList);
        String evalObjType = evalContent.getString("evaledobjtype");
        List<String> personAllContent;
        // Only types "10" and "20" get a false entry. For any other type the map holds only the
        // true list; a null type would make the switch throw.
        switch (evalObjType) {
            case "10":
                personAllContent = new ArrayList<>(10);
                personAllContent.add("pernumber");
                personAllContent.add("pername");
                personAllContent.add("gender");
                personAllContent.add("birthday");
                personAllContent.add("age");
                personAllContent.add("percompany");
                personAllContent.add("peradminorg");
                personAllContent.add("perposition");
                personAllContent.add("perstdpos");
                personAllContent.add("perjob");
                personAllContent.add("cadrecategory");
                personAllContent.removeAll(discontentNameList);
                discMap.put(false, personAllContent);
                break;
            case "20":
                List<String> orgAllContent = new ArrayList<>(10);
                orgAllContent.add("orgnumber");
                orgAllContent.add("orgname");
                orgAllContent.add("parmanageorg");
                orgAllContent.add("subcompany");
                orgAllContent.removeAll(discontentNameList);
                discMap.put(false, orgAllContent);
                break;
            default:
                break;
        }
        return discMap;
    }

    /**
     * Indicator-mode counterpart of showOnePageInfo. It hides the object header, sets the content
     * status and, when an earlier indicator was shown, records it and shows the current
     * indicator's paper page.
     */
    public void setMulPageInfos(IFormView view, String status, Long evalContentId, Long indicatorId, DynamicObject evalContent, boolean isFirstLoad) {
        view.setVisible(Boolean.FALSE, new String[]{"infoflex"});
        if (HRStringUtils.isEmpty(status)) {
            status = "B";
        }
        EVAL_ONLINE_FORM_SERVICE.updateButtonVisibleByEvalStatus(view, status, evalContent, "2");
        // 设置内容状态
        EVAL_VIEW_FORM_SERVICE.setInfoStatus(view, "con", status);
        // The previous ids are read before the caches are replaced. On the first call both are
        // empty, so nothing is recorded, shown or saved.
        String contentIdString = view.getPageCache().get("cache_many_contentid");
        String indicatorIdString = view.getPageCache().get("cache_many_indicatorid");
        view.getPageCache().put("cache_many_indicatorid", String.valueOf(indicatorId));
        view.getPageCache().put("cache_many_contentid", String.valueOf(evalContentId));
        // The previous content must exist among the form's content entries, because get() throws
        // otherwise.
        if (HRStringUtils.isNotEmpty(contentIdString) && HRStringUtils.isNotEmpty(indicatorIdString)) {
            DynamicObject contentPre = view.getModel().getEntryEntity("contententryentity").stream()
                    .filter(entry -> HRStringUtils.equals(contentIdString, String.valueOf(entry.getLong("contentId"))))
                    .findFirst().get();
            // 纸质测评的数据记录
            PaperPageHelper.recordResultByIndicatorForButton(Long.valueOf(indicatorIdString), contentPre, view);
            // 显示当前指标的纸质测评页
            PaperPageHelper.showPaperPageForOneMany(view, String.valueOf(evalContentId), "1",
                    String.valueOf(indicatorId), status);
            // Saving depends on the current status, not the previous one. The 0L ids are passed
            // instead of an object and content id, unlike the per-object save.
            if ("B".equals(status)) {
                new EvalOnlineMobFormService().saveData(view, new EvalOnlineMobFormService().getLoginParam(view), 0L, 0L);
            }
        }
    }

    /**
     * scoreLabelKey is the key of the score label ("perscore" or "orgscore"). The value of
     * scoreLabelKey also selects whether the field values are read as person or organization info.
     */
    private void setHeadInfo(IFormView view, String scoreLabelKey, String evalObjInfo, List<String> disField, String[] disInfo, String score) {
        LOG.info("EvalonlineMobEditPlugin setHeadInfo score:{}, totalNum:{}", score, scoreLabelKey);
        // 分数为空时隐藏总分
        boolean emptyScore = HRStringUtils.isEmpty(score);
        // The label text is set only for a non-empty score. Visibility is then set for both cases,
        // so a previous object's score never stays visible.
        if (!emptyScore) {
            Label totalLab = view.getControl(scoreLabelKey);
            totalLab.setText(score + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
                    "sihc-soeem-formplugin"));
        }
        view.setVisible(!emptyScore, new String[]{scoreLabelKey});
        String text;
        // For each header field in the given constant list, the value is read by name from freshly
        // parsed object info.
        for (String head : disInfo) {
            if ("perscore".equals(scoreLabelKey)) {
                EvalObjectPerDTO evalObjPerInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjPerInfo(evalObjInfo);
                text = evalObjPerInfo.getString(head);
            } else {
                EvalObjectOrgDTO evalObjOrgInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjOrgInfo(evalObjInfo);
                text = evalObjOrgInfo.getString(head);
            }
            // A field is shown in its "<name>card" label only when it has a value and is
            // configured for display. Otherwise the control named after the field itself is
            // hidden.
            if (HRStringUtils.isNotEmpty(text) && disField.contains(head)) {
                Label headLab = view.getControl(head + "card");
                headLab.setText(text);
            } else {
                view.setVisible(Boolean.FALSE, new String[]{head});
            }
        }
    }

}

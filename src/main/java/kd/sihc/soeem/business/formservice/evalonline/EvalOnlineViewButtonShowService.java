/*
 * Decides which buttons the online evaluation form shows and enables. It reads the content chosen
 * in the concombo field, properties of the header evaluation task (responsemode, realorcryptonym,
 * allow), the selected card-entry row and values in the page cache. setButtonChange is the entry
 * point: it chooses single-object buttons (sinflex) or multi-object navigation (mulflex), then
 * setMultiButonShowAndHide sets give-up, previous, next, next-content and submit-all. The imitate
 * check runs last, so its disabling applies in every branch.
 */
package kd.sihc.soeem.business.formservice.evalonline;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 在线评估按钮显示处理服务
 */
public class EvalOnlineViewButtonShowService implements EvalViewConstants {
    /**
     * Page cache key prefix; joined with the content id, it holds that content's indicator count
     * as a string, which setMultiButonShowAndHide reads with Integer.parseInt.
     */
    public static final String CACHE_CONTENT_NUM_FLAG = "Indicator_Num_";

    /**
     * 根据当前评估内容和评估状态设置按钮的显示与可用
     * @param view 当前视图
     */
    public void setButtonChange(IFormView view) {
        Optional<DynamicObject> first = getContentByComBo(view);
        // The label lets a missing status leave the visibility steps; the simulation check below
        // still runs.
        buttons:
        if(first.isPresent()){
            Pair<Long, String> currentCardObjIdAndStatus = getCurrentCardObjIdAndStatus(view);
            // Only the indicator-card branch can yield null, when header_status is missing from
            // the page cache; an empty status passes this check and counts as not waiting.
            if ( currentCardObjIdAndStatus.getValue()==null) {
                break buttons;
            }
            // "B" is the waiting-for-evaluation status that the save, submit, give-up and
            // submit-all buttons depend on.
            boolean  waitEvalStatus =  currentCardObjIdAndStatus.getValue().equals("B");
            //隐藏保存按钮
            view.setVisible(isShowSingleButton(view, first.get()) && waitEvalStatus, "sinflex",  "savebutton", "submitbutton");
            //隐藏下一位评估对象
            view.setVisible(!isShowSingleButton(view, first.get()),  "mulflex");
            // 隐藏全部提交按钮
            view.setVisible(!isShowSingleButton(view, first.get()) && waitEvalStatus, "suballbutton");
            //设置多评估对象相关按钮的显示
            this.setMultiButonShowAndHide(view, !isShowSingleButton(view, first.get()), waitEvalStatus);
        }else{
            //都隐藏
            view.setVisible(Boolean.FALSE, "sinflex", "mulflex");
        }
        //拟真模式下要禁用这些按钮
        Object imitate = view.getFormShowParameter().getCustomParam("imitate");
        // Any non-null imitate parameter counts; because this runs after the visibility steps, the
        // buttons are disabled whether or not a content was found.
        if (imitate != null) {
            view.setEnable(Boolean.FALSE, "savebutton", "absbutton","submitbutton","annoabsbutton","prebutton","nextbutton","nextconbutton","suballbutton");
        }
    }

    /**
     * 获取当前内容
     *
     * @param view 视图
     * @return {@link Optional}<{@link DynamicObject}>
     */
    public Optional<DynamicObject> getContentByComBo(IFormView view) {
        // concombo holds the content id as a string, so each entry's long contentId is turned into
        // a string before the comparison.
        String currentContentId = view.getModel().getDataEntity().getString("concombo");
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
        // 获取下拉框选中的评估内容
        return entryEntity.stream().filter(entry -> Objects.equals(currentContentId, String.valueOf(entry.getLong("contentId")))).findFirst();
    }

    /**
     * 获取当前卡片对象id和状态
     *
     * @param view 视图
     * @return {@link Pair}<{@link Long}, {@link String}>
     */
    public Pair<Long, String> getCurrentCardObjIdAndStatus(IFormView view) {
        String responsemode = getEvalTaskModelValStr(view, "responsemode");
        Optional<DynamicObject> first = getContentByComBo(view);
        if (first.isPresent()) {
            // 取该内容下被评估对象的类型
            String evaledObjType = first.get().getString("evaledobjtype");
            // 获取当前显示的卡片类型
            String currentCardType = determineCardType(responsemode, evaledObjType);
            if ("indinfoentity".equals(currentCardType)) {
                // In one-to-many mode there is no single object, so the id is 0 and the status
                // comes from the page cache.
                return Pair.of(0L, view.getPageCache().get("header_status"));
            }
            CardEntry cardEntry = (CardEntry) view.getControl(currentCardType);
            if (cardEntry != null) {
                int[] selectRows = cardEntry.getSelectRows();
                // 未选中时取第一行，否则取选中的第一行
                int selectRow = ArrayUtils.isEmpty(selectRows) ? 0 : selectRows[0];
                // The selected card row is used directly as an index into objsubentryentity, so
                // the card rows must line up with that collection in order and count.
                DynamicObject objRow = first.get().getDynamicObjectCollection("objsubentryentity").get(selectRow);
                String status = objRow.getString("evalstatus");
                // An empty status is treated as "B", so a newly loaded object counts as waiting.
                return Pair.of(objRow.getLong("evalobjid"), StringUtils.isEmpty(status) ? "B" : status);
            }
        }
        // This fallback is used when no content is selected or the card control is not found; the
        // empty status passes the null check and means not waiting.
        return Pair.of(0L, "");
    }

    /**
     * 获取评估任务的属性值
     *
     * @param view     视图
     * @param propName 属性名称
     * @return {@link String}
     */
    public String getEvalTaskModelValStr(IFormView view, String propName) {
        // 这个地方不要用下拉列表的值，去表头评估任务里面取
        DynamicObject evaltask = view.getModel().getDataEntity().getDynamicObject("evaltask");
        // Returns an empty string when the task is empty or lacks the property, so the callers'
        // comparisons with "0", "1" or "2" are then false.
        if (!HRObjectUtils.isEmpty(evaltask) && evaltask.containsProperty(propName)) {
            return evaltask.getString(propName);
        }
        return "";
    }

    /**
     * 确定卡片类型
     *
     * @param responsemode 作答方式
     * @param evalObjType  被评估对象类型
     * @return {@link String}
     */
    public String determineCardType(String responsemode, String evalObjType) {
        // Response mode "2" always selects the indicator card, whatever the object type; otherwise
        // "20" selects the organization card and any other value, including empty, selects the
        // person card.
        if ("2".equals(responsemode)) {
            return "indinfoentity";
        } else {
            if ("10".equals(evalObjType))
                return "perinfoentity";
            else if ("20".equals(evalObjType))
                return "orginfoentity";
            else
                return "perinfoentity";
        }
    }

    /**
     * 是否显示单评估按钮
     *
     * @param view      视图
     * @param contentDO 评估内容
     * @return boolean
     */
    public boolean isShowSingleButton(IFormView view, DynamicObject contentDO) {
        boolean annoMode = "10".equals(contentDO.getString("anonmode"));
        boolean specificEvaluator = "10".equals(contentDO.getString("specificevaluator"));
        boolean realName = "1".equals(getEvalTaskModelValStr(view, "realorcryptonym"));
        // True only when not in one-to-many mode and specificevaluator is "10", together with
        // realorcryptonym "1" or anonmode "10"; for example mode "1", specificevaluator "10" and
        // anonmode "20" with realorcryptonym "1" gives true.
        return !isOnceEvalMany(view) && ((realName && specificEvaluator) || (annoMode && specificEvaluator));
    }

    /**
     * 是否一评多
     *
     * @param view 视图
     * @return boolean
     */
    public boolean isOnceEvalMany(IFormView view) {
        return "2".equals(getEvalTaskModelValStr(view, "responsemode"));
    }

    /**
     * 设置显示和隐藏多按钮
     *
     * @param view        视图
     * @param multiEvalObject 是否多评估对象
     * @param waitEvalStatus 是否待评估状态
     */
    public void setMultiButonShowAndHide(IFormView view, boolean multiEvalObject, boolean waitEvalStatus) {
        String responsemode = getEvalTaskModelValStr(view, "responsemode");
        String currentCardType = determineCardType(responsemode, getEvaledObjType(view));
        int currentIndex = getCurrentIndex(view, currentCardType);
        // curnum is shown 1-based, so selected row 0 appears as 1.
        view.getModel().setValue("curnum", currentIndex + 1);
        // 取任务是否允许放弃
        boolean noGiveup = "0".equals(this.getEvalTaskModelValStr(view, "allow"));
        // 是否选人评估
        boolean ifSelPer  = "20".equals(getContentByComBo(view).get().getString("specificevaluator"));
        // The give-up buttons are hidden only when allow is "0" or the object is not waiting; an
        // empty or missing allow leaves them shown.
        view.setVisible(!noGiveup && waitEvalStatus, "absbutton", "annoabsbutton");
        // 非一评多且为选人评估时，放弃按钮不可见
        if (ifSelPer&&!isOnceEvalMany(view)){
            view.setVisible(Boolean.FALSE, "absbutton", "annoabsbutton");
        }
        // In single-button mode the navigation buttons are left as they are, after the give-up
        // buttons have been set.
        if (!multiEvalObject) {
            return;
        }
        String currentContentId = (String) view.getModel().getValue("concombo");
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
        if (entryEntity == null || currentContentId == null) {
            this.setDefaultButtonVisibility(view);
            return;
        }

        // 1. 判断当前内容是否是最后一个内容
        boolean isLastSet = this.isCurrentContentLastSet(entryEntity);
        // 当前内容的指标数
        int indicatorNum = Integer.parseInt(view.getPageCache().get(CACHE_CONTENT_NUM_FLAG + currentContentId));
        // 2. 判断是否是第一个指标
        boolean firstIndicator = currentIndex == 0;
        // 3. 判断是否是最后一个指标
        boolean lastIndicator = currentIndex == (indicatorNum - 1);
        // 4. 设置按钮的显示可见性
        view.setVisible(!firstIndicator, "prebutton");
        // With 3 indicators: at currentIndex=0, previous is hidden and next is shown; at
        // currentIndex=2, next is hidden, and next-content is shown only when more than one
        // content exists.
        if (isLastSet && lastIndicator) {
            view.setVisible(false, "nextbutton", "nextconbutton");
        } else {
            view.setVisible(!lastIndicator, "nextbutton");
            view.setVisible(lastIndicator, "nextconbutton");
        }
        // This overrides the submit-all visibility that setButtonChange set just before calling
        // this method.
        view.setVisible(isShowSubAllButton(view), "suballbutton");
    }

    /**
     * 是否显示全部提交按钮
     *
     * @param view 视图
     * @return boolean
     */
    public boolean isShowSubAllButton(IFormView view) {
            Optional<DynamicObject> content = getContentByComBo(view);
            // True when any object of the selected content is still in status "B", an empty status
            // counting as "B"; it is false when no content is selected or the content has no
            // objects.
            return content.map( contentDO ->contentDO.getDynamicObjectCollection("objsubentryentity").stream().
                    anyMatch(entry -> StringUtils.isEmpty(entry.getString("evalstatus")) || entry.getString("evalstatus").equals("B"))).orElse(false);
    }

    /**
     * 判断当前内容是否是最后一个
     *
     * @param entryEntity 评估内容实体
     * @return boolean
     */
    public boolean isCurrentContentLastSet(DynamicObjectCollection entryEntity) {
        // Not the position of the selected content: the result is true only for zero or one
        // content, and false whenever several exist, whichever one is selected.
        if (HRCollUtil.isEmpty(entryEntity)) { // 如果没有评估内容，我们视其为最后一个
            return true;
        }
        return entryEntity.size() == 1;
    }

    /**
     * 获取评估对象类型
     *
     * @param view 视图
     * @return {@link String}
     */
    public String getEvaledObjType(IFormView view) {
        // 获取当前评估的内容ID
        String currentContentId = (String) view.getModel().getValue("concombo");
        // Reads the content id from concombo and delegates; the overload's get throws if no entry
        // matches.
        return this.getEvaledObjType(view, currentContentId);
    }


    /**
     * 获取评估对象类型
     *
     * @param view             视图
     * @param currentContentId 当前内容id
     * @return {@link String}
     */
    public String getEvaledObjType(IFormView view,String currentContentId) {
        // 获取评估内容实体
        return view.getModel().getEntryEntity("contententryentity").stream().filter(entry -> Objects.equals(currentContentId, String.valueOf(entry.getLong("contentId")))).findFirst().get().getString("evaledobjtype");
    }

    /**
     * 得到当前索引
     *
     * @param view        视图
     * @param currentCard 当前卡片
     * @return int
     */
    public int getCurrentIndex(IFormView view, String currentCard) {
        // 获取点选的是第几个评估对象
        CardEntry cardEntry = (CardEntry) view.getControl(currentCard);
        // Defaults to the first row when the card control is missing or nothing is selected.
        int selectRow = 0;
        if (cardEntry != null) {
            int[] selectRows = cardEntry.getSelectRows();
            // 未选中时默认取第一个
            selectRow = ArrayUtils.isEmpty(selectRows) ? 0 : selectRows[0];
        }
        return selectRow;
    }

    /**
     * 设置默认按钮可见性
     *
     * @param view 视图
     */
    public void setDefaultButtonVisibility(IFormView view) {
        // Used when the content list or the selected id is missing: all navigation is hidden,
        // while submit-all still follows the objects' statuses.
        view.setVisible(Boolean.FALSE, "prebutton", "nextbutton", "nextconbutton");
        view.setVisible(isShowSubAllButton(view), "suballbutton");
    }

}

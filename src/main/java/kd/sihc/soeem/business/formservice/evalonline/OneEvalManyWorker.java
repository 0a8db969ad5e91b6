/*
 * Switches a one-to-many paper from one indicator to the next. The setters must supply the view,
 * the content, both indicator ids and the status before work is called. work waits for the paper
 * view to load, records the current indicator's results and shows the next indicator's page. It
 * then updates the page cache and saves a draft while the header status is "B".
 */
package kd.sihc.soeem.business.formservice.evalonline;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;

/**
 * 一评多的切换指标任务
 */
public class OneEvalManyWorker {
    /**
     * 表单视图
     */
    private IFormView formView;
    /**
     * 评估内容
     */
    private DynamicObject contentDO;
    /**
     * 指标
     */
    private Long indicator;
    /**
     * 下一个指标
     */
    private Long nextIndicator;
    /**
     * 评估状态
     */
    private String evalStatus;
    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public void setContentDO(DynamicObject contentDO) {
        this.contentDO = contentDO;
    }

    public void setIndicator(Long indicator) {
        this.indicator = indicator;
    }

    public void setNextIndicator(Long nextIndicator) {
        this.nextIndicator = nextIndicator;
    }

    public void setEvalStatus(String evalStatus) {
        this.evalStatus = evalStatus;
    }
    /**
     * 工作
     */
    public void work() {
        IFormView paperView = PaperPageHelper.getPaperView(formView);
        // 等待试卷加载完毕
        int count = 100;
        while ((paperView == null || !paperView.getModel().isDataLoaded()) && count > 0) {
            count--;
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait by wrapping the exception in RuntimeException, with
                // nothing recorded.
                throw new RuntimeException(e);
            }
            // The paper page may be shown only while the switch waits.
            paperView = PaperPageHelper.getPaperView(formView);
        }
        // On timeout nothing is recorded or shown, and the current indicator stays on screen.
        if (count <= 0) {
            return;
        }
        // 记录评估结果
        PaperPageHelper.recordResultByIndicator(indicator, contentDO, formView);
        // 显示下一个
        PaperPageHelper.showPaperPageForOneMany(formView,contentDO.getString("contentid"), "2", String.valueOf(nextIndicator),evalStatus);
        // 清除上一个内容的缓存，记录当前点击的指标
        formView.getPageCache().remove("prev_content_Id");
        // Remembers the newly shown indicator so the next switch knows which card was last
        // clicked.
        formView.getPageCache().put("prev_Clicked_Card_Indicator_Id",String.valueOf(nextIndicator));
        // 待评估状态时进行暂存操作
        if("B".equals(formView.getPageCache().get("header_status"))
                &&HRStringUtils.isEmpty(formView.getPageCache().get("prev_content_Id")))
        {
            // prev_content_Id was removed just above, so this saves whenever header_status is "B";
            // the ids passed are 0L and 0L.
            new EvalOnlineMobFormService().saveData(formView, new EvalOnlineMobFormService().getLoginParam(formView), 0L, 0L);
        }

    }
}

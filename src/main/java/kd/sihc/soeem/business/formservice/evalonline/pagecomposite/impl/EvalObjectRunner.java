/*
 * Parent of the runners that compose the evaluated objects of a page. Each object gets one panel
 * that holds the object's information first and, after it, what the following runners add for the
 * object (its options); wrapperMsgAndOptFlex lays that panel out and separates it from the next
 * object's panel. wrapperDetailLabelStyle styles the labels of an object's detail rows: the title
 * of a pair is keyed by its accessor's key, which tells it from the value that follows it.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.impl;

import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.AbstractEvalPageCompositionRunner;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.EMPageCompositeParam;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.getvalinterface.GetEvalObjectVal;

/**
 * 评估对象runner
 */
public abstract class EvalObjectRunner extends AbstractEvalPageCompositionRunner {

    private static final String TITLE_COLOR = "#999999";
    private static final String VALUE_COLOR = "#333333";

    public EvalObjectRunner(EMPageCompositeParam param) {
        super(param);
    }

    /**
     * 包装评估对象信息与选项容器：PC端信息与选项同行排列，移动端上下排列，对象之间以底边框分隔
     *
     * @param msgAndOptFlex 评估对象信息与选项容器
     */
    protected void wrapperMsgAndOptFlex(FlexPanelAp msgAndOptFlex) {
        if (param.isPc()) {
            msgAndOptFlex.setDirection("row");
            msgAndOptFlex.setAlignItems("center");
            msgAndOptFlex.setJustifyContent("space-between");
        } else {
            msgAndOptFlex.setDirection("column");
            msgAndOptFlex.setAlignItems("stretch");
            msgAndOptFlex.setJustifyContent("flex-start");
        }
        msgAndOptFlex.setWrap(false);
        msgAndOptFlex.setStyle(getGroupStyle(PX_16));
    }

    /**
     * 设置评估对象明细标签样式：标题浅色，值深色
     *
     * @param detailLabelAp    明细标签
     * @param getEvalObjectVal 明细属性取值
     * @return 明细标签
     */
    protected LabelAp wrapperDetailLabelStyle(LabelAp detailLabelAp, GetEvalObjectVal getEvalObjectVal) {
        boolean isTitle = HRStringUtils.equals(getEvalObjectVal.getKey(), detailLabelAp.getKey());
        detailLabelAp.setClickable(false);
        detailLabelAp.setFontSize(12);
        detailLabelAp.setAlignSelf("center");
        detailLabelAp.setForeColor(isTitle ? TITLE_COLOR : VALUE_COLOR);
        return detailLabelAp;
    }
}

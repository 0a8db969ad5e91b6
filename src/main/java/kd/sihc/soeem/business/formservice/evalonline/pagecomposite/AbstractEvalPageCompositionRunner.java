/*
 * Builds form layout metadata (flex panels, labels and field controls) for an online evaluation
 * page as a tree of runner nodes. Each subclass produces either one control through
 * pageComposition or, when that returns null, a list through pageMultiComposition, and a parent
 * hands its container to executeNextRunner so the children registered by setNext append their
 * output in registration order. Every runner reads shared state from the EMPageCompositeParam
 * given at construction, whose context map carries the current group and evaluation object keyed
 * by class name. buildPropAndEditToResult copies the param's property, edit and reason maps into a
 * DrawFlexResult, and the remaining protected helpers create preset controls and patch margins,
 * padding and borders.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentGroupDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.DrawFlexResult;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.EMPageCompositeParam;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.NeedReasonBO;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * <h1>绩效表单页面流式布局的页面编排抽象类</h1>
 * <ul>
 *     <li>页面编排</li>
 *     <li>以链表的方式串联页面编排的过程</li>
 * </ul>
 *
 */
public abstract class AbstractEvalPageCompositionRunner {

    protected static final Log LOG = LogFactory.getLog(AbstractEvalPageCompositionRunner.class);
    protected static final String PARAM_INDICATOR = "param_indicator";
    protected static final String PARAM_GROUP_SEQ = "group_seq";
    protected static final String KEY_AREA_CODE = "area_code_";

    /**
     * Child runners in the order setNext received them. The list is null until the first setNext
     * call, so every reader must handle a null list.
     */
    protected List<AbstractEvalPageCompositionRunner> nextPageRunners;

    protected static final String PX_16 = "16px";

    /**
     * Composition input shared by the helpers below. The context lookups and isOneLineOpt
     * dereference it without a null check, so a runner built with a null param fails there.
     */
    protected EMPageCompositeParam param;

    protected static final String STYLE_101 = "eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gd2lkdGg6MTAwJSAhaW1wb3J0YW50O1xuIG92ZXJmbG93LXk6IGhpZGRlbjtcbn1cbiJ9";
    protected static final String WIDTH_100 = "eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG7CoMKgd2lkdGg6MTAwJSAhaW1wb3J0YW50O1xuwqB9In0=";

    public AbstractEvalPageCompositionRunner(EMPageCompositeParam param) {
        this.param = param;
    }

    /**
     * 设置下一节点
     * 节点列表为空时先初始化
     *
     * @param nextPageRunner 下一个链表节点
     */
    public void setNext(AbstractEvalPageCompositionRunner nextPageRunner) {
        // The check covers both null and empty, so the list is also recreated when it is empty,
        // which loses nothing. Duplicates are not filtered, and adding the same runner twice makes
        // it compose twice.
        if (HRCollUtil.isEmpty(nextPageRunners)) {
            nextPageRunners = Lists.newArrayListWithExpectedSize(10);
        }
        nextPageRunners.add(nextPageRunner);
    }

    /**
     * 页面编排
     */
    public abstract ControlAp<?> pageComposition();

    /**
     * Called only when pageComposition returned null, so a runner whose pageComposition returns a
     * control never has this method called.
     */
    public abstract List<ControlAp<?>> pageMultiComposition();

    protected void executeNextRunner(ContainerAp<?> parentControlAp) {
        // 执行下一个链表节点
        if (HRCollUtil.isNotEmpty(nextPageRunners)) {
            for (AbstractEvalPageCompositionRunner nextPageRunner : nextPageRunners) {
                // Children are handled one at a time, and each result goes to the end of the
                // parent's items. Item order on the page therefore follows setNext order. For
                // example, with children A then B, A's controls come before B's.
                ControlAp<?> childrenControlAp = nextPageRunner.pageComposition();
                // A null single result means the child produces several controls instead. A null
                // or empty list adds nothing, and the continue keeps a null from being added to
                // the items.
                if (null == childrenControlAp) {
                    List<ControlAp<?>> childrenControlApList = nextPageRunner.pageMultiComposition();
                    if (HRCollUtil.isNotEmpty(childrenControlApList)) {
                        for (ControlAp<?> controlAp : childrenControlApList) {
                            parentControlAp.getItems().add(controlAp);
                        }
                    }
                    continue;
                }
                parentControlAp.getItems().add(childrenControlAp);
            }
        }
    }

    /**
     * The source is the argument, not this.param, so a caller can assemble a result from any
     * param. Each map is copied with putAll into the fresh result's own map, and a null source map
     * is skipped and leaves that map empty.
     */
    public DrawFlexResult buildPropAndEditToResult(EMPageCompositeParam pageCompositeParam) {
        DrawFlexResult drawFlexResult = new DrawFlexResult();

        Map<String, FieldProp> fieldPropMap = pageCompositeParam.getPropContextParams();
        Map<String, FieldEdit> fieldEditMap = pageCompositeParam.getEditContextParams();
        Map<String, FieldProp> fieldResultPropMap = pageCompositeParam.getResultPropContextParams();
        Map<String, NeedReasonBO> reasonEditContextParams = pageCompositeParam.getReasonEditContextParams();
        if (fieldPropMap != null) {
            drawFlexResult.getFieldPropMap().putAll(fieldPropMap);
        }
        if (fieldResultPropMap != null) {
            drawFlexResult.getRecordResultPropMap().putAll(fieldResultPropMap);
        }
        if (fieldEditMap != null) {
            drawFlexResult.getFieldEditMap().putAll(fieldEditMap);
        }
        // 如以后还有需要参与组装到结果的对象，请在此处理 是否参与组装
        if (reasonEditContextParams != null) {
            drawFlexResult.getHaveReasonEditMap().putAll(reasonEditContextParams);
        }
        return drawFlexResult;
    }


    /**
     * 从上下文获取EvalContentGroupDTO对象
     */
    public EvalContentGroupDTO getGroupDOByContext() {
        Map<String, Object> contextParams = param.getContextParams();
        // Looks the entry up under the fully qualified class name. An absent entry gives null,
        // which callers such as noGroupAndOverAllArea accept. An entry of another type under that
        // key throws ClassCastException on the cast.
        return (EvalContentGroupDTO) contextParams.get(EvalContentGroupDTO.class.getName());
    }


    /**
     * 从上下文获取EvalObjectDTO对象
     */
    public EvalObjectDTO getEvalObjectByContext() {
        Map<String, Object> contextParams = param.getContextParams();
        // Same lookup as the group: null when absent, and ClassCastException if the stored value
        // is not an EvalObjectDTO.
        return (EvalObjectDTO) contextParams.get(EvalObjectDTO.class.getName());
    }

    /**
     * 生成必填字段的标记
     */
    protected LabelAp genMustInputMark(EvalContentIndicatorDTO indicator) {
        LabelAp mustLabelAp = new LabelAp();
        // The key includes the indicator id, so marks for different indicators get distinct keys.
        // Calling this twice for one indicator gives two controls with the same key.
        mustLabelAp.setKey("indicator_mustinput_" + indicator.getIndicatorId());
        mustLabelAp.setClickable(false);
        mustLabelAp.setFontSize(14);
        mustLabelAp.setFontWeight("bold");
        mustLabelAp.setName(new LocaleString("*"));
        mustLabelAp.setAlignSelf("center"); // 垂直居中
        mustLabelAp.setTextAlign("center"); // 水平居中
        mustLabelAp.setForeColor("#fb2323");
        return mustLabelAp;
    }

    /**
     * 设置MARGIN
     */
    protected void setTopMargin(ControlAp<?> controlAp, String px) {
        // The existing style and margin are reused when present, so only the top side changes. For
        // example, a margin with right "8px" keeps it after setTopMargin(ap, "16px"). The objects
        // are set back on the control in case either one was newly created.
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Margin margin = style.getMargin();
        if (null == margin) {
            margin = new Margin();
        }
        margin.setTop(px);
        style.setMargin(margin);
        controlAp.setStyle(style);
    }

    /**
     * 设置MARGIN
     */
    protected void setRightMargin(ControlAp<?> controlAp, String px) {
        // Same read-modify-write pattern as setTopMargin, changing only the right side.
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Margin margin = style.getMargin();
        if (null == margin) {
            margin = new Margin();
        }
        margin.setRight(px);
        style.setMargin(margin);
        controlAp.setStyle(style);
    }

    /**
     * 设置MARGIN
     */
    protected void setBottomMargin(ControlAp<?> controlAp, String px) {
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Margin margin = style.getMargin();
        if (null == margin) {
            margin = new Margin();
        }
        margin.setBottom(px);
        style.setMargin(margin);
        controlAp.setStyle(style);
    }

    /**
     * 设置MARGIN
     */
    protected void setLeftMargin(ControlAp<?> controlAp, String px) {
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Margin margin = style.getMargin();
        if (null == margin) {
            margin = new Margin();
        }
        margin.setLeft(px);
        style.setMargin(margin);
        controlAp.setStyle(style);
    }

    /**
     * 设置padding
     */
    protected void setTopPadding(ControlAp<?> controlAp, String px) {
        // Padding follows the margin pattern: existing padding is kept and only the named side is
        // overwritten. The style's margin is left untouched.
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Padding padding = style.getPadding();
        if (null == padding) {
            padding = new Padding();
        }
        padding.setTop(px);
        style.setPadding(padding);
        controlAp.setStyle(style);
    }

    /**
     * 设置padding
     */
    protected void setRightPadding(ControlAp<?> controlAp, String px) {
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Padding padding = style.getPadding();
        if (null == padding) {
            padding = new Padding();
        }
        padding.setRight(px);
        style.setPadding(padding);
        controlAp.setStyle(style);
    }

    /**
     * 设置padding
     */
    protected void setBottomPadding(ControlAp<?> controlAp, String px) {
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Padding padding = style.getPadding();
        if (null == padding) {
            padding = new Padding();
        }
        padding.setBottom(px);
        style.setPadding(padding);
        controlAp.setStyle(style);
    }

    /**
     * 设置padding
     */
    protected void setLeftPadding(ControlAp<?> controlAp, String px) {
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
        }
        Padding padding = style.getPadding();
        if (null == padding) {
            padding = new Padding();
        }
        padding.setLeft(px);
        style.setPadding(padding);
        controlAp.setStyle(style);
    }

    /**
     * 给控件设置KEY
     */
    protected FieldAp setFieldKeyAndGetFieldAp(Field<?> field, String key) {

        // One key serves as the field's id, key and display name and as the FieldAp's id and key,
        // which ties the control to its field. Passing a key already used on the page gives
        // duplicate ids.
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(key));

        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setField(field);
        fieldAp.setFieldStyle(0);
        return fieldAp;
    }

    /**
     * White column flex panel that stretches its children and, with grow and shrink at 1, takes up
     * or gives back space in its parent.
     */
    protected FlexPanelAp getEmptyFlex(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setId(key);
        flexPanelAp.setBackColor("#FFFFFF");
        flexPanelAp.setDirection("column");
        flexPanelAp.setAlignItems("stretch");
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setShrink(1);
        flexPanelAp.setGrow(1);
        return flexPanelAp;
    }

    /**
     * Same panel as getEmptyFlex, but grow and shrink are 0, so it keeps its content size instead
     * of flexing.
     */
    protected FlexPanelAp getEmptyZipFlex(String key) {
        FlexPanelAp flexPanelAp = getEmptyFlex(key);
        flexPanelAp.setShrink(0);
        flexPanelAp.setGrow(0);
        return flexPanelAp;
    }

    protected LabelAp getTitleLabel(String key, String value, String marginRight) {
        // Convenience overload that fixes the font size at 14.
        return getTitleLabel(key, value, 14, marginRight);
    }

    protected LabelAp getTitleLabel(String key, String value, int fontSize, String marginRight) {
        LabelAp titleLabelAp = new LabelAp();
        titleLabelAp.setKey(key);
        titleLabelAp.setFontSize(fontSize);
        titleLabelAp.setName(new LocaleString(value));
        titleLabelAp.setClickable(false);
        titleLabelAp.setFontWeight("bold");
        // The right margin is applied only for a non-empty value. Null or "" leaves the label with
        // no style set here.
        if (HRStringUtils.isNotEmpty(marginRight)) {
            setRightMargin(titleLabelAp, marginRight);
        }
        return titleLabelAp;
    }

    protected LabelAp getDetailLabel(String title, String key) {

        LabelAp detailLabelAp = new LabelAp();
        detailLabelAp.setKey(key);
        detailLabelAp.setName(new LocaleString(title));
        return detailLabelAp;
    }

    /**
     * Each call returns a new Style and Border, so controls never share a mutable style object.
     * Only the left padding varies; the other sides are fixed at 12px, 3px and 6px.
     */
    protected Style getGroupStyle(String left) {
        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setLeft(left);
        flexPadding.setRight("12px");
        flexPadding.setTop("3px");
        flexPadding.setBottom("6px");
        flexStyle.setPadding(flexPadding);

        flexStyle.setBorder(getGroupBorder());
        return flexStyle;
    }

    protected Border getGroupBorder() {
        Border border = new Border();
        border.setBottom("#e5e5e5 solid 1px");
        return border;
    }

    /**
     * Draws a 1px line on all four sides, unlike getGroupBorder, which draws only the bottom edge.
     */
    protected Border getMobTextBorder() {
        Border border = new Border();
        border.setBottom("1px solid #d9d9d9");
        border.setTop("1px solid #d9d9d9");
        border.setLeft("1px solid #d9d9d9");
        border.setRight("1px solid #d9d9d9");
        return border;
    }

    /**
     * A null control is ignored. Any existing style is replaced by a new one, so earlier margins
     * or padding are discarded. The margin helpers called afterwards read this new style back from
     * the control and add their sides to it.
     */
    protected void setMobTextAreaStyle(FieldAp fieldAp) {
        if (null == fieldAp) {
            return;
        }

        fieldAp.setShowTitle(false);
        Style style = new Style();
        Border mobTextBorder = getMobTextBorder();
        fieldAp.setRadius("2px");

        style.setBorder(mobTextBorder);
        fieldAp.setStyle(style);
        fieldAp.setWidth(new LocaleString("98%"));

        setTopMargin(fieldAp, "8px");
        setBottomMargin(fieldAp, "8px");
    }

    /**
     * 判断是否没有维度：分组为空，或分组为评分区域/开放设计区域
     */
    protected boolean noGroupAndOverAllArea(EvalContentGroupDTO groupDO) {
        if (groupDO == null) {
            return true;
        }
        // The group id is compared in its string form with the area codes. A group matching either
        // code is treated as having no dimension, the same as a missing group.
        String groupIdStr = String.valueOf(groupDO.getGroupId());
        if (
                EvaluationTplAreaEnum.SCORE.getCode().equals(groupIdStr)
                        || EvaluationTplAreaEnum.OPEN_DESIGN.getCode().equals(groupIdStr)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the single-side margin setters, this replaces the whole Margin with zeros on every
     * side. The style is attached before it is mutated, and because it is the same reference, the
     * change is visible on the control.
     */
    protected void setNullMargin(ControlAp<?> controlAp) {
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
            controlAp.setStyle(style);
        }
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setTop("0px");
        margin.setLeft("0px");
        margin.setRight("0px");
        style.setMargin(margin);
    }

    protected boolean isOneLineOpt(EvalContentIndicatorDTO paramIndicator) {
        // The layout is chosen by device: the PC layout when param.isPc() is true, otherwise the
        // mobile one. It counts as one line when the value is null, empty or "10". For example, a
        // mobile layout of "" gives true, and a PC layout of "20" gives false.
        String layout = param.isPc() ? paramIndicator.getPclayout() : paramIndicator.getMoblayout();

        return HRStringUtils.isEmpty(layout) || "10".equals(layout);
    }

}

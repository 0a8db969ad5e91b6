/*
 * The input and the running state that the page-composition runners of an evaluation page share.
 * The context map carries what the runners pass each other while they compose (the current
 * indicator under "param_indicator", the current group and evaluated object under their class
 * names, and the indicator type of each composed field under its field key). The other maps
 * collect, by field key, what the composed fields need on the page: their properties, their
 * controls, the properties recorded as evaluation results (none so far: the one text field composed
 * here, the avatar, is shown only) and the option fields that can call for a reason. isPc tells a
 * PC page from a mobile one.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;
import kd.hrmp.bes.common.enums.IndicatorTypeEnum;

/**
 * 评估页面编排参数
 */
public class EMPageCompositeParam {

    /**
     * 是否PC端
     */
    private final boolean pc;

    /**
     * 编排上下文
     */
    private final Map<String, Object> contextParams = new HashMap<>(16);

    /**
     * 动态字段属性
     */
    private final Map<String, FieldProp> propContextParams = new LinkedHashMap<>(16);

    /**
     * 动态字段控件
     */
    private final Map<String, FieldEdit> editContextParams = new LinkedHashMap<>(16);

    /**
     * 记录评估结果的动态字段属性
     */
    private final Map<String, FieldProp> resultPropContextParams = new LinkedHashMap<>(16);

    /**
     * 需要填写理由的选项字段
     */
    private final Map<String, NeedReasonBO> reasonEditContextParams = new LinkedHashMap<>(16);

    public EMPageCompositeParam(boolean pc) {
        this.pc = pc;
    }

    public boolean isPc() {
        return pc;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }

    public Map<String, FieldProp> getPropContextParams() {
        return propContextParams;
    }

    public Map<String, FieldEdit> getEditContextParams() {
        return editContextParams;
    }

    public Map<String, FieldProp> getResultPropContextParams() {
        return resultPropContextParams;
    }

    public Map<String, NeedReasonBO> getReasonEditContextParams() {
        return reasonEditContextParams;
    }

    /**
     * 登记文本字段的控件
     *
     * @param key 字段标识
     */
    public void setTextEditContext(String key) {
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key);
        editContextParams.put(key, fieldEdit);
    }

    /**
     * 登记文本字段的属性
     *
     * @param key           字段标识
     * @param indicatorType 字段所属的指标类型
     * @param showOnly      是否仅展示（如评估对象头像）；唯一的调用方传 true，仅展示的字段不记录评估结果
     */
    public void setTextPropContext(String key, IndicatorTypeEnum indicatorType, boolean showOnly) {
        FieldProp fieldProp = new FieldProp();
        fieldProp.setName(key);
        propContextParams.put(key, fieldProp);
        contextParams.put(key, indicatorType);
    }
}

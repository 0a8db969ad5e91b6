/*
 * What a page composition hands to the page it was composed for, besides the controls: the
 * properties of the fields it added (to register in the page's model), their controls, the
 * properties whose values are recorded as evaluation results, and the option fields that can call
 * for a reason. All four maps are keyed by field key and start empty.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;

/**
 * 页面编排结果
 */
public class DrawFlexResult {

    private final Map<String, FieldProp> fieldPropMap = new LinkedHashMap<>(16);

    private final Map<String, FieldEdit> fieldEditMap = new LinkedHashMap<>(16);

    private final Map<String, FieldProp> recordResultPropMap = new LinkedHashMap<>(16);

    private final Map<String, NeedReasonBO> haveReasonEditMap = new LinkedHashMap<>(16);

    public Map<String, FieldProp> getFieldPropMap() {
        return fieldPropMap;
    }

    public Map<String, FieldEdit> getFieldEditMap() {
        return fieldEditMap;
    }

    public Map<String, FieldProp> getRecordResultPropMap() {
        return recordResultPropMap;
    }

    public Map<String, NeedReasonBO> getHaveReasonEditMap() {
        return haveReasonEditMap;
    }
}

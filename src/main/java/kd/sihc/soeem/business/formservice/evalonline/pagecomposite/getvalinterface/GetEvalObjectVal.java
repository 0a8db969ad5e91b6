/*
 * Reads one display field of an evaluated object for a composed detail row: the key that the
 * content's display settings name the field by, and the field's value on a given object.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.getvalinterface;

import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;

/**
 * 评估对象属性取值
 */
public interface GetEvalObjectVal {

    /**
     * 取评估对象的属性值
     *
     * @param evalObjectDTO 评估对象
     * @return 属性值
     */
    Object getPropVal(EvalObjectDTO evalObjectDTO);

    /**
     * 展示内容配置中的属性标识
     *
     * @return 属性标识
     */
    String getKey();
}

/*
 * The composition param of a page that shows one indicator across many evaluated objects: the
 * objects, in the order their panels are composed, and the keys of the object fields that the
 * content's display settings name (e.g. "gender", "percompany"), which decide the detail rows.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean;

import java.util.List;

import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;

/**
 * 一评多页面编排参数
 */
public class OneManyCompositeParam extends EMPageCompositeParam {

    /**
     * 评估对象
     */
    private final List<EvalObjectDTO> evalObjectDTOs;

    /**
     * 展示内容
     */
    private final List<String> disContentList;

    public OneManyCompositeParam(boolean pc, List<EvalObjectDTO> evalObjectDTOs, List<String> disContentList) {
        super(pc);
        this.evalObjectDTOs = evalObjectDTOs;
        this.disContentList = disContentList;
    }

    public List<EvalObjectDTO> getEvalObjectDTOs() {
        return evalObjectDTOs;
    }

    public List<String> getDisContentList() {
        return disContentList;
    }
}

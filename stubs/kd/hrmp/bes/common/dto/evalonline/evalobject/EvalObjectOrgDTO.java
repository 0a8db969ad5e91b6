/*
 * Working replacement of the sibling evaluation module's evaluated organisation as the online
 * forms carry it: name, number, superior administrative organisation and company (the display
 * fields "orgname", "orgnumber", "parmanageorg", "subcompany").
 */
package kd.hrmp.bes.common.dto.evalonline.evalobject;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.TableValueSetter;

public class EvalObjectOrgDTO extends EvalObjectDTO {

    private static final long serialVersionUID = 1L;

    private String orgName;
    private String orgNumber;
    private String orgParmanageorg;
    private String orgSubcompany;

    @Override
    protected String fieldPrefix() {
        return "org";
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgParmanageorg() {
        return orgParmanageorg;
    }

    public void setOrgParmanageorg(String orgParmanageorg) {
        this.orgParmanageorg = orgParmanageorg;
    }

    public String getOrgSubcompany() {
        return orgSubcompany;
    }

    public void setOrgSubcompany(String orgSubcompany) {
        this.orgSubcompany = orgSubcompany;
    }

    /** One organisation card row per object info (JSON): its id, name and number. */
    public TableValueSetter convertEvalObjectOrgDTO2TableValueSetter(List<String> evalObjInfos) {
        TableValueSetter setter = new TableValueSetter("orgid", "orgnamecard", "orgnumbercard");
        for (String evalObjInfo : evalObjInfos) {
            EvalObjectOrgDTO org = JSON.parseObject(evalObjInfo, EvalObjectOrgDTO.class);
            setter.addRow(org.getEvalObjId(), org.getOrgName(), org.getOrgNumber());
        }
        return setter;
    }
}

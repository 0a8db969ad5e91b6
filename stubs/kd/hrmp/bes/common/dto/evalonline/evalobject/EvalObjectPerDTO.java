/*
 * Working replacement of the sibling evaluation module's evaluated person as the online forms
 * carry it: name, number, gender, birthday, age, company, department, position, standard
 * position, job, cadre category, head picture and data source.
 */
package kd.hrmp.bes.common.dto.evalonline.evalobject;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.TableValueSetter;

public class EvalObjectPerDTO extends EvalObjectDTO {

    private static final long serialVersionUID = 1L;

    private String perPername;
    private String perPernumber;
    private String perGender;
    private String perBirthday;
    private String perAge;
    private String perPercompany;
    private String perPeradminorg;
    private String perPerposition;
    private String perPerstdpos;
    private String perPerjob;
    private String perCadrecategory;
    private String perHeadsculpture;
    private String perPerdatasource;

    @Override
    protected String fieldPrefix() {
        return "per";
    }

    public String getPerPername() {
        return perPername;
    }

    public void setPerPername(String perPername) {
        this.perPername = perPername;
    }

    public String getPerPernumber() {
        return perPernumber;
    }

    public void setPerPernumber(String perPernumber) {
        this.perPernumber = perPernumber;
    }

    public String getPerGender() {
        return perGender;
    }

    public void setPerGender(String perGender) {
        this.perGender = perGender;
    }

    public String getPerBirthday() {
        return perBirthday;
    }

    public void setPerBirthday(String perBirthday) {
        this.perBirthday = perBirthday;
    }

    public String getPerAge() {
        return perAge;
    }

    public void setPerAge(String perAge) {
        this.perAge = perAge;
    }

    public String getPerPercompany() {
        return perPercompany;
    }

    public void setPerPercompany(String perPercompany) {
        this.perPercompany = perPercompany;
    }

    public String getPerPeradminorg() {
        return perPeradminorg;
    }

    public void setPerPeradminorg(String perPeradminorg) {
        this.perPeradminorg = perPeradminorg;
    }

    public String getPerPerposition() {
        return perPerposition;
    }

    public void setPerPerposition(String perPerposition) {
        this.perPerposition = perPerposition;
    }

    public String getPerPerstdpos() {
        return perPerstdpos;
    }

    public void setPerPerstdpos(String perPerstdpos) {
        this.perPerstdpos = perPerstdpos;
    }

    public String getPerPerjob() {
        return perPerjob;
    }

    public void setPerPerjob(String perPerjob) {
        this.perPerjob = perPerjob;
    }

    public String getPerCadrecategory() {
        return perCadrecategory;
    }

    public void setPerCadrecategory(String perCadrecategory) {
        this.perCadrecategory = perCadrecategory;
    }

    public String getPerHeadsculpture() {
        return perHeadsculpture;
    }

    public void setPerHeadsculpture(String perHeadsculpture) {
        this.perHeadsculpture = perHeadsculpture;
    }

    public String getPerPerdatasource() {
        return perPerdatasource;
    }

    public void setPerPerdatasource(String perPerdatasource) {
        this.perPerdatasource = perPerdatasource;
    }

    /** One person card row per object info (JSON): its id, name, number and head picture. */
    public TableValueSetter convertEvalObjectPerDTO2TableValueSetter(List<String> evalObjInfos) {
        TableValueSetter setter = new TableValueSetter("perid", "pernamecard", "pernumbercard", "headsculpture");
        for (String evalObjInfo : evalObjInfos) {
            EvalObjectPerDTO per = JSON.parseObject(evalObjInfo, EvalObjectPerDTO.class);
            setter.addRow(per.getEvalObjId(), per.getPerPername(), per.getPerPernumber(), per.getPerHeadsculpture());
        }
        return setter;
    }
}

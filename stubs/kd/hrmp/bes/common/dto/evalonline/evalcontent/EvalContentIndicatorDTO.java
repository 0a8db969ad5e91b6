/*
 * Working replacement of the sibling evaluation module's indicator of a content as the online
 * forms carry it (the JSON list in a content row's "indicatorinfo"): the indicator id (the id of
 * the content's indicatorsubentry row), its name, whether it must be answered ("true"/"false")
 * and its option layout on PC and mobile ("10" one option per line, "20" several per line).
 */
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.datamodel.TableValueSetter;

public class EvalContentIndicatorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long indicatorId;
    private String indicatorName;
    private String isRequired;
    private String pclayout;
    private String moblayout;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(String isRequired) {
        this.isRequired = isRequired;
    }

    public String getPclayout() {
        return pclayout;
    }

    public void setPclayout(String pclayout) {
        this.pclayout = pclayout;
    }

    public String getMoblayout() {
        return moblayout;
    }

    public void setMoblayout(String moblayout) {
        this.moblayout = moblayout;
    }

    /** One indicator card row per indicator: its id, its number ("1.", "2.", ...) and its name. */
    public TableValueSetter convertEvalContentIndicatorDTO2TableValueSetter(List<EvalContentIndicatorDTO> indicators) {
        TableValueSetter setter = new TableValueSetter("indicatorid", "num", "name");
        for (int i = 0; i < indicators.size(); i++) {
            EvalContentIndicatorDTO indicator = indicators.get(i);
            setter.addRow(indicator.getIndicatorId(), (i + 1) + ".", indicator.getIndicatorName());
        }
        return setter;
    }
}

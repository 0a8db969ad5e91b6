/*
 * Working replacement of the sibling evaluation module's answer to one indicator: the indicator,
 * its type ("A" single choice, "B" multiple choice, "C" number, "D" short answer) and classify
 * ("2" the total), and the answer fields. Serializable and a plain bean, so it travels through
 * Java, Jackson and fastjson serialization alike.
 */
package kd.hrmp.bes.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResultObjectDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long indicatorId;
    private String indicatorType;
    private String indicatorClassify;
    private String singleChoice;
    private String multipleChoice;
    private BigDecimal numerical;
    private String evaluate;
    private String reason;

    public long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getIndicatorClassify() {
        return indicatorClassify;
    }

    public void setIndicatorClassify(String indicatorClassify) {
        this.indicatorClassify = indicatorClassify;
    }

    public String getSingleChoice() {
        return singleChoice;
    }

    public void setSingleChoice(String singleChoice) {
        this.singleChoice = singleChoice;
    }

    public String getMultipleChoice() {
        return multipleChoice;
    }

    public void setMultipleChoice(String multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public BigDecimal getNumerical() {
        return numerical;
    }

    public void setNumerical(BigDecimal numerical) {
        this.numerical = numerical;
    }

    public String getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(String evaluate) {
        this.evaluate = evaluate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}

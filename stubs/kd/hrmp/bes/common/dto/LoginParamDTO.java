/*
 * Working replacement of the sibling evaluation module's login parameters: who evaluates which
 * task and content. evaluatorIdType "0" identifies the evaluator by evaluatorId (an internal
 * person, or an outsider entry when evaluatorType is "2"), "1" by phone and "2" by anonymous
 * account, both held in evaluator.
 */
package kd.hrmp.bes.common.dto;

import java.io.Serializable;

public class LoginParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long evalTaskId;
    private Long evalContentId;
    private String evaluatorType;
    private Long evaluatorId;
    private String evaluatorIdType;
    private String evaluator;
    private String evalBody;
    private String evalNum;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvaluatorIdType() {
        return evaluatorIdType;
    }

    public void setEvaluatorIdType(String evaluatorIdType) {
        this.evaluatorIdType = evaluatorIdType;
    }

    public String getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(String evaluator) {
        this.evaluator = evaluator;
    }

    public void setEvalBody(String evalBody) {
        this.evalBody = evalBody;
    }

    public void setEvalNum(String evalNum) {
        this.evalNum = evalNum;
    }

    @Override
    public String toString() {
        return "LoginParamDTO{evalTaskId=" + evalTaskId + ", evalContentId=" + evalContentId + ", evaluatorType="
            + evaluatorType + ", evaluatorId=" + evaluatorId + ", evaluatorIdType=" + evaluatorIdType + ", evaluator="
            + evaluator + ", evalBody=" + evalBody + ", evalNum=" + evalNum + "}";
    }
}

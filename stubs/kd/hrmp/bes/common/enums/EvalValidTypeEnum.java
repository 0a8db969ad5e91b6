/*
 * Working replacement of the sibling evaluation module's validation tip types: the code of each
 * is the key of a tip returned by the validators, which the form uses as its confirm callback id.
 */
package kd.hrmp.bes.common.enums;

public enum EvalValidTypeEnum {
    /** The task is not (or no longer) open for evaluation. */
    TASK_STATUS_ENUM("taskstatus"),
    /** The evaluator no longer has a sub-task in the task. */
    EVALUATOR_DEL_ENUM("evaluatordel"),
    /** The evaluated object was removed from the content. */
    EVAL_OBJ_DEL_ENUM("evalobjdel"),
    /** The evaluator already submitted or waived the object. */
    EVAL_FINISH_ENUM("evalfinish"),
    /** The content already has as many evaluators as it allows. */
    OVER_EVALUATOR_LIMIT("overevaluatorlimit"),
    /** The QR code was already used on another device. */
    QRCODE_FINISH_USE("qrcodefinishuse");

    private final String code;

    EvalValidTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

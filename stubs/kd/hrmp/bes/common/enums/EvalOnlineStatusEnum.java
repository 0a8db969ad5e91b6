/*
 * Working replacement of the sibling evaluation module's online status codes of an evaluated
 * object or content: "A" answered in full but not submitted, "B" to be evaluated, "C" submitted,
 * "D" waived.
 */
package kd.hrmp.bes.common.enums;

public enum EvalOnlineStatusEnum {
    COMPLE("A"), TOEVAL("B"), EVALED("C"), WAIVER("D");

    private final String code;

    EvalOnlineStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

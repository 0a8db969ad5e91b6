/*
 * Working replacement of the sibling evaluation module's evaluator types: derived from the task's
 * realorcryptonym and the content's specificevaluator, evalmainbody and anonmode. The codes are
 * what the forms keep under "cache_evaluatorenum".
 */
package kd.hrmp.bes.common.enums;

public enum EvaluatorTypeEnum {
    /** Real name, no specific evaluators: whoever logs in evaluates. */
    REAL_NO_EVALUATOR("1"),
    /** Real name, specific evaluators grouped by evaluation bodies. */
    REAL_USER_MAIN_BODY("2"),
    /** Real name, specific evaluators without evaluation bodies. */
    REAL_USER_NO_MAIN_BODY("3"),
    /** Anonymous, no specific evaluators: evaluators are told apart by their device. */
    ANON_NO_EVALUATOR("4"),
    /** Anonymous accounts, grouped by evaluation bodies. */
    ANON_ACCOUNT_MAIN_BODY("5"),
    /** Anonymous accounts without evaluation bodies. */
    ANON_ACCOUNT_NO_MAIN_BODY("6"),
    /** Anonymous evaluators (not accounts), grouped by evaluation bodies. */
    ANON_MAIN_BODY("7"),
    /** Anonymous evaluators (not accounts) without evaluation bodies. */
    ANON_NO_MAIN_BODY("8");

    private final String code;

    EvaluatorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

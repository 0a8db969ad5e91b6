/*
 * The areas of an evaluation template that are not indicator dimensions. Indicators placed
 * directly in an area are grouped under the area's code in place of a dimension's group id, so a
 * group whose id, as text, equals one of these codes is an area rather than a dimension.
 */
package kd.sihc.soeem.common.constants.tpl;

/**
 * 评估模板区域枚举
 */
public enum EvaluationTplAreaEnum {

    /**
     * 评分区域
     */
    SCORE("10"),

    /**
     * 开放设计区域
     */
    OPEN_DESIGN("20");

    private final String code;

    EvaluationTplAreaEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

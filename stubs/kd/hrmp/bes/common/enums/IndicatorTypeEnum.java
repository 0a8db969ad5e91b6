/*
 * Working replacement of the sibling evaluation module's indicator field types: the kinds of
 * field that a paper page draws for an indicator. PICTURE is the evaluated person's picture.
 */
package kd.hrmp.bes.common.enums;

public enum IndicatorTypeEnum {
    PICTURE
}

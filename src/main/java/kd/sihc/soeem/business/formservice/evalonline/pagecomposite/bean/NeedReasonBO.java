/*
 * A composed option field whose answer can call for a reason, as the composition param collects
 * them by field key and DrawFlexResult hands them on to the page that shows the reason fields.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean;

/**
 * 需要填写理由的选项字段
 */
public class NeedReasonBO {
}

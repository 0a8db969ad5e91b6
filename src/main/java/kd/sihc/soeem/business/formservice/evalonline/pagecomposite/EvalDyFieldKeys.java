/*
 * Keys of the fields that the page-composition runners add to an evaluation paper page at run
 * time. A key carries the indicator id and the evaluated object's id, so that every object under
 * every indicator gets a field of its own: the person picture for indicator 7 and object 1001 is
 * "picture_7_1001".
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite;

/**
 * 评估页面动态字段标识
 */
public final class EvalDyFieldKeys {

    private static final String PICTURE = "picture_";

    private EvalDyFieldKeys() {
    }

    /**
     * 评估对象头像字段标识
     *
     * @param indicatorId 指标id
     * @param evalObjId   评估对象id
     * @return 字段标识
     */
    public static String getPicture(Long indicatorId, Long evalObjId) {
        return PICTURE + indicatorId + "_" + evalObjId;
    }
}

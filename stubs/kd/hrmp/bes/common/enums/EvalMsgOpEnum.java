/*
 * Stand-in for the evaluation module's message operations: each operation belongs to a preset
 * message template use scene (a soebs_msgusescene record) under a fixed id.
 */
package kd.hrmp.bes.common.enums;

public enum EvalMsgOpEnum {

    /** An evaluation task begins: evaluators are told to evaluate. */
    BEGIN(1010L);

    private final Long useSceneId;

    EvalMsgOpEnum(Long useSceneId) {
        this.useSceneId = useSceneId;
    }

    public Long getUseSceneId() {
        return useSceneId;
    }
}

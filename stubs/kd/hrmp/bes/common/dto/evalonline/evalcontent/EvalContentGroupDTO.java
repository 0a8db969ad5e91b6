/*
 * Working replacement of the sibling evaluation module's indicator group of a content, as the
 * paper page composes it: the id of the content's groupsubentry row.
 */
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

import java.io.Serializable;

public class EvalContentGroupDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long groupId;

    public Long getGroupId() {
        return groupId;
    }
}

/*
 * Working replacement of the sibling evaluation module's tracking service contract: keeps the
 * tracked evaluated objects in step with the evaluators' sub-tasks.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITrackDomainService {

    void updateIPInfoByEvalSubTask(DynamicObject evalSubTask);
}

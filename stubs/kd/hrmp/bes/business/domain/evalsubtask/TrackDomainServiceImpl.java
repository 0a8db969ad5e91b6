/*
 * Working replacement of the sibling evaluation module's tracking service: records on the
 * tracked result of each evaluated object (bes_trackevalobjper / bes_trackevalobjorg, made when
 * missing) the devices that answered for it without logging in. Record layout: see
 * EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;

public class TrackDomainServiceImpl implements ITrackDomainService {

    /**
     * Adds the sub-task's device to the tracked results of every object that device has answered
     * for in the sub-task's content.
     */
    @Override
    public void updateIPInfoByEvalSubTask(DynamicObject evalSubTask) {
        String clientIp = evalSubTask.getString("clientip");
        String objType = evalSubTask.get("objinfoorgentryid") != null ? "20" : "10";
        String objField = "20".equals(objType) ? "objinfoorgentryid" : "objinfoperentryid";
        QFilter ofContent = new QFilter("evaltask", "=", evalSubTask.getLong("evaltask"))
            .and("taskcontentid", "=", evalSubTask.getLong("taskcontentid"));
        DynamicObject[] answered = new HRBaseServiceHelper("bes_evalsubtask")
            .loadDynamicObjectArray(new QFilter[] {ofContent, new QFilter("clientip", "=", clientIp)});
        HRBaseServiceHelper trackHelper = EvalTaskDomainServiceImpl.trackHelper(objType);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject subTask : answered) {
            long objId = subTask.getLong(objField);
            DynamicObject track = trackHelper.queryOne("id", new QFilter[] {ofContent, new QFilter(objField, "=", objId)});
            if (track == null) {
                track = trackHelper.generateEmptyDynamicObject();
                track.set("evaltask", subTask.getLong("evaltask"));
                track.set("taskcontentid", subTask.getLong("taskcontentid"));
                track.set(objField, objId);
            }
            String clientIps = track.getString("clientips");
            List<String> ips = new ArrayList<>(clientIps == null || clientIps.isEmpty() ? List.of() : Arrays.asList(clientIps.split(",")));
            if (!ips.contains(clientIp)) {
                ips.add(clientIp);
                track.set("clientips", String.join(",", ips));
                changed.add(track);
            }
        }
        trackHelper.save(changed.toArray(new DynamicObject[0]));
    }
}

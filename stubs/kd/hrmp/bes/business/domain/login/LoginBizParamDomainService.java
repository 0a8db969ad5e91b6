/*
 * Working replacement of the sibling evaluation module's login business parameter service: the
 * stored login parameters (bes_loginbizparam: evaltaskid, evalcontentid, evaluatortype,
 * evaluatorid, evalbody) that an evaluation link names by id.
 */
package kd.hrmp.bes.business.domain.login;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LoginBizParamDomainService {

    private static final LoginBizParamDomainService INSTANCE = new LoginBizParamDomainService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_loginbizparam");

    public static LoginBizParamDomainService getInstance() {
        return INSTANCE;
    }

    /** The stored parameters with the id (a number or its text), or null. */
    public DynamicObject queryOne(Object id) {
        return helper.queryOne("id,evaltaskid,evalcontentid,evaluatortype,evaluatorid,evalbody",
            new QFilter("id", "=", id).toArray());
    }
}

/*
 * Stand-in for the platform's base data helper: the filter that keeps the base data an organisation
 * may use. Base data is not shared between organisations here, so that is the data it created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** Keeps the records of the entity whose creating organisation ("createorg") is the given one. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}

/*
 * Organisation settings used by cost accounting.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgHelper {
    private OrgHelper() {
    }

    /**
     * Whether the accounting org accounts for several factories (workshops mapped per cost
     * centre).
     */
    public static boolean isOrgEnableMultiFactory(long orgId) {
        QFilter filter = new QFilter("id", "=", orgId);
        filter.and("enablemultifactory", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bos_org", filter.toArray());
    }
}

/*
 * Reads the cost-accounting system parameters.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SysParamHelper {
    private SysParamHelper() {
    }

    /**
     * Whether allocation bills of the accounting org and cost account in the app are generated
     * merged (one bill per centre, not per expense item); false when the parameter is not set.
     */
    public static Boolean isMergeBill(Long org, Long costAccount, String appNum) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and("costaccount", "=", costAccount);
        filter.and("appnum", "=", appNum);
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "ismergebill", filter.toArray());
        return param != null && param.getBoolean("ismergebill");
    }
}

/*
 * Driver quantities for manufacturing fee allocation.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MfgfeeAllocHelper {

    /**
     * The resource use behind the given drivers: each driver measures one resource, and the
     * resource use bills of the app passing the given filters (org, book date, status) tell how
     * much of it each cost centre's cost objects used. One row per use line and driver: org,
     * manuorg, costdriver, costcenter, costobject and the quantity as value.
     */
    public DataSet getCOResourceUse(String appNum, QFilter orgFilter, QFilter dateFilter, QFilter statusFilter,
                                    Set<Long> costDrivers) {
        String algoKey = getClass().getName() + ".getCOResourceUse";
        DataSet driverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id costdriver,resource",
                new QFilter("id", "in", costDrivers).toArray(), null);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(orgFilter);
        filters.add(dateFilter);
        filters.add(statusFilter);
        DataSet useDs = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
                "org,manuorg,costcenter,entryentity.costobject costobject,entryentity.resource resource,entryentity.qty value",
                filters.toArray(new QFilter[0]), null);
        return useDs.join(driverDs).on("resource", "resource")
                .select(new String[]{"org", "manuorg", "costcenter", "costobject", "value"}, new String[]{"costdriver"})
                .finish()
                .select("org,manuorg,costdriver,costcenter,costobject,value");
    }
}

/*
 * Reads the manufacturing fee allocation standards.
 */
package kd.macc.cad.business.feealloc;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MfgFeeAllocBase {

    /**
     * The audited allocation standards of one kind (A non-production, B auxiliary production,
     * C basic production, D inside a cost centre) of the org and app in force at the end of the
     * period: one row per org, workshop, cost centre and expense item with its driver. A line
     * without a cost centre gives costcenter 0.
     */
    public DataSet getMfgAllocStd(long org, String allocType, String appNum, long period) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and("alloctype", "=", allocType);
        filter.and("appnum", "=", appNum);
        filter.and("billstatus", "=", "C");
        DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", period).toArray());
        Date date = periodObj == null ? new Date() : periodObj.getDate("enddate");
        filter.and("effectdate", "<=", date);
        filter.and("expdate", ">", date);
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".getMfgAllocStd", "cad_mfgallocstd",
                "org,entryentity.manuorg manuorg,case when entryentity.costcenter is null then 0L else entryentity.costcenter end costcenter,"
                        + "entryentity.expenseitem expenseitem,entryentity.costdriver costdriver",
                filter.toArray(), null);
    }

    /**
     * The standards of allocation inside a cost centre (kind D); costcenter 0 marks a standard
     * that holds for every centre of the org and workshop.
     */
    public DataSet getMfgAllocInnerStd(long org, String appNum, long period) {
        return getMfgAllocStd(org, "D", appNum, period);
    }
}

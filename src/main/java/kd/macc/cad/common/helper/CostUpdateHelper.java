/*
 * Rules of the cost update: whether a cost type updates its standard costs by period or by date,
 * the periods it has updated (cost update records, cad_costupdate), and the filters that read the
 * costs in force in a period.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CostUpdateHelper {
    private CostUpdateHelper() {
    }

    /**
     * Whether the cost type updates by period (its flag "isupdatebyperiod"); null when the cost
     * type does not exist.
     */
    public static Boolean isUpdateByPeriod(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isupdatebyperiod",
            new QFilter[] {new QFilter("id", "=", costTypeId)});
        return costType == null ? null : costType.getBoolean("isupdatebyperiod");
    }

    /**
     * Ids of the periods the cost type's costs were updated in, latest period first, each once.
     */
    public static List<Long> getPeriodIds(Long costTypeId) {
        List<Long> periodIds = new ArrayList<>(16);
        QFilter[] filters = {new QFilter("costtype", "=", costTypeId), new QFilter("period", "is not null", null)};
        for (DynamicObject update : QueryServiceHelper.query("cad_costupdate",
            "period", filters, "period.begindate desc")) {
            Long periodId = update.getLong("period");
            if (!periodIds.contains(periodId)) {
                periodIds.add(periodId);
            }
        }
        return periodIds;
    }

    /**
     * Filter of bd_period on the periods the cost type's costs were updated in.
     */
    public static QFilter getRptPeriodQFilter(Long costTypeId) {
        return new QFilter("id", "in", getPeriodIds(costTypeId));
    }

    /**
     * Adds to the filters the rows in force at some time of the period [start, end]: effective
     * by its end and not expired before its start. Several rows may pass; callers keep the latest.
     */
    public static List<QFilter> getPeriodQF(List<QFilter> filters, Date[] periodTime) {
        filters.add(new QFilter("effectdate", "<=", periodTime[1]));
        filters.add(new QFilter("expdate", ">", periodTime[0]));
        return filters;
    }

    /**
     * Whether the report is queried by period: a query period is chosen and no query date.
     */
    public static Boolean isQueryPeriod(ReportQueryParam queryParam) {
        return queryParam.getFilter().getValue("queryperiod") != null
            && queryParam.getFilter().getValue("searchdate") == null;
    }
}

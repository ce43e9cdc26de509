package kd.macc.cad.report.queryplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Store;

/** Fills a report's filter and reads the rows the plug-in gives for it, as the platform calls it. */
final class ReportRows {
    private ReportRows() {
    }

    /** Sets filter items; an Object[] value picks those rows of the entity named first in it. */
    static void with(FilterInfo filter, Store store, Object... items) {
        for (int i = 0; i < items.length; i += 2) {
            Object value = items[i + 1];
            if (value instanceof Object[]) {
                Object[] pick = (Object[]) value;
                DynamicObjectCollection c = new DynamicObjectCollection();
                for (int k = 1; k < pick.length; k++) {
                    c.add(store.find((String) pick[0], pick[k]));
                }
                value = c;
            }
            filter.addFilterItem((String) items[i], value);
        }
    }

    /** Each row of the report as its columns' values joined by spaces, amounts without trailing zeros. */
    static List<String> rows(AbstractReportListDataPlugin plugin, FilterInfo filter, String columns) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        plugin.setQueryParam(param);
        DataSet ds = plugin.query(param, null);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder sb = new StringBuilder();
            for (String col : columns.split(",")) {
                Object v = row.get(col);
                sb.append(sb.length() == 0 ? "" : " ")
                    .append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            rows.add(sb.toString());
        }
        return rows;
    }
}

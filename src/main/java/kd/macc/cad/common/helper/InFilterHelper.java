/*
 * Builds "in" / "not in" filters over long id lists in batches, so no single condition carries
 * more values than the batch size.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public final class InFilterHelper {
    private InFilterHelper() {
    }

    /**
     * One condition per batch of values: "in" batches are joined with or, "not in" batches with
     * and. An empty list gives a single condition over no values.
     */
    public static QFilter getQFilterByBatchSize(String property, List<?> values, String cp, int batchSize) {
        int size = Math.max(batchSize, 1);
        QFilter filter = new QFilter(property, cp, values.subList(0, Math.min(size, values.size())));
        boolean notIn = "not in".equalsIgnoreCase(cp.trim());
        for (int start = size; start < values.size(); start += size) {
            QFilter batch = new QFilter(property, cp, values.subList(start, Math.min(start + size, values.size())));
            filter = notIn ? filter.and(batch) : filter.or(batch);
        }
        return filter;
    }
}

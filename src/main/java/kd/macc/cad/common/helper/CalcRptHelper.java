/*
 * Reads report filter values for the calculation reports.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;

public final class CalcRptHelper {
    private CalcRptHelper() {
    }

    /**
     * Returns the value of a filter item: the primary key for a basedata value, the value itself
     * otherwise (text, combo, checkbox), or null when the filter has no such item.
     */
    public static Object getFilterItemValue(FilterInfo filter, String key) {
        FilterItemInfo item = filter.getFilterItem(key);
        if (item == null) {
            return null;
        }
        Object value = item.getValue();
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}

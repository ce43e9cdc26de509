/*
 * Stand-in for the platform: one report filter item.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo {
    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }
}

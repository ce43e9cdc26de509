/*
 * Stand-in for the platform: column types of a DataSet.
 */
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, DateType, BooleanType, AnyType;

    static DataType of(Object v) {
        if (v instanceof Long || v instanceof Integer) {
            return LongType;
        }
        if (v instanceof java.math.BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof String) {
            return StringType;
        }
        if (v instanceof java.util.Date) {
            return DateType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        return AnyType;
    }
}

/*
 * Stand-in for the platform: column types of a DataSet.
 */
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, DateType, BooleanType, AnyType
}

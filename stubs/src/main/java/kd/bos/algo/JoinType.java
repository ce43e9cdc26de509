/*
 * Stand-in for the platform: kinds of DataSet join.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}

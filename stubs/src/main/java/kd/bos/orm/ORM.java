/*
 * Stand-in for the platform: the ORM query interface.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface ORM {
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
        int top, Object distinctOption);
}

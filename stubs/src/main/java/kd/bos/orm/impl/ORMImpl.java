/*
 * Stand-in for the platform: the ORM, answered by the in-memory query engine.
 */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.host.Orm;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ORMImpl implements ORM {
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top, Object distinctOption) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }
}

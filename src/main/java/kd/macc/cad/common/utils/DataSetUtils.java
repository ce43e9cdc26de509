/*
 * DataSet helpers: unions that line the second DataSet's columns up with the first's by name.
 */
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public final class DataSetUtils {
    private DataSetUtils() {
    }

    /**
     * Appends the rows of second to first. second must hold every column of first; its columns are
     * taken by name in first's order, and any further columns it has are dropped.
     */
    public static DataSet union(DataSet first, DataSet second) {
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }

    /**
     * Appends the rows of second to first even when their columns differ: the result has first's
     * columns; a column second lacks is null in its rows.
     */
    public static DataSet unionIfRowDiff(DataSet first, DataSet second) {
        RowMeta secondMeta = second.getRowMeta();
        String[] names = first.getRowMeta().getFieldNames();
        String[] fields = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = secondMeta.indexOf(names[i]) >= 0 ? names[i] : "null as " + names[i];
        }
        return first.union(second.select(fields));
    }
}

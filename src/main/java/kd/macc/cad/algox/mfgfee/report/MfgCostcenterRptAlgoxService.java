/*
 * Post-processing of the rows of the cost-centre allocation report.
 */
package kd.macc.cad.algox.mfgfee.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;

public class MfgCostcenterRptAlgoxService {
    /**
     * Columns holding amounts or quantities; every other column describes the row.
     */
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("collectamt", "qty", "allocamt", "unabsorbeddiff");
    /**
     * Columns of the beneficiary centre.
     */
    private static final List<String> BENEF_FIELDS = Arrays.asList("benefcostcenter", "benefcostcenternumber");

    /**
     * With beneficiaries hidden, the rows of one bill line that differ only by beneficiary merge
     * into one row: the driver quantity and allocated amount are summed, the collected amount,
     * which each of those rows repeats, is kept once. With costCenterSum, each cost centre's rows
     * are followed by a subtotal row carrying the centre and its summed amounts. The columns keep
     * their order.
     */
    public DataSet costCenterRptDataDeal(DataSet ds, Boolean costCenterSum, Boolean showBenefCostCenter) {
        if (ds == null) {
            return null;
        }
        DataSet merged = mergeBenefRows(ds);
        if (!Boolean.TRUE.equals(showBenefCostCenter)) {
            ds = merged;
        }
        if (Boolean.TRUE.equals(costCenterSum)) {
            ds = addCostCenterSum(ds, merged);
        }
        return ds;
    }

    /**
     * Merges the bill rows (id not 0) that share every describing column but the beneficiary;
     * rebuilt rows (id 0) have no beneficiary and each stands for its own fees, so they stay.
     */
    private DataSet mergeBenefRows(DataSet ds) {
        String[] fields = ds.getRowMeta().getFieldNames();
        List<String> keys = new ArrayList<>();
        List<String> back = new ArrayList<>();
        for (String field : fields) {
            String lower = field.toLowerCase();
            if (BENEF_FIELDS.contains(lower)) {
                back.add(("benefcostcenter".equals(lower) ? "0L as " : "'' as ") + field);
            } else {
                back.add(field);
                if (!AMOUNT_FIELDS.contains(lower)) {
                    keys.add(field);
                }
            }
        }
        DataSet rebuilt = ds.copy().filter("id = 0");
        DataSet billDs = ds.filter("id != 0").groupBy(keys.toArray(new String[0]))
                .max("collectamt").sum("qty").sum("allocamt").max("unabsorbeddiff").finish();
        return billDs.select(back.toArray(new String[0])).union(rebuilt);
    }

    /**
     * Appends one subtotal row per cost centre, summed from the merged rows so that a collected
     * amount repeated per beneficiary counts once, and a difference repeated on the rows of one
     * centre and sub-element (its org, account and period too) counts once; orders the rows by
     * centre number with the subtotal last.
     */
    private DataSet addCostCenterSum(DataSet ds, DataSet merged) {
        String[] fields = ds.getRowMeta().getFieldNames();
        DataSet sumDs = merged.groupBy(new String[]{"costcenter", "costcenternumber", "org", "account", "periodorder", "subelement"})
                .sum("collectamt").sum("allocamt").max("unabsorbeddiff").finish()
                .groupBy(new String[]{"costcenter", "costcenternumber"})
                .sum("collectamt").sum("allocamt").sum("unabsorbeddiff").finish();
        String subTotal = ResManager.loadKDString("小计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox", new Object[0]);
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            String lower = field.toLowerCase();
            if ("costcentername".equals(lower)) {
                items.add("'" + subTotal + "' as " + field);
            } else if ("costcenter".equals(lower) || "costcenternumber".equals(lower)
                    || AMOUNT_FIELDS.contains(lower) && !"qty".equals(lower)) {
                items.add(field);
            } else {
                items.add("null as " + field);
            }
        }
        sumDs = sumDs.select(items.toArray(new String[0])).addField("1", "sumorder");
        return ds.addField("0", "sumorder").union(sumDs)
                .orderBy(new String[]{"costcenternumber", "sumorder"})
                .removeFields(new String[]{"sumorder"});
    }
}

/*
 * Checks the rows of the cost-centre allocation report against the example allocation data. Before
 * each test, load() builds the base filter: org 100, cost account 1, currency 1, period 202607,
 * app cad, allocation kinds ABCD and carry method B. Each test then changes filter items with
 * with() and renders the report with rows(), one space-joined string per row in COLUMNS order.
 * Some tests add bills with addBill or change stored rows to reach a case. Filter changes carry
 * over between calls until load() runs again.
 */
package kd.macc.cad.report.queryplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Ref;
import kd.bos.host.Store;
import kd.bos.service.ServiceFactory;

/**
 * The cost-centre allocation report on the example data: allocation bills in period 202607, only
 * fee bills, standards, drivers and resource use in period 202608.
 */
public class MfgCostcenterAllocRptQueryPluginTest {
    /**
     * Columns in the order of each rendered row. The first word is the bill type, and "null" marks
     * a centre subtotal.
     */
    private static final String COLUMNS = "billtype,costcenternumber,benefcostcenternumber,manuorg,expenseitemnumber,"
        + "costdriver,collectamt,qty,allocamt,unabsorbeddiff";
    /**
     * Reloaded by load(), which some tests also call in the middle to get back to the original
     * data and filter.
     */
    private Store store;
    /**
     * Shared by every with() call in a test. Earlier settings, such as costcentersum, stay in
     * force for later calls.
     */
    private FilterInfo filter;

    @Before
    public void load() throws Exception {
        store = Store.load(new File("stubs/example/alloc-data.json"));
        ServiceFactory.LOGS.clear();
        filter = new FilterInfo();
        filter.addFilterItem("accountorg", store.find("bos_org", 100L));
        filter.addFilterItem("costaccount", store.find("cad_costaccount", 1L));
        filter.addFilterItem("currency", store.find("bd_currency", 1L));
        filter.addFilterItem("beginperiod", store.find("bd_period", 202607L));
        filter.addFilterItem("appnum", "cad");
        filter.addFilterItem("entityId", "cad_mfgcsallocrpt");
        filter.addFilterItem("allocmold", "ABCD");
        filter.addFilterItem("carrymtd", "B");
        filter.addFilterItem("showbenefcostcenter", true);
        filter.addFilterItem("onlyundivide", false);
        filter.addFilterItem("periodmerge", false);
        filter.addFilterItem("costcentersum", false);
    }

    /**
     * Hands the key/value items to ReportRows.with and returns this, so a call can go straight on
     * to rows().
     */
    private MfgCostcenterAllocRptQueryPluginTest with(Object... items) {
        ReportRows.with(filter, store, items);
        return this;
    }

    /**
     * Uses a new plug-in for every call, so only the store and the filter carry over.
     */
    private List<String> rows() throws Throwable {
        return ReportRows.rows(new MfgCostcenterAllocRptQueryPlugin(), filter, COLUMNS);
    }

    /**
     * Turns the JSON into a DynamicObject of the entity and appends it to the store's list, so
     * later queries find it.
     */
    private void addBill(String entity, String json) throws Exception {
        store.list(entity).add((DynamicObject) Store.toValue(entity, new ObjectMapper().readTree(json)));
    }

    @Test
    public void reportOfEveryKindFromItsBills() throws Throwable {
        // A subtotal row follows each centre's rows. For CC01, the A lines' 400 and 600 add up to
        // 1000 allocated, while the 1000 collected is counted once. For CC03, 600 from the C lines
        // plus 900 from D makes 1500.
        List<String> rows = with("costcentersum", true).rows();
        assertEquals(Arrays.asList(
            "A CC01 CC02 201 E01 501 1000 40 400 0",
            "A CC01 CC03 201 E01 501 1000 60 600 0",
            "null CC01 null null null null 1000 null 1000 0",
            "B CC02 CC02 201 E01 502 500 100 500 0",
            "null CC02 null null null null 500 null 500 0",
            "C CC03 CC03 201 E01 503 600 30 360 0",
            "C CC03 CC03 201 E01 503 600 20 240 0",
            // the A line's 600 and the C line traced back to the auxiliary bill's 300 for centre 31
            "D CC03 CC03 201 E01 504 900 80 900 12.5",
            "null CC03 null null null null 1500 null 1500 12.5",
            "C CC04 CC04 201 E01 503 200 40 0 0",
            "null CC04 null null null null 200 null 0 0"), rows);
        // Querying directly puts currency 1 in the hcurrency column.
        DataSet ds = new MfgCostcenterAllocRptQueryPlugin().query(paramOf(filter), null);
        assertEquals("1", ds.iterator().next().get("hcurrency").toString().trim());
        assertEquals("oplog form=cad_mfgcsallocrpt app=cad user=1 org=100 op=查询 desc=查询成功!",
            ServiceFactory.LOGS.get(0).toString());
    }

    private static ReportQueryParam paramOf(FilterInfo filter) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    @Test
    public void withoutBillsRowsAreRebuiltFromFeesStandardsAndDrivers() throws Throwable {
        // Period 202608 has no allocation bills, so every row is rebuilt. These rows have no
        // beneficiary and allocate 0, and their D differences are null.
        with("beginperiod", store.find("bd_period", 202608L));
        assertEquals(Arrays.asList(
            // two fee bills of 800 and 200; resource use 120 booked in the period, the 99 after it left out
            "A CC01  201 E01 501 1000 120 0 0",
            "B CC02  201 E02 502 500 75 0 0",
            "C CC03  201 E01 503 900 50 0 0",
            // the centre's own inner standard with the custom driver's 4 + 6
            "D CC03  201 E02 504 250 10 0 null",
            "C CC04  201 E02 503 400 45 0 0",
            // the inner standard for every centre, its driver's resource use
            "D CC04  201 E01 505 150 45 0 null"), with("costcentersum", true).rows().stream()
            .filter(r -> !r.startsWith("null")).collect(Collectors.toList()));

        // a non-production bill in the period: A read from it, B rebuilt with the amount it received
        addBill("cad_nonprodalloc", "{\"id\": 1002, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"costaccount\": "
            + "{\"ref\": \"cad_costaccount\", \"id\": 1}, \"currency\": {\"ref\": \"bd_currency\", \"id\": 1}, \"period\": "
            + "{\"ref\": \"bd_period\", \"id\": 202608}, \"manuorg\": {\"ref\": \"bos_org\", \"id\": 201}, \"appnum\": \"cad\", "
            + "\"allocstatus\": \"2\", \"costcenter\": {\"ref\": \"bos_costcenter\", \"id\": 11}, \"expenseitem\": "
            + "{\"ref\": \"bd_expenseitem\", \"id\": 2}, \"amount\": 120, \"entryentity\": [{\"benefcostcenter\": "
            + "{\"ref\": \"bos_costcenter\", \"id\": 21}, \"allocvalue\": 1, \"allocamt\": 120}]}");
        // The A row comes from the new bill: collected 120, quantity 1 from allocvalue, no driver.
        // The B row of CC02 now collects 500 + 120 = 620.
        assertEquals(Arrays.asList("A CC01 CC02 201 E02 null 120 1 120 0", "B CC02  201 E02 502 620 75 0 0"),
            with("allocmold", "AB", "costcentersum", false).rows());
        // a fee with no basic standard for its centre and expense item is no C row
        store.find("cad_mfgallocstd", 3L).getDynamicObjectCollection("entryentity").remove(1);
        // Removing the second entry of standard 3 leaves only CC03's C row, and costcentersum
        // false carries over.
        assertEquals(Arrays.asList("C CC03  201 E01 503 900 50 0 0"), with("allocmold", "C").rows());
    }

    @Test
    public void beneficiariesMergeAndSubtotalsCountACollectedAmountAndADifferenceOnce() throws Throwable {
        // Hiding beneficiaries merges the two A lines into one: 40 + 60 = 100 and 400 + 600 =
        // 1000.
        assertEquals(Arrays.asList(
            "A CC01  201 E01 501 1000 100 1000 0",
            "null CC01 null null null null 1000 null 1000 0"),
            with("allocmold", "A", "showbenefcostcenter", false, "costcentersum", true).rows());
        // With centre 31, only CC03's C lines remain. The subtotal collects 600 once and allocates
        // 360 + 240.
        assertEquals(Arrays.asList(
            "C CC03 CC03 201 E01 503 600 30 360 0",
            "C CC03 CC03 201 E01 503 600 20 240 0",
            "null CC03 null null null null 600 null 600 0"),
            with("allocmold", "C", "showbenefcostcenter", true, "pcostcenter", new Object[]{"bos_costcenter", 31L}).rows());
        // a second D bill of the centre and sub-element repeats its difference, which the subtotal counts once
        addBill("cad_mfgfeeallocco", "{\"id\": 4002, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"costaccount\": "
            + "{\"ref\": \"cad_costaccount\", \"id\": 1}, \"currency\": {\"ref\": \"bd_currency\", \"id\": 1}, \"period\": "
            + "{\"ref\": \"bd_period\", \"id\": 202607}, \"manuorg\": {\"ref\": \"bos_org\", \"id\": 201}, \"appnum\": \"cad\", "
            + "\"allocstatus\": \"2\", \"benefcostcenter\": {\"ref\": \"bos_costcenter\", \"id\": 31}, \"subelement\": "
            + "{\"ref\": \"cad_subelement\", \"id\": 1}, \"srcexpentry\": [{\"srctype\": \"A\", \"expenseitem\": "
            + "{\"ref\": \"bd_expenseitem\", \"id\": 2}, \"colamt\": 100}]}");
        // The subtotal collects 900 + 100 = 1000, and the difference of 12.5 appears once instead
        // of twice.
        assertEquals(Arrays.asList(
            "D CC03 CC03 201 E01 504 900 80 900 12.5",
            "D CC03 CC03 201 E02 null 100 null 100 12.5",
            "null CC03 null null null null 1000 null 1000 12.5"),
            with("allocmold", "D").rows());
        // rebuilt rows each stand for their own fees and stay apart
        assertEquals(2, with("beginperiod", store.find("bd_period", 202608L), "allocmold", "D",
            "showbenefcostcenter", false, "costcentersum", false, "pcostcenter", null).rows().size());
    }

    @Test
    public void optionsAndFilters() throws Throwable {
        // Only the undivided line appears, CC04's C row with 0 allocated, and no subtotal is added
        // because costcentersum is false.
        assertEquals(Arrays.asList("C CC04 CC04 201 E01 503 200 40 0 0"), with("onlyundivide", true).rows());
        load();
        // mutual allocation: the traced auxiliary line brings its out amount; carried by method A the
        // bill's own line amount stands
        store.find("cad_auxprodalloc", 2001L).set("allocmethod", "mutual");
        assertEquals(Arrays.asList("D CC03 CC03 201 E01 504 910 80 910 12.5"), with("allocmold", "D").rows());
        // Carry method A is added on top of allocation kind D from the previous call.
        assertEquals(Arrays.asList("D CC03 CC03 201 E01 504 900 80 900 12.5"), with("carrymtd", "A").rows());
        load();
        // Filtering on centre 31 as the beneficiary keeps CC01's A line allocated to CC03 and
        // drops its line to CC02.
        List<String> benef = with("sycostcenter", new Object[]{"bos_costcenter", 31L},
            "costcentertype", new Object[]{"bos_org_duty", 4L}).rows();
        assertEquals(Arrays.asList("A", "C", "C", "D"), firstWords(benef));
        assertTrue(benef.get(0).startsWith("A CC01 CC03"));
        load();
        // Expense item 2 keeps the rebuilt E02 rows: B of CC02, C of CC04 and D of CC03.
        with("beginperiod", store.find("bd_period", 202608L), "pexpenseitem", new Object[]{"bd_expenseitem", 2L});
        assertEquals(Arrays.asList("B", "C", "D"), firstWords(rows()));
    }

    /**
     * The bill type of each row, or "null" for a subtotal.
     */
    private static List<String> firstWords(List<String> rows) {
        List<String> words = new ArrayList<>();
        rows.forEach(r -> words.add(r.split(" ")[0]));
        return words;
    }

    @Test
    public void multiFactoryOrgTakesWorkshopsFromTheCentreMapping() throws Throwable {
        // Marking org 100 as multi-factory makes workshops come from centre mappings.
        store.find("bos_org", 100L).set("enablemultifactory", true);
        DynamicObject mapping = store.find("cad_centermanuorg", 1L);
        DynamicObject second = (DynamicObject) Store.toValue("cad_centermanuorg", new ObjectMapper().readTree(
            "{\"id\": 2, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"manuorg\": {\"ref\": \"bos_org\", \"id\": 202}, "
                + "\"billstatus\": \"C\", \"appnum\": \"sca\", \"effectdate\": \"2026-01-01\", \"expdate\": \"2099-12-31\", "
                + "\"entryentity\": [{\"costcenter\": {\"ref\": \"bos_costcenter\", \"id\": 32}}]}"));
        // The new mapping gives centre 32 to workshop 202, and the next line removes that centre
        // from the first mapping.
        store.list("cad_centermanuorg").add(second);
        mapping.getDynamicObjectCollection("entryentity").remove(3);
        // User 1 gets access to workshop 202.
        addBill("perm_userorg", "{\"id\": 2, \"user\": 1, \"org\": 202}");
        DynamicObject std = store.find("cad_mfgallocstd", 4L).getDynamicObjectCollection("entryentity").get(1);
        std.set("manuorg", new Ref("bos_org", 202L));
        with("beginperiod", store.find("bd_period", 202608L), "allocmold", "CD");
        // centre 32 now belongs to workshop 202: its C standard, set for 201, no longer holds; the
        // inner standard moved to 202 does, and no resource use was booked there
        assertEquals(Arrays.asList("C CC03  201 E01 503 900 50 0 0", "D CC03  201 E02 504 250 10 0 null",
            "D CC04  202 E01 505 150 null 0 null"), rows());
        store.list("perm_userorg").clear();
        // With no user-org rows left, no workshop passes and the report is empty.
        assertEquals(0, rows().size());
    }
}

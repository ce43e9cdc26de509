package kd.macc.cad.report.queryplugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.report.FilterInfo;
import kd.bos.host.Store;

/**
 * The standard cost query report on the std data: cost type 1 is simulated, cost type 2 audited
 * (product 101 has an old result to 2026-07-15 and a new one from then, 102 a track number, 103
 * two auxiliary properties).
 */
public class StandardMacQueryRptQueryPluginTest {
    private static final String DETAIL = "material,element,matandrestype,matandres,qty,price,stdprice,materialgroup";
    private static final String SUMMARY = "material,element,subelement,stdprice,productgroup";
    private Store store;
    private FilterInfo filter;

    @Before
    public void load() throws Exception {
        store = Store.load(new File("src/test/resources/std/std-data.json"));
        newFilter();
    }

    private StandardMacQueryRptQueryPluginTest newFilter() {
        filter = new FilterInfo();
        return with("matIds", "", "detail", true);
    }

    private StandardMacQueryRptQueryPluginTest with(Object... items) {
        ReportRows.with(filter, store, items);
        return this;
    }

    private StandardMacQueryRptQueryPluginTest audited(Object... products) {
        Object[] pick = new Object[products.length + 1];
        pick[0] = "bd_material";
        System.arraycopy(products, 0, pick, 1, products.length);
        return with("costtype", store.find("cad_costtype", 2L), "mulmaterial", pick);
    }

    private List<String> rows(String columns) throws Throwable {
        return ReportRows.rows(new StandardMacQueryRptQueryPlugin(), filter, columns);
    }

    @Test
    public void simulatedCostTypeReport() throws Throwable {
        with("costtype", store.find("cad_costtype", 1L), "mulmaterial", new Object[] { "bd_material", 101L, 102L, 301L });
        assertEquals(Arrays.asList(
            // the latest of the two purchase prices
            "301 小计 null null null null 8.5 null",
            "301 材料 bd_material 0 1 8.5 8.5 11",
            // the track result without expiry wins over the one that expires
            "102 小计 null null null null 29 null",
            "102 材料 bd_material 201 2 12.5 25 11",
            "102 材料 bd_material 202 1 4 4 12",
            // the entry of data type 1 is left out; the resource row counts hours at a price per hour
            "101 小计 null null null null 95 null",
            "101 材料 bd_material 201 2 10 20 11",
            "101 材料 bd_material 202 3 5 15 12",
            "101 人工 mpdm_resources 501 2 30 60 13"), rows(DETAIL));
    }

    @Test
    public void auditedCostTypeReadsTheResultsInForce() throws Throwable {
        // by period: both results touch 2026-07, the latest effective one is kept; the expired price is not
        audited(101L, 301L).with("queryperiod", store.find("bd_period", 202607L));
        assertEquals(Arrays.asList(
            "301 小计 null null null null 8 null",
            "301 材料 bd_material 0 1 8 8 11",
            "101 小计 null null null null 100 null",
            "101 材料 bd_material 201 2 11 22 11",
            "101 材料 bd_material 202 1 6 6 12",
            "101 人工 mpdm_resources 501 2 36 72 13"), rows(DETAIL));

        // by date: the result in force on that day
        with("queryperiod", null, "searchdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-07-10"));
        assertEquals(Arrays.asList(
            "301 小计 null null null null 8 null",
            "301 材料 bd_material 0 1 8 8 11",
            "101 小计 null null null null 78 null",
            "101 材料 bd_material 201 2 9 18 11",
            "101 人工 mpdm_resources 501 2 30 60 13"), rows(DETAIL));

        // a product with a track number reads the track results in force, not the effective ones
        newFilter().audited(102L).with("queryperiod", store.find("bd_period", 202608L));
        assertEquals(Arrays.asList(
            "102 小计 null null null null 29 null",
            "102 材料 bd_material 201 2 13 26 11",
            "102 材料 bd_material 202 1 3 3 12"), rows(DETAIL));

        // on a past date, the track result in force then, though it has expired since
        with("queryperiod", null, "searchdate", new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-01"));
        assertEquals(Arrays.asList(
            "102 小计 null null null null 26 null",
            "102 材料 bd_material 201 2 13 26 11"), rows(DETAIL));

        // two auxiliary properties with the same latest effective date each keep their own result
        newFilter().audited(103L).with("queryperiod", store.find("bd_period", 202607L));
        assertEquals(Arrays.asList(
            "103 小计 null null null null 7 null",
            "103 材料 bd_material 201 1 7 7 11",
            "103 小计 null null null null 4 null",
            "103 材料 bd_material 201 1 4 4 11"), rows(DETAIL));
    }

    @Test
    public void summaryShowSumAndMaterialGroups() throws Throwable {
        audited(101L, 301L).with("queryperiod", store.find("bd_period", 202608L), "detail", false);
        // components under one subelement merge into one row
        assertEquals(Arrays.asList(
            "301 小计  8 null",
            "301 材料 直接材料 8 11",
            "101 小计  100 null",
            "101 材料 直接材料 28 13",
            "101 人工 直接人工 72 13"), rows(SUMMARY));

        with("showsum", true);
        assertEquals(Arrays.asList("301 小计  8 null", "101 小计  100 null"), rows(SUMMARY));

        // another group standard keeps only the components it classifies, under their group there;
        // the subtotals still sum every row
        with("showsum", false, "detail", true, "materialgrpstd", store.find("bd_materialgroupstandard", 900L));
        assertEquals(Arrays.asList(
            "301 小计 null null null null 8 null",
            "101 小计 null null null null 100 null",
            "101 材料 bd_material 201 2 11 22 21"), rows(DETAIL));

        // picked group materials that standard does not classify leave no component to show
        with("mulgroupmaterial", new Object[] { "bd_material", 202L });
        assertEquals(Arrays.asList(), rows(DETAIL));
    }
}

/*
 * Runs the upward and downward standard-cost forms through the same steps. Each loop works out the
 * material key from whether a "materials" control exists: the downward form picks several
 * materials, the upward form picks one. Each driver starts from the reloaded example data with an
 * empty log list. The tests cover defaults, pick lists, the lot editor, refusals and the changes
 * that follow a new cost type.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.FormDriver;
import kd.bos.service.ServiceFactory;

/**
 * The two cost-change forms: standard cost looked up downward (materials) and upward (material).
 */
public class MatStdCostRptPluginTest {
    private static FormDriver down() throws Exception {
        return new FormDriver(new MatStdCostDownRptPlugin(), "cad_matstdcostdown");
    }

    private static FormDriver up() throws Exception {
        return new FormDriver(new MatStdCostUpRptPlugin(), "cad_matstdcostup");
    }

    /**
     * Cost type 101 sets currency 1 and period 202, and the material pick list offers 301 to 303.
     * Both forms then go through the same lot editor and query.
     */
    private static void drive(FormDriver f, String materialKey, String form, String desc) {
        f.set("costtype", 101L);
        assertEquals(1L, f.shown("currency"));
        assertEquals(202L, f.shown("queryperiod"));
        assertEquals(Arrays.asList(301L, 302L, 303L), f.f7(materialKey));
        f.set(materialKey, "301").set("mulauxpty", "RED");
        f.click("mullot");
        f.close("L01\nL02", "btnok");
        assertEquals("L01,L02", f.shown("mullot"));
        assertTrue(f.query());
        // The query filter carries RED, but afterwards the field reads as an empty string.
        assertEquals("RED", f.lastQuery.getFilter().getValue("mulauxpty"));
        assertEquals("", f.shown("mulauxpty"));
        // The first log entry names the form and its own description.
        assertEquals("oplog form=" + form + " app=cad user=1 org=100 op=查询 desc=" + desc,
            ServiceFactory.LOGS.get(0).toString());
    }

    @Test
    public void downwardFormDrivenByTheUser() throws Exception {
        drive(down(), "materials", "cad_matstdcostdown", "物料下查标准成本");
    }

    @Test
    public void upwardFormDrivenByTheUser() throws Exception {
        drive(up(), "material", "cad_matstdcostup", "物料上查标准成本");
    }

    @Test
    public void pickListsNeedACostType() throws Exception {
        for (FormDriver f : Arrays.asList(down(), up())) {
            // The upward form has no "materials" control, so getControl returns null there.
            String key = f.view.getControl("materials") == null ? "material" : "materials";
            assertEquals(Arrays.asList(101L, 102L, 103L), f.f7("costtype"));
            // Both lists stay refused until a cost type is set, and only one tip is raised.
            assertNull(f.f7(key));
            assertNull(f.f7("queryperiod"));
            assertEquals(Collections.singletonList("请先选择成本类型。"), f.tips());
            f.set("costtype", 102L);
            assertEquals(Collections.singletonList(303L), f.f7(key));
            // Under cost type 102 the period list comes back empty instead of being cancelled.
            assertEquals(Collections.emptyList(), f.f7("queryperiod"));
        }
    }

    /**
     * The query must throw KDBizException with exactly this message. If it returns normally,
     * fail() stops the test.
     */
    private static void refused(FormDriver f, String message) {
        try {
            f.query();
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void queryChecks() throws Exception {
        for (FormDriver f : Arrays.asList(down(), up())) {
            String key = f.view.getControl("materials") == null ? "material" : "materials";
            // The missing cost type and missing material checks throw instead of adding tips. That
            // is why the tips checked below hold only the period and date messages.
            refused(f, "请先选择成本类型");
            f.set("costtype", 101L);
            refused(f, "请先选择物料");
            f.set(key, "301").set("queryperiod", null);
            assertFalse(f.query());
            f.set("costtype", 102L).set(key, "303").set("searchdate", null);
            assertFalse(f.query());
            assertEquals(Arrays.asList("“查询期间”不能为空。", "“查询日期”不能为空。"), f.tips());
            // Cost type 103 needs neither a period nor a date.
            f.set("costtype", 103L).set(key, "303");
            assertTrue(f.query());
        }
    }

    @Test
    public void costTypeChangeSetsCurrencyPeriodOrDate() throws Exception {
        for (FormDriver f : Arrays.asList(down(), up())) {
            boolean isDown = f.view.getControl("materials") != null;
            String key = isDown ? "materials" : "material";
            // Going from 101 to 102 moves the currency to 2, and the period gives way to a
            // required search date that is already filled.
            f.set("costtype", 101L).set(key, "301").set("costtype", 102L);
            assertEquals(2L, f.shown("currency"));
            // the downward form drops the materials picked under the old cost type
            assertEquals(isDown ? null : Collections.singletonList(301L), f.shown(key));
            assertEquals(Boolean.TRUE, f.visible("searchdate"));
            assertTrue(f.must("searchdate") && f.shown("searchdate") != null);
            assertEquals(Boolean.FALSE, f.visible("queryperiod"));
            assertNull(f.shown("queryperiod"));
            f.set("costtype", 103L);
            // Cost type 103 hides the search date and clears it.
            assertEquals(Boolean.FALSE, f.visible("searchdate"));
            assertNull(f.shown("searchdate"));
            f.set("costtype", MatCostBomRptTest.goneCostType());
            assertEquals(Boolean.FALSE, f.visible("queryperiod"));
            assertEquals(Boolean.FALSE, f.visible("searchdate"));
        }
    }
}

/*
 * Tests MatCostBomRpt's filter form on the example data, acting as the user through FormDriver.
 * They cover the defaults that follow a cost type, the pick lists, the lot editor, the order of
 * the query checks and how the cost type decides between a query period and a query date. The
 * tests share no state: each one opens a new driver, and the constructor reloads the data and
 * empties the log list. Tips pile up within one driver, so a test can check a whole sequence of
 * refusals at once.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormDriver;
import kd.bos.host.Store;
import kd.bos.service.ServiceFactory;

public class MatCostBomRptTest {
    private static FormDriver open() throws Exception {
        return new FormDriver(new MatCostBomRpt(), "cad_matcostbom");
    }

    @Test
    public void userFillsTheFilterPicksLotsAndQueries() throws Exception {
        // Cost type 101 comes first, since the material pick list and the period default both
        // depend on it.
        FormDriver f = open().set("costtype", 101L).set("materials", "301,302");
        // 302 uses auxiliary properties, so it is dropped and the one left becomes the material
        assertEquals(Collections.singletonList(301L), f.shown("materials"));
        // With one material left, the single material field takes it as well. Cost type 101 also
        // fills the query period with 202.
        assertEquals(301L, f.shown("material"));
        assertEquals(202L, f.shown("queryperiod"));
        // The lot button opens sca_billnos and passes the field's current text L00 as "params".
        FormShowParameter lot = f.set("mullot", "L00").click("mullot");
        assertEquals("sca_billnos", lot.getFormId());
        assertEquals("L00", lot.getCustomParams().get("params"));
        // Confirming with btnok turns the editor's lines L01 and L02 into one comma-joined value.
        f.close("L01\nL02", "btnok");
        assertEquals("L01,L02", f.shown("mullot"));
        assertTrue(f.query());
        // A passing query writes exactly one log entry, with form, app, user 1 and org 100.
        assertEquals(1, ServiceFactory.LOGS.size());
        assertEquals("oplog form=cad_matcostbom app=cad user=1 org=100 op=查询 desc=物料全查标准成本",
            ServiceFactory.LOGS.get(0).toString());
    }

    @Test
    public void lotEditorCancelledLeavesTheField() throws Exception {
        FormDriver f = open().set("mullot", "L00");
        f.click("mullot");
        // Because btncancel was pressed, the L09 typed in the editor is thrown away.
        f.close("L09", "btncancel");
        assertEquals("L00", f.shown("mullot"));
    }

    @Test
    public void pickListsFollowAppOrgAndCostType() throws Exception {
        FormDriver f = open();
        // not the actual cost type (1), another org's (104) or another app's (105)
        assertEquals(Arrays.asList(101L, 102L, 103L), f.f7("costtype"));
        // Without a cost type, both the material and the period pick lists are refused. Only the
        // material refusal raises a tip, so the count stays at one.
        assertNull(f.f7("materials"));
        assertEquals(Collections.singletonList("请先选择成本类型。"), f.tips());
        assertNull(f.f7("queryperiod"));
        assertEquals(1, f.tips().size());
        f.set("costtype", 102L);
        assertEquals(Collections.singletonList(303L), f.f7("materials"));
        f.set("costtype", 101L);
        // Cost type 102 narrows the materials to 303, while 101 offers 301 to 303.
        assertEquals(Arrays.asList(301L, 302L, 303L), f.f7("materials"));
        assertEquals(Arrays.asList(201L, 202L), f.f7("queryperiod"));
        assertEquals(Arrays.asList(401L, 402L), f.f7("version"));
        f.set("materials", "303");
        // Once material 303 is picked, the version list keeps only 401.
        assertEquals(Collections.singletonList(401L), f.f7("version"));
    }

    @Test
    public void queryChecksInOrder() throws Exception {
        FormDriver f = open();
        // Every failed query adds one tip, and the list checked at the end gives their order: cost
        // type, material, auxiliary property, version, period, then date.
        assertFalse(f.query());
        f.set("costtype", 101L);
        assertFalse(f.query());
        f.set("materials", "302");
        // Material 302 enables the auxiliary property field, and the query stays refused until
        // that field is filled.
        assertEquals(Boolean.TRUE, f.enabled("auxprop"));
        assertFalse(f.query());
        f.set("auxprop", 501L);
        assertTrue(f.query());
        assertEquals(501L, f.lastQuery.getFilter().getValue("auxprop"));
        f.set("materials", "303");
        // Switching to material 303 clears the auxiliary property, and the form then asks for a
        // version.
        assertNull(f.shown("auxprop"));
        assertFalse(f.query());
        f.set("version", 401L).set("queryperiod", null);
        assertFalse(f.query());
        // Materials are set again after the cost type changes, and the date check only applies
        // under cost type 102.
        f.set("costtype", 102L).set("materials", "303").set("date", null);
        assertFalse(f.query());
        assertEquals(Arrays.asList("请先选择成本类型。", "请先选择物料。", "请先选择辅助属性。", "请先选择物料版本。",
            "“查询期间”不能为空。", "“查询日期”不能为空。"), f.tips());
    }

    @Test
    public void costTypeDecidesPeriodOrDate() throws Exception {
        FormDriver f = open().set("costtype", 102L);
        // Cost type 102 shows the date, makes it required and fills it in, and hides the period.
        assertEquals(Boolean.TRUE, f.visible("date"));
        assertTrue(f.must("date"));
        assertTrue(f.shown("date") != null && f.visible("queryperiod") == Boolean.FALSE);
        f.set("costtype", 101L);
        assertEquals(202L, f.shown("queryperiod"));
        assertTrue(f.must("queryperiod") && !f.must("date"));
        assertNull(f.shown("date"));
        f.set("costtype", 103L);
        assertEquals(Boolean.FALSE, f.visible("queryperiod"));
        assertEquals(Boolean.FALSE, f.visible("date"));
        assertNull(f.shown("queryperiod"));
        // Cost type 103 hides both the period and the date, so the material alone is enough for a
        // query.
        assertTrue(f.set("materials", "301").query());
        // a calculating cost type the helper no longer finds shows and checks neither
        f.set("costtype", goneCostType());
        assertEquals(Boolean.FALSE, f.visible("queryperiod"));
        assertEquals(Boolean.FALSE, f.visible("date"));
    }

    /**
     * Builds a calculating cost type with id 999, which the store does not hold, using the store's
     * currency 1. The upward and downward tests reuse it.
     */
    static DynamicObject goneCostType() {
        DynamicObject costType = new DynamicObject("cad_costtype");
        costType.set("id", 999L);
        costType.set("type", "1");
        costType.set("currency", Store.current().find("bd_currency", 1L));
        return costType;
    }
}

/*
 * Material rules of the cost BOM reports.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CostBomHelper {
    private CostBomHelper() {
    }

    /**
     * Filter of bd_material on the materials enabled under the cost type: those that have a
     * material cost info (cad_matcostinfo) in it.
     */
    public static QFilter getMaterialFilterByCostType(Long costTypeId) {
        Set<Long> materialIds = new LinkedHashSet<>(16);
        for (DynamicObject info : QueryServiceHelper.query("cad_matcostinfo", "material",
            new QFilter[] {new QFilter("costtype", "=", costTypeId)})) {
            materialIds.add(info.getLong("material"));
        }
        return new QFilter("id", "in", materialIds);
    }
}

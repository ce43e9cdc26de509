/*
 * Cost type checks used when costing by BOM and route.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

public final class BomRouterHelper {
    private BomRouterHelper() {
    }

    /**
     * Whether the cost type is a simulated one; false when it does not exist.
     */
    public static boolean isAnalogCostType(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "type",
            new QFilter[] { new QFilter("id", "=", costTypeId) });
        return costType != null && CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"));
    }
}

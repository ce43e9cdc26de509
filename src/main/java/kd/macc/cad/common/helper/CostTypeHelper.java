/*
 * Reads cost types (cad_costtype): which ones an app and an org may use, and the simulated cost
 * types that belong to a calculating one.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

public final class CostTypeHelper {
    private CostTypeHelper() {
    }

    /**
     * Cost types of the app the view is opened in (field "appnum").
     */
    public static QFilter getCostTypeByAppNum(IFormView view) {
        return new QFilter("appnum", "=", AppIdHelper.getCurAppNum(view));
    }

    /**
     * The base data control rule of the current org: cost types created by it. Null when the
     * request has no org, so nothing is restricted.
     */
    public static QFilter getCtrlBaseDataFilter() {
        long orgId = RequestContext.get().getOrgId();
        if (orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * Ids of the simulated cost types attached to the given calculating cost type (their field
     * "hscosttype"), in id order.
     */
    public static List<Long> getMnCostByHs(Long costTypeId) {
        List<Long> ids = new ArrayList<>(4);
        QFilter[] filters = {new QFilter("type", "=", CostTypePtyEnum.SIMULATED.getValue()),
            new QFilter("hscosttype", "=", costTypeId)};
        for (DynamicObject costType : QueryServiceHelper.query("cad_costtype", "id", filters, "id")) {
            ids.add(costType.getLong("id"));
        }
        return ids;
    }
}

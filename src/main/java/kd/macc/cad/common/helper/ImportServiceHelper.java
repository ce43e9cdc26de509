/*
 * Org look-ups for the allocation imports and reports.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ImportServiceHelper {
    private ImportServiceHelper() {
    }

    /**
     * The production orgs (workshops) of the accounting org, taken from its audited centre to
     * workshop mappings, that the current user holds permission on.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(long accOrgId, String entityId, String appId) {
        QFilter filter = new QFilter("org", "=", accOrgId);
        filter.and("billstatus", "=", "C");
        Set<Long> proOrgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "manuorg", filter.toArray())) {
            proOrgs.add(row.getLong("manuorg"));
        }
        QFilter permFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        permFilter.and("org", "in", proOrgs);
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", permFilter.toArray())) {
            if (!result.contains(row.getLong("org"))) {
                result.add(row.getLong("org"));
            }
        }
        return result;
    }
}

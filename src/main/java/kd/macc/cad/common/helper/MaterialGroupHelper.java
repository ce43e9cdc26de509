/*
 * Reads how materials are classified: each bd_materialgroupdetail row puts one material into one
 * group (bd_materialgroup) of one material group standard.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public final class MaterialGroupHelper {
    private MaterialGroupHelper() {
    }

    /**
     * The groups (column materialgroup) of the given materials (column material) under the
     * standard, limited to the chosen groups when there are any (and their sub-groups when
     * includeSubGroups is set). A material in no such group gives no row.
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean includeSubGroups,
        DynamicObject standard, Set<Long> materialIds) {
        List<QFilter> filters = getFilters(groups, includeSubGroups, standard);
        filters.add(new QFilter("material", "in", materialIds));
        return QueryServiceHelper.queryDataSet("MaterialGroupHelper.getClassifiedMaterialDataSet",
            "bd_materialgroupdetail", "material,group materialgroup", filters.toArray(new QFilter[0]), null);
    }

    /**
     * The ids of the materials classified under the standard in the chosen groups (and their
     * sub-groups when includeSubGroups is set). With no group chosen, allIfNoGroup takes every
     * group of the standard; otherwise the answer is null, meaning no classification applies.
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean includeSubGroups,
        DynamicObject standard, boolean allIfNoGroup) {
        if (CadEmptyUtils.isEmpty(groups) && !allIfNoGroup) {
            return null;
        }
        Set<Long> materialIds = new HashSet<>(16);
        QueryServiceHelper.query("bd_materialgroupdetail", "material",
            getFilters(groups, includeSubGroups, standard).toArray(new QFilter[0]))
            .forEach(row -> materialIds.add(row.getLong("material")));
        return materialIds;
    }

    private static List<QFilter> getFilters(DynamicObjectCollection groups, boolean includeSubGroups,
        DynamicObject standard) {
        List<QFilter> filters = new ArrayList<>(4);
        if (standard != null) {
            filters.add(new QFilter("standard", "=", standard.getLong("id")));
        }
        if (!CadEmptyUtils.isEmpty(groups)) {
            Set<Long> groupIds = new HashSet<>(16);
            groups.forEach(group -> groupIds.add(group.getLong("id")));
            // Walks down the parent links one level at a time until no new sub-group turns up.
            Set<Long> level = groupIds;
            while (includeSubGroups && !level.isEmpty()) {
                Set<Long> children = new HashSet<>(16);
                QueryServiceHelper.query("bd_materialgroup", "id", new QFilter[] { new QFilter("parent", "in", level) })
                    .forEach(group -> children.add(group.getLong("id")));
                children.removeAll(groupIds);
                groupIds.addAll(children);
                level = children;
            }
            filters.add(new QFilter("group", "in", groupIds));
        }
        return filters;
    }
}

/*
 * Reads the standard cost query report's filter into a StandardMacRptParam and builds the
 * filters shared by its queries of cost results and purchase prices.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public final class MacRptHelper {
    /**
     * The material group standard used when the filter names none.
     */
    private static final Long DEFAULT_MATERIAL_GROUP_STANDARD_ID = 730148448254487552L;

    private MacRptHelper() {
    }

    /**
     * Fills the report parameters from the filter items of the report's filter form.
     */
    public static StandardMacRptParam getRptParam(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        StandardMacRptParam param = new StandardMacRptParam();
        param.setCostType(filter.getDynamicObject("costtype"));
        param.setProducts(new LinkedHashSet<>(getIds(filter.getDynamicObjectCollection("mulmaterial"))));
        param.setMulgroupmaterial(filter.getDynamicObjectCollection("mulgroupmaterial"));
        param.setMulmaterialgroup(filter.getDynamicObjectCollection("mulmaterialgroup"));
        DynamicObject materialgrpstd = filter.getDynamicObject("materialgrpstd");
        if (materialgrpstd == null) {
            materialgrpstd = QueryServiceHelper.queryOne("bd_materialgroupstandard", "id",
                new QFilter[] { new QFilter("id", "=", DEFAULT_MATERIAL_GROUP_STANDARD_ID) });
        }
        param.setMaterialgrpstd(materialgrpstd);
        param.setConfiguredCodeIds(getIds(filter.getDynamicObjectCollection("mulconfiguredcode")));
        param.setTrackNumberIds(getIds(filter.getDynamicObjectCollection("multracknumber")));
        param.setProjectNumberIds(getIds(filter.getDynamicObjectCollection("mulproject")));
        param.setLots(filter.getString("mullot"));
        DynamicObject queryPeriod = filter.getDynamicObject("queryperiod");
        param.setQueryPeriodId(queryPeriod == null ? null : queryPeriod.getLong("id"));
        param.setQueryDate((Date) filter.getValue("searchdate"));
        param.setShowsum(filter.getBoolean("showsum"));
        param.setShowgroup(filter.getBoolean("showgroup"));
        param.setDetail(filter.getBoolean("detail"));
        DynamicObject calcRecord = filter.getDynamicObject("calcrecord");
        param.setCalcRecordName(calcRecord == null ? null : calcRecord.getString("name"));
        String matIds = filter.getString("matIds");
        if (!CadEmptyUtils.isEmpty(matIds)) {
            param.setCalcMatIds(SerializationUtils.fromJsonString(matIds, Set.class));
        }
        return param;
    }

    /**
     * Filters of the purchase prices: the cost type, the product dimensions and, for a cost type
     * that is not simulated, the prices in force at the query date or within the query period.
     */
    public static List<QFilter> getOutFiltersBy(StandardMacRptParam param) {
        List<QFilter> filters = getCommonFiltersBy(param);
        if (Boolean.TRUE.equals(param.isAnalogCost())) {
            return filters;
        }
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", param.getQueryDate()));
            filters.add(new QFilter("expdate", ">", param.getQueryDate()));
        } else if (!CadEmptyUtils.isEmpty(param.getQueryPeriodId())) {
            Date[] periodTime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodTime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodTime);
            }
        }
        return filters;
    }

    /**
     * Filters every result table shares: the cost type and the chosen configured codes, track
     * numbers, projects and lots.
     */
    public static List<QFilter> getCommonFiltersBy(StandardMacRptParam param) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("costtype", "=", param.getCostTypeId()));
        if (!CadEmptyUtils.isEmpty(param.getConfiguredCodeIds())) {
            filters.add(new QFilter("configuredcode", "in", param.getConfiguredCodeIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getTrackNumberIds())) {
            filters.add(new QFilter("tracknumber", "in", param.getTrackNumberIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getProjectNumberIds())) {
            filters.add(new QFilter("project", "in", param.getProjectNumberIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getLots())) {
            filters.add(new QFilter("lot", "in", param.getLots().split(",")));
        }
        return filters;
    }

    private static List<Long> getIds(DynamicObjectCollection objects) {
        List<Long> ids = new ArrayList<>(16);
        if (objects != null) {
            objects.forEach(object -> ids.add(object.getLong("id")));
        }
        return ids;
    }
}

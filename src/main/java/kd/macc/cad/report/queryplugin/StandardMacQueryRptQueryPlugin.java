/*
 * Builds the rows for a standard cost query report. It reads cost results (effective or
 * simulated), track-number results and purchase prices, filters them by the report parameters,
 * attaches material groups, and sums them into per-element rows plus a subtotal row per product.
 * query is the entry point: it calls queryDataSet, which runs getMatInfos, then queryAnalogDataSet
 * or queryAuditDataSet, then groupBy. query then passes the result to getdealDataSet and finally
 * regroups and orders it. The StandardMacRptParam object is shared state: getMatInfos,
 * isAnalogCost and queryDataSet write values into it that later steps read, so the call order
 * above must hold.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MacRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Report list data plugin: query supplies the report's DataSet, and getQueryParam gives the
 * parameters of the current request.
 */
public class StandardMacQueryRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(StandardMacQueryRptQueryPlugin.class);

    /**
     * Price precision of the cost type's currency, set at the start of each query call.
     */
    private int currencyPricePrecision;

    /**
     * Algorithm key passed to ORM queries, built from the runtime class name plus the method name.
     * For example, "queryAuditDataSet" becomes the full class name followed by
     * ".queryAuditDataSet", so a subclass gets keys under its own name.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraArg) throws Throwable {
        // Both logged durations are measured from this start time, so the second log covers the
        // whole call, not just the processing after midTime.
        long time = System.currentTimeMillis();
        StandardMacRptParam param = MacRptHelper.getRptParam(reportQueryParam);
        // The matIds filter item holds a JSON array of material ids. When present it becomes
        // calcMatIds, which queryDataSet and getMatInfos use only when no product is chosen.
        String matIds = reportQueryParam.getFilter().getFilterItem("matIds").getString();
        if (!CadEmptyUtils.isEmpty(matIds)) {
            param.setCalcMatIds(SerializationUtils.fromJsonString(matIds, Set.class));
        }
        currencyPricePrecision = param.getCostType().getInt("currency.priceprecision");
        DataSet dataSet = queryDataSet(param);
        long midTime = System.currentTimeMillis();
        logger.info("获取结果集耗时：{}ms", midTime - time);
        // getdealDataSet adds a subtotal row per product and, unless showsum is set, the detail
        // rows as well.
        DataSet result = getdealDataSet(dataSet, param);

        // Outside detail mode, component-level columns (qty, price, submaterial, dates) are
        // dropped and stdprice is summed per product, element and subelement. Several components
        // under the same subelement merge into one row. Subtotal rows keep their own row because
        // their elemumber and subelementnumber are empty strings.
        if (!isDetail()){
            result = result.select("productgroup,material,configuredcode, tracknumber, project, lot," +
                            "keycol,auxproperty,bom,elementid,elemumber,element,subelementnumber,subelement," +
                            "cast (stdprice as BigDecimal) stdprice,currencyfield")
                .groupBy(
                    new String[] { "productgroup", "material", "keycol", "configuredcode", "tracknumber",
                        "project", "lot",
                        "auxproperty",
                        "bom", "elementid", "element", "subelement","currencyfield", "subelementnumber","elemumber" }).sum("stdprice")
                .finish();
        }
        // Final order: material descending, then keycol, auxproperty and bom, then element number
        // and subelement number ascending.
        result = result.orderBy(
            new String[] { "material desc", "keycol", "auxproperty", "bom", "elemumber asc", "subelementnumber asc" });
        logger.info("处理结果集耗时：{}ms", System.currentTimeMillis() - time);
        return result;
    }

    /**
     * Reads the detail flag from the current request's parameters. Any exception while building
     * the parameter object yields false, so query then applies its summary grouping.
     */
    private boolean isDetail(){
        try {
            StandardMacRptParam rptParam = MacRptHelper.getRptParam(getQueryParam());
            return rptParam.isDetail();
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Builds one subtotal row per product combination (material, keycol, auxproperty, bom,
     * configured code, track number, project, lot) by summing stdprice. When showsum is off, the
     * detail rows are added beside it. Every output row carries the cost type's currency id as
     * currencyfield.
     */
    protected DataSet getdealDataSet(DataSet dataSet, StandardMacRptParam param) {
        Long currencyId = param.getCostType().getLong("currency.id");
        // The label is loaded wrapped in single quotes so that addFields below reads it as a
        // string literal expression, like the "''" and "0L" values next to it. It becomes the
        // element name of each subtotal row.
        String countStr = ResManager.loadKDString("'小计'", "StandardMacQueryRptQueryPlugin_3", "macc-cad-report",
            new Object[0]);
        // copy() is used because dataSet is read again for the detail rows. Example: two rows for
        // the same product combination with stdprice 3.5 and 1.5 give one subtotal row with
        // stdprice 5.0. That row has elementid 0, an empty subelement, element number, subelement
        // number and calcbasis, and the currency id in currencyfield.
        DataSet sumDataSet = dataSet.copy().groupBy(new String[] { "material", "keycol", "auxproperty", "bom",
            "configuredcode", "tracknumber", "project", "lot" }).sum("stdprice").finish()
            .select(new String[] { "material", "keycol", "auxproperty", "bom", "configuredcode", "tracknumber", "project", "lot", "stdprice" })
            .addFields(new String[] { "''", countStr, String.valueOf(currencyId), "0L", "''", "''", "''" },
                new String[] { "subelement", "element", "currencyfield", "elementid", "elemumber", "subelementnumber",
                    "calcbasis" });
        // Detail rows are built only when showsum is off. Otherwise the output holds only the
        // subtotal rows.
        if (!param.getShowsum()){
            boolean isAnalogCost = isAnalogCost(param);
            // Rows with element type 003, 004 or 005 and calcbasis 001 are treated as resource
            // rows. For them matandrestype is mpdm_resources and matandres is the resource id. All
            // other rows point to bd_material and the submaterial. matandresname holds the same id
            // as matandres.
            String selectFields =
                    "material,keycol,auxproperty,bom,elementid,element,elemumber,subelement,subelementnumber,calcbasis,"
                    + "case when elementtype in('003','004','005') and calcbasis ='001' then 'mpdm_resources' else 'bd_material' end matandrestype,"
                    + "case when elementtype in('003','004','005') and calcbasis ='001' then resource else submaterial end matandres,"
                    + "case when elementtype in('003','004','005') and calcbasis ='001' then resource else submaterial end matandresname,"
                    + "submaterial,subkeycol,subauxproperty,datatype,resource,"
                    + "case when elementtype in('003','004','005') and calcbasis ='001' then qty/60 else qty end qty,"
                    + "case when elementtype in('003','004','005') and calcbasis ='001' and qty=0 then 0 when elementtype in('003','004','005') and calcbasis ='001' and qty!=0 then price*60 else price end price,"
                    + "stdprice,productgroup,materialgroup,configuredcode,tracknumber,project,lot,"
                    + "subconfiguredcode,subtracknumber,subproject,sublot,"+currencyId+" currencyfield";
            // effectdate and expdate exist only for non-simulated cost types, matching what
            // queryDataSet selects.
            if (!isAnalogCost) {
                selectFields += ",effectdate,expdate";
            }
            // For the same resource rows, qty is divided by 60 and price multiplied by 60, so qty
            // times price is unchanged. For example, qty 120 at price 0.5 becomes qty 2 at price
            // 30, still 60. A zero qty gives price 0.
            DataSet subDataSet = dataSet.copy().select(selectFields);

            DynamicObject materialgrpstd = param.getMaterialgrpstd();
            // When a material-group standard other than the fixed id also tested in queryDataSet
            // is set, or groups were chosen, rows whose materialgroup is not positive are removed.
            // These are rows not classified by the join in groupBy.
            if (materialgrpstd != null && Long.compare(materialgrpstd.getLong("id"), 730148448254487552L) != 0 || !CadEmptyUtils.isEmpty(param.getMulmaterialgroup())) {
                subDataSet = subDataSet.filter("materialgroup >0");
            }
            // queryDataSet sets subMatIds when component filtering applies. Unless group materials
            // were picked, the set also contains 0, so rows whose submaterial is 0, such as
            // purchase-price rows, pass this filter.
            Set<Long> subMatIds = param.getSubMatIds();
            if (subMatIds != null && !subMatIds.isEmpty()) {
                // The ids are joined into an in-list expression. For example, the set {11, 12, 0}
                // gives "submaterial in (11,12,0)".
                String subMatIdsStr = StringUtils.join(subMatIds.toArray(), ",");
                subDataSet = subDataSet.filter("submaterial in (" + subMatIdsStr + ")");
            }
            // With showgroup on, rows are summed per element, subelement and material group. Only
            // the listed keys and stdprice remain, so component-level columns vanish from the
            // detail rows.
            if(param.getShowgroup()){
                subDataSet = subDataSet.groupBy(new String[] { "material", "keycol", "auxproperty", "bom",
                        "elementid", "element", "elemumber", "subelement", "subelementnumber",
                        "productgroup", "materialgroup","configuredcode", "tracknumber", "project", "lot" ,"currencyfield","calcbasis"})
                .sum("stdprice").finish();
            }
            // The detail rows and subtotal rows are merged through DataSetUtils.unionIfRowDiff.
            sumDataSet = DataSetUtils.unionIfRowDiff(subDataSet, sumDataSet);
        }else {
            // Subtotal-only output still needs a productgroup column, because the summary select
            // in query reads it.
            sumDataSet = sumDataSet.addNullField("productgroup");
        }
        return sumDataSet;
    }

    /**
     * Returns the subset of the given element ids whose type is 003, 004 or 005, using one query
     * on cad_element. If none match, the result is an empty set.
     */
    private Set<Long> getNotMatPropElementIds(Set<Long> elementIds){
        QFilter elementIdFilter = new QFilter("id", "in", elementIds);
        QFilter elementTypeFilter = new QFilter("type", "in", Arrays.asList("003", "004", "005"));
        DynamicObjectCollection elements = QueryServiceHelper.query("cad_element", "id", new QFilter[] { elementIdFilter, elementTypeFilter });
        Set<Long> elementIsNotMatPropSet = new HashSet<>(16);
        elements.forEach(e -> elementIsNotMatPropSet.add(e.getLong("id")));
        return elementIsNotMatPropSet;
    }

    /**
     * Maps each parent key ("material@keycol@auxproperty") to the set of component keys
     * ("submaterial@subkeycol@subauxproperty"). It searches the main simulation results of the
     * cost type that contain any of the given components. A component that appears twice under one
     * parent is stored once.
     */
    protected Map<String, Set<String>> getMatParent(Long costTypeId, Set<Long> isNotDownCalcMatIds) {
        String fields = "material, auxproperty, keycol,entryentity.submaterial submaterial,entryentity.subkeycol subkeycol,entryentity.subauxproperty subauxproperty";
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("entryentity.submaterial", "in", isNotDownCalcMatIds));
        filters.add(new QFilter("ismaindata", "=", 1));
        filters.add(new QFilter("costtype", "=", costTypeId));
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(getAlgoKey("getMatParent"), "cad_calcsimulationresult", fields,
                filters.toArray(new QFilter[0]), "", -1, null);
        Map<String, Set<String>> matMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String matKey = getMatKey(row);
            String subMatKey = getSubMatKey(row);
            matMap.computeIfAbsent(matKey, s -> new HashSet<>()).add(subMatKey);
        }
        return matMap;
    }

    /**
     * Groups rows by getMatKey. Within each list, rows keep the order in which the iterator
     * returned them.
     */
    protected Map<String, List<Row>> groupMatMap(Iterator<Row> rows) {
        Map<String, List<Row>> matMap = new HashMap<>(16);
        while (rows.hasNext()) {
            Row row = rows.next();
            matMap.computeIfAbsent(getMatKey(row), s -> new ArrayList<>()).add(row);
        }
        return matMap;
    }

    /**
     * Groups rows by material, bom, configured code, track number, project and lot. When
     * elementIds is not null, each row's element id is also collected into it.
     */
    protected void groupMatAndElementMap(Iterator<Row> rows, Map<String, List<Row>> matMap, Set<Long> elementIds, Boolean showgroup) {
        while (rows.hasNext()) {
            Row row = rows.next();
            // Example: material 101, bom 7, configuredcode 0, tracknumber 0, project 0 and lot
            // "L1" give the key "101@7@0@0@0@L1". A null lot is concatenated as "null".
            String key = row.getLong("material") + "@" + row.getLong("bom") + "@" + row.getLong("configuredcode") + "@" + row.getLong("tracknumber") + "@" + row.getLong("project") + "@" + row.getString("lot") ;
            matMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
            if (elementIds != null)
                elementIds.add((Long)row.get("elementid"));
        }
    }

    /**
     * The parent key reads its parts as strings, while getSubMatKey reads its parts as longs.
     */
    protected String getMatKey(Row row) {
        return row.getString("material") + "@" + row.getString("keycol") + "@" + row.getString("auxproperty");
    }

    protected String getSubMatKey(Row row) {
        return row.getLong("submaterial") + "@" + row.getLong("subkeycol") + "@" + row.getLong("subauxproperty");
    }

    /**
     * Finds a column's position in the list layout from getRowMeta, or returns -1 when the name is
     * absent. Each call rebuilds the RowMeta.
     */
    protected int getListFieldIndex(String field) {
        Field[] fields = getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName()))
                return i;
        }
        return -1;
    }

    /**
     * Selects the source rows for the report. It builds filter lists from the parameters,
     * optionally narrows them to results containing chosen components, and reads simulated or
     * effective data. It then attaches material groups, sums the rows, and orders them.
     */
    protected DataSet queryDataSet(StandardMacRptParam param) {
        boolean isAnalogCost = isAnalogCost(param);
        // For non-simulated cost types, getMatInfos first stores simCosttypeId, matCostInfoIds and
        // trackKeyCols on param. The code below and queryAuditDataSet read those values.
        if (!isAnalogCost) {
            getMatInfos(param);
        }
        // filters targets the main result table, traFilters the track-number results, and
        // outFilters the purchase prices. The common filters are added to the first two lists
        // further down.
        List<QFilter> filters = new ArrayList<>(10);
        List<QFilter> traFilters = new ArrayList<>(10);
        List<QFilter> outFilters = MacRptHelper.getOutFiltersBy(param);
        // Track results are limited to top-level entries (entry level 0).
        traFilters.add(new QFilter("entryentity.entrylevel", "=", 0));
        List<QFilter> commonFilters = MacRptHelper.getCommonFiltersBy(param);

        filters.add(new QFilter("bom", ">=", 0L));
        traFilters.add(new QFilter("bomid", ">=", 0L));

        Set<Long> materialIds = param.getProducts();
        // Chosen products take priority. calcMatIds from the matIds filter item apply only when no
        // product is chosen.
        if (CadEmptyUtils.isEmpty(materialIds) && !CadEmptyUtils.isEmpty(param.getCalcMatIds())) {
            Set<Long> matIds = param.getCalcMatIds();
            commonFilters.add(new QFilter("material", "in", matIds));
            outFilters.add(new QFilter("material", "in", matIds));
        } else {
            // InFilterHelper builds the material in-filter with a batch size of 20000. The same
            // QFilter object is added to both commonFilters and outFilters.
            QFilter matIdQFilter = InFilterHelper.getQFilterByBatchSize("material", materialIds == null ? new ArrayList<>() : new ArrayList<>(materialIds), "in", 20000);
            commonFilters.add(matIdQFilter);
            outFilters.add(matIdQFilter);
        }
        Set<Long> mulmaterialIdSet = new HashSet<>(16);
        DynamicObjectCollection mulgroupmaterial = param.getMulgroupmaterial();
        // When group materials are picked, their ids become the component set. Purchase prices are
        // excluded by replacing outFilters with 1=2, a condition no row meets.
        if (!CadEmptyUtils.isEmpty(mulgroupmaterial)) {
            mulmaterialIdSet = mulgroupmaterial.stream().map(material -> material.getLong("id")).collect(Collectors.toSet());
            outFilters.clear();
            outFilters.add(new QFilter("1", "=", 2));
        }
        // For a material-group standard other than this fixed id, the component set becomes the
        // materials classified under that standard. If materials were already picked, the set
        // becomes the intersection of the two. A null classification leaves the set empty, or
        // unchanged when materials were picked.
        if (param.getMaterialgrpstd().getLong("id") != 730148448254487552L)
        {
            Set<Long> classifiedMaterialId = MaterialGroupHelper.getClassifiedMaterialId(null, false, param.getMaterialgrpstd(), true);
            if (mulmaterialIdSet == null || mulmaterialIdSet.size() == 0){
                mulmaterialIdSet = classifiedMaterialId;
            }else {
                if (classifiedMaterialId != null) {
                    mulmaterialIdSet.retainAll(classifiedMaterialId);
                }
            }
            if (mulmaterialIdSet == null){
                mulmaterialIdSet = new HashSet<>(16);
            }
        }
        filters.addAll(commonFilters);
        traFilters.addAll(commonFilters);
        // When a component set exists, or group materials were picked (an empty set then matches
        // no result), the ids of results containing any of those components are fetched first,
        // and filters is replaced by "id in" those ids. The detail query then returns every entry
        // of those results, not only the matching ones. The submaterial filter in getdealDataSet
        // narrows the rows later.
        if (!CadEmptyUtils.isEmpty(mulmaterialIdSet) || !CadEmptyUtils.isEmpty(mulgroupmaterial)) {
            filters.add(new QFilter("entryentity.submaterial", "in", mulmaterialIdSet));
            String table = isAnalogCost ? "cad_calcsimulationresult" : "cad_calceffectiveresult";
            List<Object> objects = QueryServiceHelper.queryPrimaryKeys(table, filters.toArray(new QFilter[0]),
                    null, -1);
            filters.clear();
            filters.add(new QFilter("id", "in", objects));
            // Track results get the same id pre-filter only for simulated cost types or when track
            // keycols exist. Their cost type is the report cost type when simulated, and otherwise
            // the simulated cost type found by getMatInfos.
            if (isAnalogCost || !CadEmptyUtils.isEmpty(param.getTrackKeyCols())) {
                traFilters.add(new QFilter("entryentity.subentryentity.submaterial", "in", mulmaterialIdSet));
                List<Object> traObjects = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult",
                        traFilters.toArray(new QFilter[0]), null, -1);
                traFilters.clear();
                traFilters.add(new QFilter("costtype", "=", isAnalogCost ? param.getCostType().getPkValue() : param.getSimCosttypeId()));
                traFilters.add(new QFilter("id", "in", traObjects));
            }
            // Adding 0 lets rows without a component (submaterial 0), such as purchase-price rows,
            // pass the later submaterial filter.
            if (CadEmptyUtils.isEmpty(mulgroupmaterial)) {
                mulmaterialIdSet.add(0L);
            }
            param.setSubMatIds(mulmaterialIdSet);
        }
        DataSet dataSet = null;
        // Data types "2" and "4" become the entry datatype filter for the main and track results.
        if (isAnalogCost) {
            dataSet = queryAnalogDataSet(filters, traFilters, outFilters, param, Arrays.asList("2", "4"));
        } else {
            dataSet = queryAuditDataSet(filters, traFilters, outFilters, param, Arrays.asList("2", "4"));
        }
        // groupBy attaches material groups and sums rows with identical keys before the final
        // select.
        dataSet = groupBy(dataSet, param, isAnalogCost);
        String other = ",qty,price,productgroup,materialgroup,submaterial,subkeycol,subauxproperty,resource,stdprice,subconfiguredcode,subtracknumber,subproject,sublot";
        String[] orderFields = { "material desc,keycol,resource" };
        // Non-simulated rows also carry effectdate and expdate and are ordered by expdate
        // descending first, so the latest validity comes first.
        if (!isAnalogCost) {
            other += ",effectdate,expdate";
            orderFields = new String[] { "expdate desc,material desc,keycol,resource" };
        }
        String fields = getCommonGroupFields() + other;
        dataSet = dataSet.select(fields).orderBy(orderFields);
        // A copy is returned so that the caller can read the DataSet more than once.
        return dataSet.copy();
    }

    /**
     * Resolves the simulated-cost flag once per parameter object through BomRouterHelper and
     * stores it on param, so later calls reuse the stored value.
     */
    private boolean isAnalogCost(StandardMacRptParam param) {
        if (param.isAnalogCost() == null) {
            Long costTypeId = param.getCostTypeId();
            param.setAnalogCost(BomRouterHelper.isAnalogCostType(costTypeId));
        }
        return param.isAnalogCost();
    }

    /**
     * Unions the main simulation results, the track-number results and the purchase prices. For
     * each material and keycol it keeps only the rows whose calcdate is the latest across all
     * three sources. The filter lists passed in are modified.
     */
    protected DataSet queryAnalogDataSet(List<QFilter> filters, List<QFilter> traFilters, List<QFilter> outFilters,
                                         StandardMacRptParam param, List<String> dataTypeList) {
        filters.add(new QFilter("entryentity.datatype", "in", dataTypeList));
        traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in",dataTypeList));
        filters.add(new QFilter("ismaindata", "=", 1));
        traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
        String calcRecordname = param.getCalcRecordName();
        // With a calc record name, main results and purchase prices are limited to that record,
        // and track results are excluded by 1=2. Without one, only rows with no record or a record
        // id of 0 or less are read.
        if (!CadEmptyUtils.isEmpty(calcRecordname)) {
            QFilter recordFilter = new QFilter("calcrecord.name", "=", calcRecordname);
            filters.add(recordFilter);
            outFilters.add(recordFilter);
            traFilters.add(new QFilter("1", "=", 2));
        } else {
            QFilter recordFilter = (new QFilter("calcrecord", "is null", null)).or(new QFilter("calcrecord", "<=", 0L));
            filters.add(recordFilter);
            outFilters.add(recordFilter);
        }
        ORM orm = new ORMImpl();
        DataSet analogDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcsimulationresult",
                getAnalogSelectFields(), filters.toArray(new QFilter[0]), "treepath asc", -1, null);
        DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_trackstdcalcresult",
                getTraSelectFields() + ",calcdate", traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
        // A missing expdate is replaced by a far-future timestamp so that open-ended rows win the
        // maximum. For example, if one row for a material and keycol expires at a given date and
        // another has no expdate, only the open-ended row is kept.
        trackNumberDataSet = trackNumberDataSet.addField("case when expdate is null then cast(to_date('3000-01-01 23:59:59','yyyy-MM-dd hh:mm:ss') as Timestamp) else expdate end", "newcalcdate");
        DataSet dateDataSet = trackNumberDataSet.copy()
                .groupBy(new String[] { "material", "keycol" }).max("newcalcdate", "maxcalcdate").finish();
        // The join attaches the maximum newcalcdate for each material and keycol. The filter below
        // keeps only the rows equal to it.
        trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material").on("keycol", "keycol")
                .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[] { "maxcalcdate" }).finish();
        DataSet trackNumberDateDataSet = trackNumberDataSet.filter("newcalcdate=maxcalcdate");
        DataSet dataSet = DataSetUtils.union(analogDataSet, trackNumberDateDataSet);

        DataSet outDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcpurprices",
                getOutSelectFields(), outFilters.toArray(new QFilter[0]), null, -1, null);
        dataSet = DataSetUtils.union(dataSet, outDataSet);
        // Second pass over the combined rows. Example: main rows with calcdate D1 and a
        // purchase-price row for the same material and keycol with a later D2 leave only the
        // purchase-price row.
        DataSet maxDateDataSet = dataSet.copy()
                .groupBy(new String[] { "material", "keycol" }).max("calcdate", "maxcalcdate").finish();
        dataSet = dataSet.join(maxDateDataSet).on("material", "material").on("keycol", "keycol")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] { "maxcalcdate" }).finish();
        dataSet = dataSet.filter("calcdate=maxcalcdate");
        return dataSet;
    }

    /**
     * Reads material cost info for the cost type, filtered by products, configured codes, track
     * numbers, projects, lots and the query date or period. It stores on param the info ids
     * without a track number and the keycols that have one.
     */
    private void getMatInfos(StandardMacRptParam param) {
        logger.info("查询物料标准信息开始");
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", "=", param.getCostTypeId()));
        // The first simulated cost type returned for this cost type is kept as simCosttypeId.
        List<Long> mnCostType = CostTypeHelper.getMnCostByHs(param.getCostTypeId());
        if (!CadEmptyUtils.isEmpty(mnCostType)) {
            param.setSimCosttypeId(mnCostType.get(0));
        }
        Set<Long> materialIds = param.getProducts();
        // Uses the same product and calcMatIds precedence as queryDataSet.
        if (CadEmptyUtils.isEmpty(materialIds) && !CadEmptyUtils.isEmpty(param.getCalcMatIds())) {
            Set<Long> matIds = param.getCalcMatIds();
            filters.add(new QFilter("material", "in", matIds));
        } else {
            QFilter matIdQFilter = InFilterHelper.getQFilterByBatchSize("material", materialIds == null ? new ArrayList<>() : new ArrayList<>(materialIds), "in", 20000);
            filters.add(matIdQFilter);
        }

        List<Long> configuredCodeIds = param.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)){
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }
        List<Long> trackNumberIds = param.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)){
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }

        List<Long> projectNumberIds = param.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)){
            filters.add(new QFilter("project", "in", projectNumberIds));
        }

        String lots = param.getLots();
        if (!CadEmptyUtils.isEmpty(lots)){
            // Lots arrive as one comma-separated string. For example, "A,B" becomes lot in
            // ("A","B").
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }

        // A query date selects info valid on that date (effectdate <= date < expdate). Otherwise a
        // nonzero period id applies the period's start and end through CostUpdateHelper. A period
        // with no time range adds no date filter.
        Date date = param.getQueryDate();
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId().longValue() != 0L) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null)
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
        }
        String queryFields = "id,material,keycol,tracknumber";
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFields, filters.toArray(new QFilter[0]), "keycol", -1, null);
        Set<Long> matCostInfoIds = new HashSet<>(16);
        Set<String> trackKeyCols = new HashSet<>(16);
        // Rows with an empty track number add their id to matCostInfoIds. Rows that have one add
        // their keycol to trackKeyCols.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long tracknumber = row.getLong("tracknumber");
            if (CadEmptyUtils.isEmpty(tracknumber)) {
                matCostInfoIds.add(row.getLong("id"));
            }else {
                trackKeyCols.add(row.getString("keycol"));
            }
        }
        dataSet.close();
        // These sets drive queryAuditDataSet: matCostInfoIds restricts results and purchase
        // prices, and an empty trackKeyCols chooses the effective-result table.
        param.setMatCostInfoIds(matCostInfoIds);
        param.setTrackKeyCols(trackKeyCols);
        logger.info("查询物料标准信息结束");
    }

    /**
     * Reads effective results when no track keycols are stored, and otherwise reads track-number
     * results for those keycols. Purchase prices are added unless group materials were picked. The
     * filter lists passed in are modified.
     */
    protected DataSet queryAuditDataSet(List<QFilter> filters, List<QFilter> traFilters, List<QFilter> outFilters,
                                        StandardMacRptParam param, List<String> dataTypeList) {
        filters.add(new QFilter("entryentity.datatype", "in", dataTypeList));
        filters.add(new QFilter("ismaindata", "=", 1));
        // When material cost info ids exist, results are limited to those ids.
        if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIds()))
            filters.add(new QFilter("matcostid", "in", param.getMatCostInfoIds()));
        Date date = param.getQueryDate();
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId().longValue() != 0L) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null)
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
        }
        boolean isEmptyTrackNumber = CadEmptyUtils.isEmpty(param.getTrackKeyCols());
        ORM orm = new ORMImpl();
        DataSet dataSet;
        if (isEmptyTrackNumber) {
            dataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_calceffectiveresult",
                    getAuditSelectFields(), filters.toArray(new QFilter[0]), "level asc,treepath asc", -1, null);
            // For period queries, only rows at the latest effectdate per cost type, material,
            // keycol and auxproperty are kept. The inner join matches on effectdate too, so rows
            // with an older effectdate drop out.
            if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(getQueryParam()))) {
                String groupFields = "costtype,material,keycol,auxproperty";
                String selectFields = groupFields + ",effectdate";
                DataSet maxDateDataSet = dataSet.copy().select(selectFields.split(",")).groupBy(groupFields.split(",")).max("effectdate").finish();
                dataSet = dataSet.join(maxDateDataSet, JoinType.INNER).on("costtype", "costtype").on("material", "material").on("keycol", "keycol").on("auxproperty", "auxproperty").on("effectdate", "effectdate").select(dataSet.getRowMeta().getFieldNames(), null).finish();
            }
        } else {
            // On the track branch, track results are filtered by data type, main data, the stored
            // keycols and the same date or period rules. The effective-result table is not queried
            // on this branch.
            traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dataTypeList));
            traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
            traFilters.add(new QFilter("keycol", "in", param.getTrackKeyCols()));
            if (param.getQueryDate() != null) {
                traFilters.add(new QFilter("effectdate", "<=", date));
                traFilters.add(new QFilter("expdate", ">", date));
            } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId().longValue() != 0L) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
                if (periodtime != null)
                    traFilters = CostUpdateHelper.getPeriodQF(traFilters, periodtime);
            }
            DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_trackstdcalcresult",
                    getTraSelectFields(), traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
            // Rows without an expdate are dropped. Without a query date, only rows whose validity
            // range contains curdate (now() at query time, from getTraSelectFields) are kept; with
            // one, the filters above already keep the rows valid on that date. curdate is then
            // removed.
            DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
            dataSet = date != null ? dateDataSet : dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
            dataSet = dataSet.removeFields(new String[] { "curdate" });
        }
        // When no group materials were picked, purchase prices are added, limited to
        // matCostInfoIds when that set is not empty.
        if (CadEmptyUtils.isEmpty(param.getMulgroupmaterial())) {
            if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIds())){
                outFilters.add(new QFilter("matcostid", "in", param.getMatCostInfoIds()));
            }
            DataSet outDataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_purprices",
                    getOutAuditSelectFields(), outFilters.toArray(new QFilter[0]), null, -1, null);
            dataSet = DataSetUtils.union(dataSet, outDataSet);
        }
        return dataSet;
    }

    /**
     * Attaches material groups to the rows and sums rows with identical keys.
     */
    protected DataSet groupBy(DataSet dataSet, StandardMacRptParam param, boolean isAnalogCost) {
        String groupFields = getCommonGroupFields();
        Set<Long> allMatIds = new HashSet<>(32);
        // Every nonzero material and submaterial id is gathered so that one MaterialGroupHelper
        // call classifies them all.
        for (Row row : dataSet.copy()) {
            Long subMaterialId = row.getLong("submaterial");
            if (!CadEmptyUtils.isEmpty(subMaterialId)) {
                allMatIds.add(subMaterialId);
            }
            Long materialId = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(materialId)) {
                allMatIds.add(materialId);
            }
        }
        DataSet materialDataSet =
                MaterialGroupHelper.getClassifiedMaterialDataSet(param.getMulmaterialgroup(), false, param.getMaterialgrpstd(), allMatIds);
        // Component rows take materialgroup from their submaterial. Rows with submaterial 0 take
        // it from their own material.
        DataSet matDataSet = dataSet.filter("submaterial!=0");
        DataSet notMatDataSet = dataSet.filter("submaterial=0");
        matDataSet = matDataSet.leftJoin(materialDataSet).on("submaterial", "material")
        .select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialgroup" }).finish();
        notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("material", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialgroup" }).finish();
        dataSet = DataSetUtils.union(matDataSet, notMatDataSet);
        // A second join on the product material supplies its group, renamed to productgroup.
        dataSet = dataSet.leftJoin(materialDataSet).on("material", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialgroup as productgroup" })
                .finish();
        groupFields +=  ",productgroup,materialgroup,submaterial,subkeycol,subauxproperty,resource,subconfiguredcode,subtracknumber,subproject,sublot";
        if (!isAnalogCost)
            groupFields += ",effectdate,expdate";
        String selectFields = groupFields + ",qty,price,stdprice";
        GroupbyDataSet gds = dataSet.select(selectFields).groupBy(groupFields.split(","));
        // Example: two rows with the same keys, with qty 2, price 10, stdprice 20 and qty 3, price
        // 12, stdprice 36, become qty 5, price 11, stdprice 56.
        gds = gds.sum("qty").avg("price");
        dataSet = gds.sum("stdprice").finish();
        return dataSet;
    }

    /**
     * Columns that every source row has after aliasing. They are used as grouping keys and in the
     * final select.
     */
    private String getCommonGroupFields() {
        String selectFields = "costtype,treepath,elementid,element,elemumber,elementtype,subelement,subelementnumber,material,keycol,auxproperty,bom,calcbasis,datatype,configuredcode,tracknumber,project,lot";
        return selectFields;
    }

    /**
     * Main result entry columns, aliased to the flat names the report uses.
     */
    private String getCommonSelectFields() {
        String selectFields = "costtype,treepath,material,auxproperty,keycol,bom,processroute,configuredcode,tracknumber,project,lot,entryentity.element.name element,"
                + "entryentity.element.number elemumber,entryentity.element.type elementtype,entryentity.element elementid,entryentity.subelement.name subelement,"
                + "entryentity.subelement.number subelementnumber,"
                + "entryentity.qty qty,entryentity.stdprice stdprice,entryentity.submaterial submaterial,entryentity.subkeycol subkeycol,"
                + "entryentity.subauxproperty subauxproperty,entryentity.price price,"
                + "entryentity.calcbasis calcbasis,entryentity.datatype datatype, entryentity.resource resource,"
                + "entryentity.subconfiguredcode subconfiguredcode,entryentity.subtracknumber subtracknumber,entryentity.subproject subproject,entryentity.sublot sublot";
        return selectFields;
    }

    /**
     * Makes purchase-price rows fit the result layout of simulated cost types: empty treepath, bom
     * 0, submaterial 0, qty 1, stdprice equal to price, and calcdate for the latest-date filter.
     */
    protected String getOutSelectFields() {
        String selectFields = "costtype,'' treepath,material,auxpty auxproperty,keycol,0L bom,0L processroute,configuredcode,tracknumber,project,lot,entryentity.element.name element,"
                + "entryentity.element.number elemumber,entryentity.element.type elementtype,entryentity.element elementid,entryentity.subelement.name subelement,"
                + "entryentity.subelement.number subelementnumber,"
                + "1 qty,entryentity.price stdprice,0L submaterial,'' subkeycol,0L subauxproperty,"
                + "entryentity.price price,'' calcbasis,'' datatype, 0L resource,0L subconfiguredcode,0L subtracknumber,0L subproject,'' sublot,calcdate";
        return selectFields;
    }

    /**
     * The same layout for effective data, with effectdate and expdate in place of calcdate.
     */
    protected String getOutAuditSelectFields() {
        String selectFields = "costtype,'' treepath,material,auxpty auxproperty,keycol,0L bom,0L processroute,configuredcode,tracknumber,project,lot,entryentity.element.name element,"
                + "entryentity.element.number elemumber,entryentity.element.type elementtype,entryentity.element elementid,entryentity.subelement.name subelement,"
                + "entryentity.subelement.number subelementnumber,1 qty,entryentity.price stdprice,0L submaterial,"
                + "'' subkeycol,0L subauxproperty,"
                + "entryentity.price price,'' calcbasis,'' datatype, 0L resource,0L subconfiguredcode,0L subtracknumber,0L subproject,'' sublot,effectdate,expdate";
        return selectFields;
    }

    /**
     * Track results read from the nested subentryentity, with bomid and processrouteid aliased to
     * bom and processroute. now() as curdate feeds the validity check in queryAuditDataSet.
     */
    protected String getTraSelectFields() {
        String selectFields = "costtype,treepath,material,auxproperty,keycol,bomid bom,processrouteid processroute,configuredcode,tracknumber,project,lot,entryentity.subentryentity.element.name element,"
                + "entryentity.subentryentity.element.number elemumber,entryentity.subentryentity.element.type elementtype,entryentity.subentryentity.element elementid,entryentity.subentryentity.subelement.name subelement,"
                + "entryentity.subentryentity.subelement.number subelementnumber,"
                + "entryentity.subentryentity.qty qty,entryentity.subentryentity.stdprice stdprice,entryentity.subentryentity.submaterial submaterial,entryentity.subentryentity.subkeycol subkeycol,"
                + "entryentity.subentryentity.subauxproperty subauxproperty,entryentity.subentryentity.price price,"
                + "entryentity.subentryentity.calcbasis calcbasis,entryentity.subentryentity.datatype datatype, entryentity.subentryentity.resource resource,"
                + "entryentity.subentryentity.subconfiguredcode subconfiguredcode,entryentity.subentryentity.subtracknumber subtracknumber,entryentity.subentryentity.subproject subproject,entryentity.subentryentity.sublot sublot,effectdate,expdate,now() as curdate";
        return selectFields;
    }

    protected String getAnalogSelectFields() {
        String selectFields = getCommonSelectFields() + ",calcdate";
        return selectFields;
    }

    protected String getAuditSelectFields() {
        String selectFields = getCommonSelectFields() + ",effectdate,expdate";
        return selectFields;
    }

    /**
     * Builds a RowMeta from getRowMetaField. getListFieldIndex resolves column positions against
     * it.
     */
    protected RowMeta getRowMeta() {
        List<Field> field = getRowMetaField();
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        return rowMeta;
    }

    /**
     * Column names and types of the report list. matandresname is a LongType because it holds the
     * same id as matandres.
     */
    protected List<Field> getRowMetaField() {
        List<Field> field = new ArrayList<>(29);
        field.add(new Field("material", DataType.LongType));
        field.add(new Field("keycol", DataType.StringType));
        field.add(new Field("auxproperty", DataType.LongType));
        field.add(new Field("bom", DataType.LongType));
        field.add(new Field("element", DataType.StringType));
        field.add(new Field("elemumber", DataType.StringType));
        field.add(new Field("subelement", DataType.StringType));
        field.add(new Field("subelementnumber", DataType.StringType));
        field.add(new Field("matandrestype", DataType.StringType));
        field.add(new Field("matandres", DataType.LongType));
        field.add(new Field("matandresname", DataType.LongType));
        field.add(new Field("submaterial", DataType.LongType));
        field.add(new Field("subkeycol", DataType.StringType));
        field.add(new Field("subauxproperty", DataType.LongType));
        field.add(new Field("datatype", DataType.StringType));
        field.add(new Field("resource", DataType.LongType));
        field.add(new Field("qty", DataType.BigDecimalType));
        field.add(new Field("price", DataType.BigDecimalType));
        field.add(new Field("stdprice", DataType.BigDecimalType));
        field.add(new Field("materialgroup", DataType.LongType));
        field.add(new Field("effectdate", DataType.DateType));
        field.add(new Field("expdate", DataType.DateType));
        field.add(new Field("configuredcode", DataType.LongType));
        field.add(new Field("tracknumber", DataType.LongType));
        field.add(new Field("project", DataType.LongType));
        field.add(new Field("lot", DataType.StringType));
        field.add(new Field("subconfiguredcode", DataType.LongType));
        field.add(new Field("subtracknumber", DataType.LongType));
        field.add(new Field("subproject", DataType.LongType));
        field.add(new Field("sublot", DataType.StringType));
        field.add(new Field("currencyfield", DataType.LongType));
        return field;
    }

}

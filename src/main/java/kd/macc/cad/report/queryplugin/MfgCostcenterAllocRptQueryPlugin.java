/*
 * Builds the rows of a report on how manufacturing fees are allocated between cost centres, for
 * the four kinds picked by the letters A, B, C and D in the allocmold filter. query turns the
 * report filter into a shared list of QFilters. For each chosen kind, a loader first checks
 * whether allocation bills of that kind exist for the org, cost account, period and workshop; if
 * so it reads them, otherwise it rebuilds comparable rows from fee bills, allocation standards and
 * driver quantities. Every loader returns the same 28 columns in one order so the kinds can be
 * unioned, and the union is then post-processed by MfgCostcenterRptAlgoxService. The isMergeBill
 * field is set at the start of query and read by the D-kind bill readers.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.report.MfgCostcenterRptAlgoxService;
import kd.macc.cad.business.feealloc.MfgFeeAllocBase;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 成本中心间分配来源数据分析报表查询插件
 */
public class MfgCostcenterAllocRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Used only to log how long fetching and post-processing the result set take.
     */
    private static final Log logger = LogFactory.getLog(MfgCostcenterAllocRptQueryPlugin.class);


    /**
     * Operation-log service passed to WriteLogUtils once a query has produced its dataset.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Reassigned at the start of each query call from the system parameter for the selected
     * account org, cost account and app number. When true, the D-kind readers set the target
     * expense item to 0 and its number to '' instead of reading it from the bill.
     */
    private Boolean isMergeBill = Boolean.TRUE;

    /**
     * Builds the algorithm key passed to dataset queries from the runtime class name and a label;
     * e.g. label "query" gives
     * "kd.macc.cad.report.queryplugin.MfgCostcenterAllocRptQueryPlugin.query". Because getClass is
     * used, a subclass puts its own name in the key.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }


    /**
     * Entry point of the report. It reads every filter value, builds the base filters, collects
     * the unioned rows of the chosen kinds, and hands them to MfgCostcenterRptAlgoxService
     * together with the costcentersum and showbenefcostcenter flags. It then adds the currency
     * column and writes an operation log.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // Base filters on org, cost account, currency, begin period, workshop and app number;
        // every loader copies or narrows this list rather than building its own.
        List<QFilter> queryFilter = getQueryFilter(filter);
        String allocMold = (String) CalcRptHelper.getFilterItemValue(filter, "allocmold");
        String carryMtd = (String) CalcRptHelper.getFilterItemValue(filter, "carrymtd");
        Boolean showBenefCostCenter = (Boolean) CalcRptHelper.getFilterItemValue(filter, "showbenefcostcenter");
        Boolean onlyUnDivide = (Boolean) CalcRptHelper.getFilterItemValue(filter, "onlyundivide");
        Boolean periodMerge = (Boolean) CalcRptHelper.getFilterItemValue(filter, "periodmerge");
        Boolean costCenterSum = (Boolean) CalcRptHelper.getFilterItemValue(filter, "costcentersum");
        // Multi-select values come back null when nothing is picked. The currency id read below is
        // used only for the hcurrency column; the currency filter itself is built in
        // getQueryFilter.
        List<Long> expenseItemIds = getMoreSelectValue(filter, "pexpenseitem");
        List<Long> costCenterId = getMoreSelectValue(filter, "pcostcenter");
        List<Long> costCenterTypes = getMoreSelectValue(filter, "costcentertype");
        List<Long> syCostCenterIds = getMoreSelectValue(filter, "sycostcenter");
        Long currency = (Long) CalcRptHelper.getFilterItemValue(filter, "currency");
        // Must run before getQueryDataSet, because the D-kind bill queries build their select
        // strings from isMergeBill.
        isMergeBill = SysParamHelper.isMergeBill((Long) CalcRptHelper.getFilterItemValue(filter, "accountorg"),
                (Long) CalcRptHelper.getFilterItemValue(filter, "costaccount"),
                filter.getString("appnum"));
        // Each phase is timed and logged on its own, reusing time as the start mark.
        long time = System.currentTimeMillis();
        DataSet resultDs = getQueryDataSet(filter, queryFilter, costCenterId, allocMold, carryMtd,
                expenseItemIds, onlyUnDivide,
                showBenefCostCenter, syCostCenterIds, costCenterTypes, periodMerge);
        logger.info("成本中心间报表获取结果集耗时：{}ms", System.currentTimeMillis() - time);
        time = System.currentTimeMillis();
        MfgCostcenterRptAlgoxService service = new MfgCostcenterRptAlgoxService();
        // The unioned rows go through the post-processing service with the centre-sum and
        // beneficiary-display flags.
        resultDs = service.costCenterRptDataDeal(resultDs, costCenterSum, showBenefCostCenter);
        // Appends the currency id as a constant column named hcurrency; e.g. currency id 100 gives
        // the expression "100 ", so every row carries the same value.
        resultDs = resultDs.addField(currency + " ", "hcurrency");
        logger.info("成本中心间报表algox处理结果集耗时：{}ms", System.currentTimeMillis() - time);
        // The operation name and description are loaded as localisable resources, with the inner
        // call supplying the default text.
        String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "MfgCostcenterAllocRptQueryPlugin_4", "macc-cad-report", new Object[0]), "MfgCostcenterAllocRptQueryPlugin_0", "macc-cad-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功!", "MfgCostcenterAllocRptQueryPlugin_5", "macc-cad-report", new Object[0]), "MfgCostcenterAllocRptQueryPlugin_1", "macc-cad-report", new Object[0]);
        // The log is written only after the dataset has been built and post-processed; an
        // exception earlier skips it.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "cad_mfgcsallocrpt", filter.getString("appnum"));
        return resultDs;
    }

    /**
     * Unions the rows of each kind whose letter appears in allocMold, always in the order A, B, C,
     * D; e.g. "BD" yields the B rows unioned with the D rows. The value is matched letter by
     * letter with contains, not by equality. Returns null when allocMold holds none of the four
     * letters.
     */
    private DataSet getQueryDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId, String allocMold, String carryMtd,
                                    List<Long> expenseItemIds, Boolean onlyUnDivide, Boolean showBenefCostCenter,
                                    List<Long> syCostCenterIds, List<Long> costCenterTypes, boolean periodMerge) {
        // Adding to queryFilter here changes the list shared by every loader below, so every
        // selected kind excludes allocstatus '2' when this option is on. getCommonFilter leaves
        // this filter out, so the existence checks ignore it.
        if (onlyUnDivide) {
            queryFilter.add(new QFilter("allocstatus", "!=", "2"));
        }
        // Stays null until the first chosen kind is loaded, so the first dataset is taken as is
        // and later ones are unioned onto it; the union works because each loader ends with the
        // same 28-column select.
        DataSet result = null;
        if (allocMold.contains("A")) {
            result = getNonProdDataSet(filterInfo, queryFilter, costCenterId, expenseItemIds, showBenefCostCenter, syCostCenterIds, costCenterTypes);
        }
        if (allocMold.contains("B")) {
            DataSet dataSet = getAuxProdDataSet(filterInfo, queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter, syCostCenterIds, costCenterTypes);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        if (allocMold.contains("C")) {
            DataSet dataSet = getBasicProdData(filterInfo, queryFilter, costCenterId, carryMtd,
                    expenseItemIds, showBenefCostCenter, syCostCenterIds, costCenterTypes);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        if (allocMold.contains("D")) {
            DataSet dataSet = getCostCenterInnerDataSet(filterInfo, queryFilter, costCenterId, carryMtd,
                    expenseItemIds, showBenefCostCenter, periodMerge);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        return result;
    }

    /**
     * Reads cad_nonprodalloc bills directly and tags the rows billtype 'A'. It works on a copy of
     * queryFilter, so the optional expense item, cost centre, beneficiary centre and centre-duty
     * filters do not spread to the other kinds.
     */
    private DataSet getNonProdDataSetFromAllocBill(List<QFilter> queryFilter, List<Long> costCenterId, List<Long> expenseItemIds,
                                                   Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costCenterTypes) {
        List<QFilter> filterList = new ArrayList<>(queryFilter);
        String orderByField = null;
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            filterList.add(new QFilter("expenseitem", "in", expenseItemIds));
        }
        if (costCenterId != null && costCenterId.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", costCenterId));
        }
        if (syCostCenterIds != null && syCostCenterIds.size() > 0) {
            // The beneficiary and duty filters apply to the entry's benefcostcenter, while
            // costCenterId restricts the header costcenter; when both are given, a row must
            // satisfy both.
            filterList.add(new QFilter("entryentity.benefcostcenter", "in", syCostCenterIds));
        }


        if (costCenterTypes != null && costCenterTypes.size() > 0) {
            filterList.add(new QFilter("entryentity.benefcostcenter.orgduty", "in", costCenterTypes));
        }

        //查询非生产成本分配单
        String entityName = "cad_nonprodalloc";
        // The case expression reports the entry's allocamt only when allocstatus is '2', and 0
        // otherwise; e.g. an entry with allocamt 500 on a bill with status '1' shows 0. collectamt
        // is the header amount, and the header expense item serves as both source and target.
        String selectField = "id,allocstatus,org,costaccount account,costdriver,period currentperiod,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,costcenter,costcenter.name costcentername,0L as baseunit,costcenter.number costcenternumber,'A' as billtype,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,expenseitem,expenseitem.number expenseitemnumber,amount collectamt,entryentity.benefcostcenter benefcostcenter,entryentity.benefcostcenter.number benefcostcenternumber,entryentity.allocvalue qty,expenseitem targetexpenseitem,expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt";
        // With beneficiaries hidden, the same columns are selected but benefcostcenter becomes 0
        // and its number empty, which keeps the column list identical for the later union.
        if (!showBenefCostCenter) {
            selectField = "id,allocstatus,org,costaccount account,costdriver,period currentperiod,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,costcenter,costcenter.name costcentername,0L as baseunit,costcenter.number costcenternumber,'A' as billtype,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,expenseitem,expenseitem.number expenseitemnumber,amount collectamt,0L as benefcostcenter,'' benefcostcenternumber,entryentity.allocvalue qty,expenseitem targetexpenseitem,expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt";
        }
        DataSet resultDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, selectField, filterList.toArray(new QFilter[0]), orderByField);
        // These bills carry no unabsorbed difference, so the column is the constant 0.00.
        resultDs = resultDs.addField("0.00", "unabsorbeddiff");
        // Projects to the 28 report columns in the fixed order shared by every loader, which the
        // unions in getQueryDataSet rely on.
        return resultDs.select("id,org,account,allocstatus,baseunit,period,periodOrder,costdriver,collectamt,qty,billtype,costcenter,costcenternumber,costcentername,benefcostcenter,benefcostcenternumber,manuorg,manuorgnumber,expenseitem,expenseitemnumber,targetexpenseitem,targetexpenseitemnumber,element,elementnumber,subelement,subelementnumber,allocamt,unabsorbeddiff".split(","));
    }

    /**
     * Reads cad_auxprodalloc bills from their parallelentity lines and tags them billtype 'B'.
     * Where the driver quantity and target expense item come from depends on carryMtd.
     */
    private DataSet getAuxProdDataSetFromBill(List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
                                              List<Long> expenseItemIds, Boolean showBenefCostCenter, List<Long> syCostCenterIds,
                                              List<Long> costCenterTypes) {
        List<QFilter> filterList = new ArrayList<>(queryFilter);
        DataSet resultDs = null;
        String orderByField = null;
        String entityName = "cad_auxprodalloc";
        String selectField = "id,allocstatus,org,costaccount account,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,costcenter,costcenter.number costcenternumber,0L as baseunit,'B' as billtype,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter.name costcentername,";
        // costCenterId and syCostCenterIds both restrict the same header costcenter field, so when
        // both lists are given, only centres found in both remain.
        if (costCenterId != null && costCenterId.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", costCenterId));
        }

        if (syCostCenterIds != null && syCostCenterIds.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", syCostCenterIds));
        }
        if (costCenterTypes != null && costCenterTypes.size() > 0) {
            filterList.add(new QFilter("costcenter.orgduty", "in", costCenterTypes));
        }
        // For carryMtd "A", the driver quantity and target expense item come from comentity; for
        // any other value, including null, both come from parallelentity. The expense item filter
        // is the same in both branches.
        if ("A".equals(carryMtd)) {
            if (!CollectionUtils.isEmpty(expenseItemIds)) {
                filterList.add(new QFilter("parallelentity.parexpenseitem", "in", expenseItemIds));
            }
            // When shown, the beneficiary columns reuse the header costcenter and its number;
            // otherwise they become the constants 0 and ''.
            selectField = selectField + "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,parallelentity.parallocamount collectamt,comentity.costdriver costdriver,comentity.costdriverqty qty," + (showBenefCostCenter ? "costcenter" : "0L as") + " benefcostcenter," + (showBenefCostCenter ? "costcenter.number" : "''") + " benefcostcenternumber,comentity.expenseitem targetexpenseitem,comentity.expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else parallelentity.parallocamount end allocamt";
            resultDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, selectField, filterList.toArray(new QFilter[0]), orderByField);
        } else {
            if (!CollectionUtils.isEmpty(expenseItemIds)) {
                filterList.add(new QFilter("parallelentity.parexpenseitem", "in", expenseItemIds));
            }
            selectField = selectField + "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,parallelentity.parallocamount collectamt,comentity.costdriver costdriver,parallelentity.parcostdriverqty qty," + (showBenefCostCenter ? "costcenter" : "0L as") + " benefcostcenter," + (showBenefCostCenter ? "costcenter.number" : "''") + " benefcostcenternumber,parallelentity.parexpenseitem targetexpenseitem,parallelentity.parexpenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else parallelentity.parallocamount end allocamt";
            resultDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, selectField, filterList.toArray(new QFilter[0]), orderByField);
        }
        resultDs = resultDs.addField("0.00", "unabsorbeddiff");
        return resultDs.select("id,org,account,allocstatus,baseunit,period,periodOrder,costdriver,collectamt,qty,billtype,costcenter,costcenternumber,costcentername,benefcostcenter,benefcostcenternumber,manuorg,manuorgnumber,expenseitem,expenseitemnumber,targetexpenseitem,targetexpenseitemnumber,element,elementnumber,subelement,subelementnumber,allocamt,unabsorbeddiff".split(","));
    }

    /**
     * Reads cad_basicalloc bills, tagged billtype 'C', in two passes. Bills with srcbilltype 'A'
     * are read from their header and entryentity; bills with srcbilltype 'B' are read from
     * comentity or parallelentity depending on carryMtd. The two passes are then unioned.
     */
    private DataSet getBasicProdDataSetFromAllocBill(List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
                                                     List<Long> expenseItemIds, Boolean showBenefCostCenter, List<Long> syCostCenterIds,
                                                     List<Long> costCenterTypes) {
        List<QFilter> filterList = new ArrayList<>(queryFilter);
        String entityName = "cad_basicalloc";
        String orderByField = null;
        // The same QFilter objects are reused for the second pass and retargeted in place, so the
        // first query has to be built before they are changed.
        QFilter srcBillTypeFilter = new QFilter("srcbilltype", "=", "A");
        filterList.add(srcBillTypeFilter);

        QFilter expenseItemFilter = null;
        if (costCenterId != null && costCenterId.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", costCenterId));
        }
        if (!CollectionUtils.isEmpty(expenseItemIds)) {
            expenseItemFilter = new QFilter("expenseitem", "in", expenseItemIds);
            filterList.add(expenseItemFilter);
        }

        QFilter syCenterFilter = null;
        QFilter costCenterTypeFilter = null;
        // The beneficiary-centre filter applies only when beneficiaries are shown, while the duty
        // filter applies in either case.
        if (showBenefCostCenter && syCostCenterIds != null && !syCostCenterIds.isEmpty()) {
            syCenterFilter = new QFilter("entryentity.entrycostcenter", "in", syCostCenterIds);
            filterList.add(syCenterFilter);
        }

        if (costCenterTypes != null && !costCenterTypes.isEmpty()) {
            costCenterTypeFilter = new QFilter("entryentity.entrycostcenter.orgduty", "in", costCenterTypes);
            filterList.add(costCenterTypeFilter);
        }
        // In the srcbilltype 'A' pass, collectamt is the header amount, allocamt is the entry
        // amount once allocstatus is '2', and the beneficiary is the entry's cost centre.
        String selectField = "id,org,costaccount account,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocstatus,'C' as billtype,0L as baseunit,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,expenseitem,expenseitem.number expenseitemnumber,amount collectamt,costdriver,entryentity.entryqty qty," + "entryentity.entrycostcenter benefcostcenter,entryentity.entrycostcenter.number benefcostcenternumber,expenseitem targetexpenseitem,expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else entryentity.entryamount end allocamt";
        if (!showBenefCostCenter) {
            selectField = "id,org,costaccount account,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocstatus,'C' as billtype,0L as baseunit,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,expenseitem,expenseitem.number expenseitemnumber,amount collectamt,costdriver,entryentity.entryqty qty,0L as benefcostcenter,'' benefcostcenternumber,expenseitem targetexpenseitem,expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else entryentity.entryamount end allocamt";
        }
        DataSet colDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, selectField,
                filterList.toArray(new QFilter[0]), null);

        // Switches the filter already in filterList to srcbilltype 'B', so no new filter is added
        // for the second pass.
        srcBillTypeFilter.__setValue("B");
        selectField = "id,org,costaccount account,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocstatus,'C' as billtype,0L as baseunit,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,";

        // With carryMtd "A", the expense item, beneficiary and duty filters move to comentity
        // paths; otherwise they move to parallelentity paths, matching the fields selected below.
        // The header costcenter filter is left unchanged.
        if ("A".equals(carryMtd)) {
            if (expenseItemFilter != null) {
                expenseItemFilter.__setProperty("comentity.comexpenseitem");
            }
            if (syCenterFilter != null) {
                syCenterFilter.__setProperty("comentity.comsubentity.subcostcenter");
            }
            if (costCenterTypeFilter != null) {
                costCenterTypeFilter.__setProperty("comentity.comsubentity.subcostcenter.orgduty");
            }
            // With beneficiaries shown, rows take the sub-entry's own driver, quantity, centre and
            // amount; when hidden, the line-level driver, quantity and allocated amount are used.
            if (showBenefCostCenter) {
                selectField = selectField + "comentity.comexpenseitem expenseitem,comentity.comexpenseitem.number expenseitemnumber,comentity.allocamount collectamt,comentity.comsubentity.subcomcostdriver costdriver,comentity.comsubentity.subqty qty," + "comentity.comsubentity.subcostcenter benefcostcenter,comentity.comsubentity.subcostcenter.number benefcostcenternumber,comentity.comexpenseitem targetexpenseitem,comentity.comexpenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else comentity.comsubentity.subamt end allocamt";
            } else {
                selectField = selectField + "comentity.comexpenseitem expenseitem,comentity.comexpenseitem.number expenseitemnumber,comentity.allocamount collectamt,comentity.comcostdriver costdriver,comentity.costdriverqty qty,0L as benefcostcenter,'' benefcostcenternumber" + ",comentity.comexpenseitem targetexpenseitem,comentity.comexpenseitem.number targetexpenseitemnumber" + ",case when allocstatus!='2' then 0 else comentity.allocamount end allocamt";
            }
        } else {
            if (expenseItemFilter != null) {
                expenseItemFilter.__setProperty("parallelentity.parexpenseitem");
            }
            if (syCenterFilter != null) {
                syCenterFilter.__setProperty("parallelentity.parallelsubentity.parsubcostcenter");
            }
            if (costCenterTypeFilter != null) {
                costCenterTypeFilter.__setProperty("parallelentity.parallelsubentity.parsubcostcenter.orgduty");
            }
            if (showBenefCostCenter) {
                selectField = selectField + "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,parallelentity.parallocamount collectamt,parallelentity.parallelsubentity.parsubcostdriver costdriver,parallelentity.parallelsubentity.parsubqty qty," + "parallelentity.parallelsubentity.parsubcostcenter benefcostcenter,parallelentity.parallelsubentity.parsubcostcenter.number benefcostcenternumber,parallelentity.parexpenseitem targetexpenseitem,parallelentity.parexpenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else parallelentity.parallelsubentity.parsubamt end allocamt";
            } else {
                selectField = selectField + "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,parallelentity.parallocamount collectamt,parallelentity.parcostdriver costdriver,parallelentity.parcostdriverqty qty,0L as benefcostcenter,'' benefcostcenternumber" + ",parallelentity.parexpenseitem targetexpenseitem,parallelentity.parexpenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else parallelentity.parallocamount end allocamt";
            }
        }
        DataSet auxDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, selectField,
                filterList.toArray(new QFilter[0]), orderByField);
        // Both passes select the same column names in the same order, so they can be unioned
        // directly.
        DataSet resultDs = colDs.union(auxDs);
        resultDs = resultDs.addField("0.00", "unabsorbeddiff");
        return resultDs.select("id,org,account,allocstatus,baseunit,period,periodOrder,costdriver,collectamt,qty,billtype,costcenter,costcenternumber,costcentername,benefcostcenter,benefcostcenternumber,manuorg,manuorgnumber,expenseitem,expenseitemnumber,targetexpenseitem,targetexpenseitemnumber,element,elementnumber,subelement,subelementnumber,allocamt,unabsorbeddiff".split(","));
    }

    /**
     * Reads cad_mfgfeeallocco bills, tagged billtype 'D', and reports each bill's beneficiary
     * centre as costcenter. When carryMtd is not "A", source lines of type C or E are traced back
     * to the aux-production or basic-allocation bills they came from, to get per-centre expense
     * items and amounts. Rows are then grouped and joined with the unabsorbed differences.
     */
    private DataSet getCostCenterInnerDataSetFromAllocBill(List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
                                                           List<Long> expenseItemIds, Boolean showBenefCostCenter, boolean periodMerge) {
        List<QFilter> filterList = new ArrayList<>(queryFilter);
        // Computed from filterList before the expense item and centre filters are added, so the
        // differences cover every centre and sub-element that the base filters allow.
        DataSet unAbsorbDiffDs = getUnAbsorbDiffDs(filterList);
        String entityName = "cad_mfgfeeallocco";

        QFilter expenseItemFilter = null;
        if (!CollectionUtils.isEmpty(expenseItemIds)) {
            expenseItemFilter = new QFilter("srcexpentry.expenseitem", "in", expenseItemIds);
            filterList.add(expenseItemFilter);
        }


        if (costCenterId != null && costCenterId.size() > 0) {
            // Here the selected cost centres filter the bill's benefcostcenter, which is the field
            // the report shows as costcenter.
            filterList.add(new QFilter("benefcostcenter", "in", costCenterId));
        }

        // isMergeBill decides whether the target expense item is read from allocexpenseitem or set
        // to 0 and ''. allocamt is the source line's colamt once allocstatus is '2', and 0
        // otherwise.
        String selectField = "id,allocstatus,org,costaccount account,costdriver,costdriverqty qty,billno,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,'D' as billtype,0L as baseunit,benefcostcenter costcenter,benefcostcenter.number costcenternumber,benefcostcenter.name costcentername,srcexpentry.expenseitem expenseitem,srcexpentry.expenseitem.number expenseitemnumber,srcexpentry.colamt collectamt," + (showBenefCostCenter ? "benefcostcenter" : "0L as") + " benefcostcenter," + (showBenefCostCenter ? "benefcostcenter.number" : "''") + " benefcostcenternumber," + (isMergeBill ? "0L" : "allocexpenseitem") + " targetexpenseitem," + (isMergeBill ? "''" : "allocexpenseitem.number") + " targetexpenseitemnumber," + "case when allocstatus!='2' then 0 else srcexpentry.colamt end allocamt" + ",element,element.number elementnumber,subelement,subelement.number subelementnumber";
        DataSet resultDataSet = null;
        // With carryMtd "A", all source lines are taken as they stand, whatever their srctype.
        if ("A".equals(carryMtd)) {
            resultDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, selectField,
                    filterList.toArray(new QFilter[0]), null);
        } else {
            // The first query keeps source types A, B and D. The same filter object is then
            // switched to C and E for the second query, so the first query is built before the
            // switch.
            QFilter srcTypeFilter = new QFilter("srcexpentry.srctype", "in", new String[]{"A", "B", "D"});
            filterList.add(srcTypeFilter);
            DataSet nonAuxDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, selectField,
                    filterList.toArray(new QFilter[0]), null);
            // 分配到修辅车间的生产成本间分配单
            srcTypeFilter.__setValue(new String[]{"C", "E"});
            // For C and E lines, only the bill reference (expbillid), srctype, quantity and header
            // fields are read here; the expense items and amounts come from the referenced bills.
            String auxSelectField = "id,org,costaccount account,billno,period.name period,period periodorder,costdriver," +
                    "costdriverqty qty,manuorg,manuorg.number manuorgnumber,'D' as billtype," +
                    "0L as baseunit,benefcostcenter costcenter,benefcostcenter.number costcenternumber,benefcostcenter.name costcentername,"
                    + (showBenefCostCenter ? "benefcostcenter" : "0L as") + " benefcostcenter,"
                    + (showBenefCostCenter ? "benefcostcenter.number" : "''") + " benefcostcenternumber,srcexpentry.srctype srctype,srcexpentry.expbillid expbillid,allocstatus,element,element.number elementnumber,subelement,subelement.number subelementnumber";
            DataSet auxDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), entityName, auxSelectField,
                    filterList.toArray(new QFilter[0]), null);
            // With no C or E lines, the non-aux rows are the whole result.
            if (auxDs.isEmpty()) {
                resultDataSet = nonAuxDs;
            } else {
                Set<Long> auxBillIds = new HashSet<>();
                Set<Long> auxBillCostcenterIds = new HashSet<>();
                Set<Long> auxBasicBillIds = new HashSet<>();
                Set<Long> auxBasicBillCostcenterIds = new HashSet<>();
                // A copy is iterated so that auxDs itself can still be joined afterwards.
                DataSet setDs = auxDs.copy();
                // Splits the referenced bill ids and their centres by srctype; because of the
                // filter above, only C or E can occur.
                while (setDs.hasNext()) {
                    Row row = setDs.next();
                    if (StringUtils.equals(row.getString("srctype"), "C")) {
                        auxBillIds.add(row.getLong("expbillid"));
                        auxBillCostcenterIds.add(row.getLong("costcenter"));
                    } else if (StringUtils.equals(row.getString("srctype"), "E")) {
                        auxBasicBillIds.add(row.getLong("expbillid"));
                        auxBasicBillCostcenterIds.add(row.getLong("costcenter"));
                    }
                }
                // 修辅辅助生产费用分配单
                DataSet auxBillDs = null;
                if (auxBillIds.size() > 0) {
                    auxBillDs = getAuxDsFromBillId(auxBillIds, auxBillCostcenterIds);
                }
                // 基本生产费用归集单E类数据
                DataSet basicBillDs = null;
                if (auxBasicBillIds.size() > 0) {
                    basicBillDs = getBasicDsFromBillId(auxBasicBillIds, auxBasicBillCostcenterIds);
                }
                // Every auxDs row has srctype C or E, so at least one id set is non-empty and
                // billDs is not null here.
                DataSet billDs = mergeDs(auxBillDs, basicBillDs);
                // The join on bill id, type and centre pairs each line with the sub-rows of its
                // own bill for its own centre. Bill ids and centres were filtered as separate
                // sets, so this join also drops sub-rows of a centre that belongs to a different
                // bill. allocamt is recomputed from the joined collectamt with the same status
                // rule.
                DataSet resultDs = auxDs.join(billDs)
                        .on("expbillid", "id")
                        .on("srctype", "type")
                        .on("costcenter", "costcenter")
                        .select(new String[]{"id", "org", "account", "billtype", "costdriver", "baseunit", "costcentername", "billno", "period", "periodorder", "manuorg",
                                        "manuorgnumber", "costcenter", "costcenternumber", "benefcostcenter", "benefcostcenternumber", "element", "elementnumber",
                                        "subelement", "subelementnumber", "allocstatus", "qty"},
                                new String[]{"expenseitem", "targetexpenseitem", "targetexpenseitemnumber", "expenseitemnumber", "collectamt",
                                        "case when allocstatus!='2' then 0 else collectamt end as allocamt"})
                        .finish();
                // Reorders the joined columns to the non-aux column order before the union, then
                // sorts the result by bill id.
                resultDs = resultDs.select(nonAuxDs.getRowMeta().getFieldNames()).union(nonAuxDs);
                resultDataSet = resultDs.orderBy(new String[]{"id"});
            }
        }
        // Groups by bill, centre, expense items and elements, summing collectamt and allocamt and
        // keeping the largest qty, so repeated lines with the same key collapse into one row; e.g.
        // lines of 300 and 200 with qty 10 and 12 give collectamt 500 and qty 12.
        resultDataSet = resultDataSet.groupBy(new String[]{"id", "org", "account", "allocstatus",
                "billtype", "costdriver", "costcentername", "baseunit", "period", "periodOrder",
                "manuorg", "manuorgnumber", "costcenter", "costcenternumber", "expenseitem", "expenseitemnumber",
                "benefcostcenter", "benefcostcenternumber", "targetexpenseitem", "targetexpenseitemnumber", "element", "elementnumber",
                "subelement", "subelementnumber"
        }).sum("collectamt").sum("allocamt").max("qty").finish();

        // The left join keeps rows without a matching difference, leaving unabsorbeddiff null for
        // them. periodorder holds the period id, which is matched against the difference's period.
        resultDataSet = resultDataSet.leftJoin(unAbsorbDiffDs)
                .on("org", "org")
                .on("account", "costaccount")
                .on("periodorder", "period")
                .on("costcenter", "costcenter")
                .on("subelement", "subelement")
                .select(resultDataSet.getRowMeta().getFieldNames(),
                        new String[]{"unabsorbeddiff"})
                .finish();
        return resultDataSet.select("id,org,account,allocstatus,baseunit,period,periodOrder,costdriver,collectamt,qty,billtype,costcenter,costcenternumber,costcentername,benefcostcenter,benefcostcenternumber,manuorg,manuorgnumber,expenseitem,expenseitemnumber,targetexpenseitem,targetexpenseitemnumber,element,elementnumber,subelement,subelementnumber,allocamt,unabsorbeddiff"
                .split(","));
    }

    /**
     * Collects the beneficiary centres and sub-elements found on cad_mfgfeeallocco bills under the
     * given filters. It then sums the amounts of matching sca_resourceabsorb entries per org, cost
     * account, period, centre and sub-element.
     */
    private DataSet getUnAbsorbDiffDs(List<QFilter> queryFilter) {
        Set<Long> costCenterIds = new HashSet<>(16);
        Set<Long> subElementIds = new HashSet<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), "cad_mfgfeeallocco",
                "benefcostcenter costcenter,subelement",
                queryFilter.toArray(new QFilter[0]), null);
        // The dataset is iterated directly because it is not used again.
        for (Row row : dataSet) {
            costCenterIds.add(row.getLong("costcenter"));
            subElementIds.add(row.getLong("subelement"));
        }
        List<QFilter> filters = new ArrayList<>(16);
        // Only the org, cost account and period filters are carried over; currency, workshop, app
        // number, status and any other filter are dropped for the sca_resourceabsorb query.
        for (QFilter filter : queryFilter) {
            if (filter.getProperty().equals("org") || filter.getProperty().equals("costaccount") || filter.getProperty().equals("period")) {
                filters.add(filter);
            }
        }
        // If no bill matched, both id sets are empty and the in-filters receive empty sets.
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        filters.add(new QFilter("entryentity.subelement", "in", subElementIds));
        String selectField = "org,costaccount,period,costcenter,entryentity.subelement subelement,entryentity.amount unabsorbeddiff";
        DataSet result = QueryServiceHelper.queryDataSet(this.getAlgoKey("query"), "sca_resourceabsorb",
                selectField, filters.toArray(new QFilter[0]), null);
        // Summing on the five keys gives one difference per centre and sub-element, which the
        // callers join on the same keys.
        return result.groupBy(new String[]{"org", "costaccount", "period", "costcenter", "subelement"})
                .sum("unabsorbeddiff")
                .finish();
    }

    /**
     * Unions two optional datasets: with both present it returns their union, with one present it
     * returns that one, and with both null it returns null.
     */
    private DataSet mergeDs(DataSet ds1, DataSet ds2) {
        DataSet ds = null;
        if (ds1 != null && ds2 != null) {
            ds = ds1.union(ds2);
        } else if (ds1 != null) {
            ds = ds1;
        } else {
            ds = ds2;
        }
        return ds;
    }

    /**
     * Loads the sub-entries of the referenced cad_auxprodalloc bills and tags them type 'C', so
     * they join with srctype C lines. For allocmethod 'mutual' or 'algebra' the out quantity and
     * out amount are used; otherwise the plain sub quantity and amount are used.
     */
    private DataSet getAuxDsFromBillId(Set<Long> auxBillIds, Set<Long> costcenterIds) {
        QFilter qfilter = new QFilter("id", "in", auxBillIds);
        // Bill ids and centres are filtered as two separate sets, so the result can hold more
        // bill-centre pairs than were referenced; the caller's join trims them.
        qfilter.and("parallelentity.parallelsubentity.parsubcostcenter", "in", costcenterIds);
        // As in the main select, isMergeBill decides whether targetexpenseitem and its number are
        // read or set to 0 and ''.
        DataSet auxBillDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getAuxDsFromBillId"), "cad_auxprodalloc",
                "'C' type,id,parallelentity.parallelsubentity.parsubcostcenter costcenter,parallelentity.parallelsubentity.parsubexpenseitem expenseitem," +
                        (isMergeBill ? "0L" : "parallelentity.parallelsubentity.parsubexpenseitem") + "  targetexpenseitem,parallelentity.parallelsubentity.parsubexpenseitem.number expenseitemnumber," +
                        (isMergeBill ? "''" : "parallelentity.parallelsubentity.parsubexpenseitem.number") + " targetexpenseitemnumber," +
                        "case when allocmethod ='mutual' or allocmethod='algebra' then parallelentity.parallelsubentity.parsuboutqty else parallelentity.parallelsubentity.parsubqty end qty," +
                        "case when allocmethod ='mutual' or allocmethod='algebra' then parallelentity.parallelsubentity.parsuboutamt else parallelentity.parallelsubentity.parsubamt end collectamt",
                qfilter.toArray(), null);
        return auxBillDs;
    }

    /**
     * Works like getAuxDsFromBillId, but for cad_basicalloc bills with srcbilltype 'B', tagged
     * type 'E'. Here the sub quantity and sub amount are always used.
     */
    private DataSet getBasicDsFromBillId(Set<Long> auxBasicBillIds, Set<Long> costcenterIds) {
        QFilter qfilter = new QFilter("id", "in", auxBasicBillIds);
        qfilter.and("srcbilltype", "=", "B");
        qfilter.and("parallelentity.parallelsubentity.parsubcostcenter", "in", costcenterIds);
        DataSet basicBillDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicDsFromBillId"), "cad_basicalloc",
                "'E' type,id,parallelentity.parallelsubentity.parsubcostcenter costcenter,parallelentity.parallelsubentity.parsubexpenseitem expenseitem,"
                        + (isMergeBill ? "0L" : "parallelentity.parallelsubentity.parsubexpenseitem") + " as targetexpenseitem,parallelentity.parallelsubentity.parsubexpenseitem.number expenseitemnumber," +
                        (isMergeBill ? "''" : "parallelentity.parallelsubentity.parsubexpenseitem.number") + " targetexpenseitemnumber,parallelentity.parallelsubentity.parsubqty qty,parallelentity.parallelsubentity.parsubamt collectamt",
                qfilter.toArray(), null);
        return basicBillDs;
    }

    /**
     * Builds the base filter list shared by all loaders. The org, cost account, currency and begin
     * period must be set in the filter, because their primary keys are read directly. Only the
     * begin period is used, as an equality, so one period is queried.
     */
    private List<QFilter> getQueryFilter(FilterInfo filter) {
        String appId = filter.getString("appnum");
        ArrayList<QFilter> qFilters = new ArrayList<>();
        DynamicObject accountorg = filter.getDynamicObject("accountorg");
        qFilters.add(new QFilter("org", "=", accountorg.getPkValue()));
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
        DynamicObject currency = filter.getDynamicObject("currency");
        qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
        qFilters.add(new QFilter("period", "=", beginperiod.getPkValue()));
        //生产车间
        DynamicObjectCollection manuorg = filter.getDynamicObjectCollection("pmanuorg");
        // An explicit workshop selection wins. Without one, a multi-factory org is limited to the
        // production orgs the user has permission for, and a single-factory org gets no workshop
        // filter.
        if (manuorg != null) {
            List<Object> collect = manuorg.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("manuorg", "in", collect));
        } else {
            String entityId = filter.getString("entityId");
            //用户有权限的工厂
            if (accountorg != null) {
                long orgId = accountorg.getLong("id");
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    qFilters.add(new QFilter("manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId)));
                }
            }
        }
        // The app number is in the base list, but getCommonFilter leaves it out, so the existence
        // checks ignore it.
        qFilters.add(new QFilter("appnum", "=", appId));
        return qFilters;
    }

    /**
     * Returns the ids of a multi-select filter, or null when the filter has no collection; an
     * empty collection gives an empty list. Callers treat null and empty alike as no restriction.
     */
    private List<Long> getMoreSelectValue(FilterInfo filter, String fieldName) {
        DynamicObjectCollection dyns = filter.getDynamicObjectCollection(fieldName);
        if (dyns == null) {
            return null;
        } else {
            return dyns.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }
    }

    /**
     * Produces the D rows. If any cad_mfgfeeallocco bill matches the org, cost account, period and
     * workshop, it delegates to the bill reader. Otherwise it rebuilds the input of an in-centre
     * allocation from collected fees plus basic-allocation entries, assigns drivers through
     * joinDriverStand, and fills quantities, elements and differences through buildAllocDriverQty.
     */
    private DataSet getCostCenterInnerDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId,
                                              String carryMtd, List<Long> expenseItemIds, Boolean showBenefCostCenter, boolean periodMerge) {

        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists("cad_mfgfeeallocco", commonFilter.toArray(new QFilter[0]));
        // 存在成本中心间分配单时直接从分配单取数
        if (exists) {
            return getCostCenterInnerDataSetFromAllocBill(queryFilter, costCenterId, carryMtd, expenseItemIds,
                    showBenefCostCenter, periodMerge);
        } else {
            // Copied before queryMfgNonAuxBillFormBasic appends its own filters to commonFilter,
            // so basicFilters starts from the base filters only.
            List<QFilter> basicFilters = new ArrayList<>(commonFilter);
            // 获取生产车间非修辅辅助生产费用归集单、基本生产费用归集单、非生产成本分配单
            DataSet resultDs = queryMfgNonAuxBillFormBasic(commonFilter, costCenterId, expenseItemIds);
            // The accountorg and beginperiod filters must be present here; the period id is the
            // begin period, matching the equality filter built in getQueryFilter.
            long org = filterInfo.getDynamicObject("accountorg").getLong("id");
            String appNum = filterInfo.getString("appnum");
            long period = filterInfo.getDynamicObject("beginperiod").getLong("id");

            // 构建基本生产核算的分配标准参数包装对象
            MfgFeeAllocImportParam costDriverParam = new MfgFeeAllocImportParam();
            costDriverParam.setOrg(org);
            costDriverParam.setAppnum(appNum);
            costDriverParam.setPeriod(period);
            // 获取基本生产核算标准
            MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
            DataSet basicAllocStand = basicAllocService.getBasicAllocStd(costDriverParam);
            // Workshops are reassigned from the centre-to-workshop mapping before the standards
            // are joined on manuorg.
            resultDs = replaceManuOrgFromDs(resultDs, org, "costcenter");
            //关联标准
            resultDs = resultDs.leftJoin(basicAllocStand)
                    .on("org", "org")
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"costdriver"}).finish()
                    .filter("costdriver is null or costobject>0");
            QFilter centerIdsFilter = null;
            QFilter expenIdsFilter = null;
            // The centre and expense filters start on the entry centre and header expense item for
            // the srcbilltype 'A' query. They are retargeted to comentity sub-entry paths before
            // the 'B' query.
            if (costCenterId != null && costCenterId.size() > 0) {
                centerIdsFilter = new QFilter("entryentity.entrycostcenter", "in", costCenterId);
                basicFilters.add(centerIdsFilter);
            }
            if (expenseItemIds != null && expenseItemIds.size() > 0) {
                expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
                basicFilters.add(expenIdsFilter);
            }
            // 从基本生产费用归集单查询不来源于修辅辅助归集生产费用
            QFilter billTypeFilter = new QFilter("srcbilltype", "=", "A");
            basicFilters.add(billTypeFilter);
            // Only bills with allocstatus '2' are read, and their rows carry costobject 0.
            basicFilters.add(new QFilter("allocstatus", "=", "2"));
            DataSet basicFromNoAuxDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"),
                    "cad_basicalloc",
                    "org,costaccount account,period.name period,period periodorder,entryentity.entryamount collectamt," +
                            "entryentity.entrycostcenter costcenter,entryentity.entrycostcenter.number costcenternumber" +
                            ",entryentity.entrycostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,expenseitem,expenseitem.number expenseitemnumber,0 as costobject",
                    basicFilters.toArray(new QFilter[0]), null);
            // 从基本生产费用归集单查询来源于修辅辅助归集生产费用
            if (centerIdsFilter != null) {
                centerIdsFilter.__setProperty("comentity.comsubentity.subcostcenter");
            }
            if (expenIdsFilter != null) {
                expenIdsFilter.__setProperty("comentity.comsubentity.subcomexpenseitem");
            }
            // The same filter objects are switched to srcbilltype 'B' after the first query has
            // been built.
            billTypeFilter.__setValue("B");
            DataSet basicFromAuxDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"),
                    "cad_basicalloc",
                    "org,costaccount account,period.name period,period periodorder,comentity.comsubentity.subamt collectamt," +
                            "comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subcostcenter.number costcenternumber" +
                            ",comentity.comsubentity.subcostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,comentity.comsubentity.subcomexpenseitem expenseitem,comentity.comsubentity.subcomexpenseitem.number expenseitemnumber,0 as costobject",
                    basicFilters.toArray(new QFilter[0]), null);

            DataSet basicDs = basicFromNoAuxDs.union(basicFromAuxDs);
            basicDs = replaceManuOrgFromDs(basicDs, org, "costcenter");
            // A placeholder costdriver of 0 gives the basic rows the same columns as resultDs;
            // joinDriverStand later replaces it.
            basicDs = basicDs.addFields(new String[]{"0L"}, new String[]{"costdriver"});
            // resultDs is projected to basicDs's column order so that the union lines up.
            DataSet resultDataSet = basicDs.union(resultDs.select(basicDs.getRowMeta().getFieldNames()));

            //标准驱动
            resultDataSet = joinDriverStand(resultDataSet, org, appNum, period);

            // Passing costCenterInner as true makes buildAllocDriverQty also attach elements and
            // unabsorbed differences.
            resultDataSet = buildAllocDriverQty(true, "D", queryFilter, resultDataSet, filterInfo, org, period, appNum);
            return resultDataSet;
        }
    }

    /**
     * Produces the B rows. When cad_auxprodalloc bills exist, it reads them. Otherwise it sums the
     * cad_mfgfeebill fees of centres whose duty number is "5" and the non-production amounts those
     * centres received. It then attaches the B allocation standard and the driver quantities.
     */
    private DataSet getAuxProdDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId,
                                      String carryMtd, List<Long> expenseItemIds, Boolean showBenefCostCenter,
                                      List<Long> syCostCenterIds, List<Long> costCenterTypes) {
        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists("cad_auxprodalloc", commonFilter.toArray(new QFilter[0]));
        // 存在修辅辅助生产费用分配单时直接从分配单取数
        if (exists) {
            return getAuxProdDataSetFromBill(queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter, syCostCenterIds, costCenterTypes);
        } else {
            // This filter starts on the header centre's duty and is later moved to the beneficiary
            // centre's duty for the cad_nonprodalloc query; the expense item filter keeps its
            // header path for both queries.
            QFilter centerTypeFilter = new QFilter("costcenter.orgduty.number", "=", "5");
            commonFilter.add(centerTypeFilter);

            QFilter centerIdsFilter = null;
            QFilter expenIdsFilter = null;
            if (costCenterId != null && costCenterId.size() > 0) {
                centerIdsFilter = new QFilter("costcenter", "in", costCenterId);
                commonFilter.add(centerIdsFilter);
            }
            if (expenseItemIds != null && expenseItemIds.size() > 0) {
                expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
                commonFilter.add(expenIdsFilter);
            }
            DataSet mfgDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getAuxProdDataSet"), "cad_mfgfeebill",
                    "org,costaccount account,period.name period,period periodorder,totalamount" +
                            " collectamt,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,manuorg,manuorg.number manuorgnumber,expenseitem,expenseitem.number expenseitemnumber,costobject",
                    commonFilter.toArray(new QFilter[0]), null);

            centerTypeFilter.__setProperty("entryentity.benefcostcenter.orgduty.number");
            if (centerIdsFilter != null) {
                centerIdsFilter.__setProperty("entryentity.benefcostcenter");
            }
            // Added after the fee-bill query, so only the non-production query is limited to
            // status '2'.
            commonFilter.add(new QFilter("allocstatus", "=", "2"));
            DataSet nonProdDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"), "cad_nonprodalloc",
                    "org,costaccount account,period.name period,period periodorder,entryentity.allocamt" +
                            " collectamt,entryentity.benefcostcenter costcenter," +
                            "entryentity.benefcostcenter.number costcenternumber" +
                            ",entryentity.benefcostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,expenseitem,expenseitem.number expenseitemnumber,0L as costobject",
                    commonFilter.toArray(new QFilter[0]), null);
            // Both queries select the same columns, with costobject fixed to 0 for allocation
            // rows. Grouping then adds up amounts with the same centre, cost object and expense
            // item; e.g. 800 collected plus 200 received gives 1000.
            DataSet resultDs = mfgDs.union(nonProdDs);
            resultDs = resultDs.groupBy(new String[]{"org", "account", "period", "periodorder",
                            "costcenter", "costobject", "costcenternumber", "costcentername", "manuorg", "manuorgnumber", "expenseitem", "expenseitemnumber"
                    })
                    .sum("collectamt")
                    .finish();

            // Workshop reassignment happens before the standard join, which matches on manuorg.
            resultDs = replaceManuOrgFromDs(resultDs, filterInfo.getDynamicObject("accountorg").getLong("id"), "costcenter");

            long org = filterInfo.getDynamicObject("accountorg").getLong("id");
            String appNum = filterInfo.getString("appnum");
            long period = filterInfo.getDynamicObject("beginperiod").getLong("id");
            MfgFeeAllocBase mfgFeeAllocBase = new MfgFeeAllocBase();
            DataSet allocStandDs = mfgFeeAllocBase.getMfgAllocStd(org, "B", appNum, period);
            // Left join, so rows without a matching standard remain, with a null costdriver.
            resultDs = resultDs.leftJoin(allocStandDs)
                    .on("org", "org")
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("expenseitem", "expenseitem")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"costdriver"}).finish();

            return buildAllocDriverQty(false, "B", queryFilter, resultDs, filterInfo, org, period, appNum);

        }
    }

    /**
     * Produces the A rows. When cad_nonprodalloc bills exist, it reads them. Otherwise it takes
     * cad_mfgfeebill fees of centres whose duty number is "1", "2", "3" or "6", groups them,
     * reassigns workshops, and adds the A allocation standard and then the driver quantities.
     */
    private DataSet getNonProdDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId,
                                      List<Long> expenseItemIds, Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costCenterTypes) {
        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists("cad_nonprodalloc", commonFilter.toArray(new QFilter[0]));
        // 存在非生产成本分配单时直接从分配单取数
        if (exists) {
            return getNonProdDataSetFromAllocBill(queryFilter, costCenterId, expenseItemIds, showBenefCostCenter, syCostCenterIds, costCenterTypes);
        } else {
            QFilter centerTypeFilter = new QFilter("costcenter.orgduty.number", "in", Sets.newHashSet("1", "2", "3", "6"));

            commonFilter.add(centerTypeFilter);
            QFilter centerIdsFilter = null;
            QFilter expenIdsFilter = null;
            if (costCenterId != null && costCenterId.size() > 0) {
                centerIdsFilter = new QFilter("costcenter", "in", costCenterId);
                commonFilter.add(centerIdsFilter);
            }
            if (expenseItemIds != null && expenseItemIds.size() > 0) {
                expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
                commonFilter.add(expenIdsFilter);
            }
            DataSet resultDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"),
                    "cad_mfgfeebill",
                    "org,costaccount account,period.name period,period periodorder,totalamount" +
                            " collectamt,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,manuorg,manuorg.number manuorgnumber" +
                            ",expenseitem,expenseitem.number expenseitemnumber,costobject",
                    commonFilter.toArray(new QFilter[0]), null);
            // Grouping merges fee bills with the same centre, cost object and expense item into
            // one row with the summed amount.
            resultDs = resultDs.groupBy(new String[]{"org", "account", "period", "periodorder",
                            "costcenter", "costobject", "costcenternumber", "costcentername", "manuorg", "manuorgnumber",
                            "expenseitem", "expenseitemnumber"})
                    .sum("collectamt")
                    .finish();
            resultDs = replaceManuOrgFromDs(resultDs, filterInfo.getDynamicObject("accountorg").getLong("id"), "costcenter");

            long org = filterInfo.getDynamicObject("accountorg").getLong("id");
            String appNum = filterInfo.getString("appnum");
            long period = filterInfo.getDynamicObject("beginperiod").getLong("id");
            MfgFeeAllocBase mfgFeeAllocBase = new MfgFeeAllocBase();
            DataSet allocStandDs = mfgFeeAllocBase.getMfgAllocStd(org, "A", appNum, period);
            resultDs = resultDs.leftJoin(allocStandDs)
                    .on("org", "org")
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("expenseitem", "expenseitem")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"costdriver"}).finish();

            return buildAllocDriverQty(false, "A", queryFilter, resultDs, filterInfo, org, period, appNum);
        }
    }

    /**
     * Produces the C rows. When cad_basicalloc bills exist, it reads them. Otherwise it takes the
     * fees of centres whose duty number is "4" and the amounts they received, keeping only rows
     * with costobject 0 that have a basic allocation standard.
     */
    private DataSet getBasicProdData(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId,
                                     String carryMtd, List<Long> expenseItemIds, Boolean showBenefCostCenter,
                                     List<Long> syCostCenterIds, List<Long> costCenterTypes) {
        // 存在基本生产费用归集单时直接从归集单取数
        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists("cad_basicalloc", commonFilter.toArray(new QFilter[0]));
        if (exists) {
            return getBasicProdDataSetFromAllocBill(queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter, syCostCenterIds, costCenterTypes);
        } else {
            DataSet resultDs = queryMfgNonAuxBillFormBasic(commonFilter, costCenterId, expenseItemIds);
            resultDs = replaceManuOrgFromDs(resultDs, filterInfo.getDynamicObject("accountorg").getLong("id"), "costcenter");

            // Rows tied to a cost object are excluded here, whereas the D rebuild keeps them,
            // along with rows that lack a standard.
            resultDs = resultDs.filter("costobject=0");

            long org = filterInfo.getDynamicObject("accountorg").getLong("id");
            String appNum = filterInfo.getString("appnum");
            long period = filterInfo.getDynamicObject("beginperiod").getLong("id");

            // 构建基本生产核算的分配标准参数包装对象
            MfgFeeAllocImportParam costDriverParam = new MfgFeeAllocImportParam();
            costDriverParam.setOrg(org);
            costDriverParam.setAppnum(appNum);
            costDriverParam.setPeriod(period);
            // 获取基本生产核算标准
            MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
            DataSet basicAllocStand = basicAllocService.getBasicAllocStd(costDriverParam);
            // Unlike the other rebuilds, this is an inner join: rows without a standard for their
            // org, workshop, centre and expense item are dropped.
            resultDs = resultDs.join(basicAllocStand)
                    .on("org", "org")
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("expenseitem", "expenseitem")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"costdriver"}).finish();

            return buildAllocDriverQty(false, "C", queryFilter, resultDs, filterInfo, org, period, appNum);
        }
    }

    /**
     * 获取分配驱动数量
     *
     * @param costCenterInner    是否是成本中心内分配
     * @param billType           单据类型
     * @param queryFilter        查询条件
     * @param resultDs           结果集
     * @param filterInfo         过滤条件
     * @param org                核算组织
     * @param period             会计期间
     * @param appNum             业务应用 cad/sca
     * @return 统一格式的结果集
     */
    private DataSet buildAllocDriverQty(boolean costCenterInner, String billType,
                                        List<QFilter> queryFilter, DataSet resultDs,
                                        FilterInfo filterInfo, Long org, Long period, String appNum) {
        // Drivers and centres are collected from a copy of the rows, so resultDs can still be
        // filtered afterwards.
        Set<Long> costDrivers = new HashSet<>(16);
        Set<Long> costCenterIds = new HashSet<>(16);
        // 驱动集合包含0，保证驱动查询条件不为空
        costDrivers.add(0L);
        for (Row row : resultDs.copy()) {
            costDrivers.add(row.getLong("costdriver"));
            costCenterIds.add(row.getLong("costcenter"));
        }
        // Custom driver records must be effective at the end of the period, with effectdate on or
        // before that date and expdate after it. If the period record is not found, the current
        // date is used.
        Date date = getEndDateByPeriod(period);
        QFilter customFilter = new QFilter("appnum", "=", appNum);
        customFilter.and("costdriver.iscomplexcd", "=", Boolean.FALSE);
        customFilter.and("effectperiod", "!=", 0L);
        customFilter.and("costaccount", "=", filterInfo.getDynamicObject("costaccount").getLong("id"));
        customFilter.and("effectdate", "<=", date);
        customFilter.and("expdate", ">", date);

        customFilter.and("costdriver", "in", costDrivers);

        customFilter.and("costcenter", "in", costCenterIds);

        // 查询自定义驱动标准记录
        DataSet customDriver = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"), "sca_diycostdriver",
                "org,manuorg,costcenter,costdriver,entryentity.entryqty qty", new QFilter[]{customFilter}, null);
        // Summing per org, workshop, centre and driver gives one custom quantity per key; e.g.
        // entries of 4 and 6 give 10.
        customDriver = customDriver.groupBy(new String[]{"org", "manuorg", "costcenter", "costdriver"}).sum("qty").finish();
        // 自定义驱动id
        Set<Long> customIds = new HashSet<>(16);
        for (Row row : customDriver.copy()) {
            customIds.add(row.getLong("costdriver"));
        }
        // Drivers with custom records are removed from the set, so resource usage is fetched only
        // for the remaining drivers, including 0.
        costDrivers.removeAll(customIds);
        // 拆分自定义和非自定义数据集
        String cusIds = getIdWithSplitStr(customIds);
        // Rows are split by driver: rows whose driver has custom records take the custom quantity,
        // and the rest take resource usage. E.g. custom ids 11 and 12 give the condition
        // costdriver in(11,12). With no custom ids the string is "0", so rows whose driver is 0
        // fall into customDs.
        DataSet customDs = resultDs.copy().filter(String.format("costdriver in(%s)", cusIds));
        DataSet otherDs = resultDs.filter(String.format("costdriver not in(%s)", cusIds));
        // 获取资源耗用数量
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // Resource usage is limited to the org, to bills with billstatus "C" booked within the
        // period's begin and end dates, and to the non-custom drivers. It is summed per org,
        // workshop, driver and centre and renamed qty.
        DataSet resourceDs = mfgfeeAllocHelper.getCOResourceUse(appNum,
                new QFilter("org", "=", org),
                getBookDateFilter(period),
                new QFilter("billstatus", "=", "C"), costDrivers);
        resourceDs = resourceDs.groupBy(new String[]{"org", "manuorg", "costdriver", "costcenter"}).sum("value").finish()
                .select("org,manuorg,costdriver,costcenter,value as qty");
        // 关联自定义驱动表
        customDs = customDs.leftJoin(customDriver)
                .on("org", "org")
                .on("manuorg", "manuorg")
                .on("costcenter", "costcenter")
                .on("costdriver", "costdriver")
                .select(resultDs.getRowMeta().getFieldNames(), new String[]{"qty"}).finish();
        // 关联业务驱动表
        otherDs = otherDs.leftJoin(resourceDs)
                .on("org", "org")
                .on("manuorg", "manuorg")
                .on("costcenter", "costcenter")
                .on("costdriver", "costdriver")
                .select(resultDs.getRowMeta().getFieldNames(), new String[]{"qty"}).finish();

        // The two halves have the same columns, so they union back into one dataset. The constant
        // columns added next give each rebuilt row id 0, status '0', zero allocamt and
        // unabsorbeddiff, and the given billtype letter.
        resultDs = customDs.union(otherDs);
        // 补充统一格式结果集
        resultDs = resultDs.addFields(new String[]{"0L", "'0'", "0L", "0L", "''", "0L", "''", "0L", "''", "0L", "''"
                        , "'" + billType + "'" , "0.00"
                        , "0.00"},
                new String[]{"id", "allocstatus", "baseunit", "benefcostcenter", "benefcostcenternumber", "targetexpenseitem", "targetexpenseitemnumber", "element", "elementnumber", "subelement", "subelementnumber","billtype", "allocamt", "unabsorbeddiff"});

        // For the in-centre case, the placeholder element, sub-element and unabsorbeddiff columns
        // are not taken from the left side, so the joined values replace them. The last select
        // restores the same 28-column order as the other case.
        if (costCenterInner) {
            // 按费用项目关联成本要素
            DataSet subElementDs = getSubElementDs(org);
            // Left join on expense item: an item with no sub-element mapping keeps null elements,
            // and an item mapped to several sub-elements yields several rows.
            resultDs = resultDs.leftJoin(subElementDs)
                    .on("expenseitem", "expenseitem")
                    .select(
                            new String[]{"id", "org", "account", "allocstatus", "baseunit", "period", "periodOrder", "costdriver",
                                    "collectamt", "qty", "billtype", "costcenter", "costcenternumber", "costcentername", "benefcostcenter",
                                    "benefcostcenternumber", "manuorg", "manuorgnumber", "expenseitem", "expenseitemnumber", "targetexpenseitem",
                                    "targetexpenseitemnumber",  "allocamt", "unabsorbeddiff"},
                            new String[]{"element", "elementnumber", "subelement", "subelementnumber"}).finish();
            // 查询未吸收差异数据集
            DataSet unAbsorbDiffDs = getUnAbsorbDiffDs(queryFilter);
            // Differences are looked up with the full queryFilter and joined per org, cost
            // account, period, centre and sub-element; unmatched rows keep a null difference.
            resultDs = resultDs.leftJoin(unAbsorbDiffDs)
                    .on("org", "org")
                    .on("account", "costaccount")
                    .on("periodorder", "period")
                    .on("costcenter", "costcenter")
                    .on("subelement", "subelement")
                    .select(new String[]{"id", "org", "account", "allocstatus", "baseunit", "period", "periodOrder", "costdriver",
                            "collectamt", "qty", "billtype", "costcenter", "costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber",
                            "manuorg", "manuorgnumber", "expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber",
                            "element", "elementnumber", "subelement", "subelementnumber", "allocamt"},
                            new String[]{"unabsorbeddiff"}).finish();
            return resultDs;
        }
        // Outside the in-centre case, rows keep allocamt and unabsorbeddiff at 0.00 and no element
        // values.
        return resultDs.select("id,org,account,allocstatus,baseunit,period,periodOrder,costdriver,collectamt,qty,billtype,costcenter,costcenternumber,costcentername,benefcostcenter,benefcostcenternumber,manuorg,manuorgnumber,expenseitem,expenseitemnumber,targetexpenseitem,targetexpenseitemnumber,element,elementnumber,subelement,subelementnumber,allocamt,unabsorbeddiff".split(","));
    }

    /**
     * Gathers amounts for centres whose duty number is "4" from three sources: their own
     * cad_mfgfeebill fees, cad_nonprodalloc amounts they received, and cad_auxprodalloc sub-entry
     * amounts they received. It sums these per centre, cost object and expense item. It appends
     * filters to the caller's commonFilter and retargets them between queries, so the list passed
     * in is changed.
     */
    private DataSet queryMfgNonAuxBillFormBasic(List<QFilter> commonFilter, List<Long> costCenterId, List<Long> expenseItemIds) {
        QFilter centerTypeFilter = new QFilter("costcenter.orgduty.number", "=", "4");
        commonFilter.add(centerTypeFilter);
        QFilter centerIdsFilter = null;
        QFilter expenIdsFilter = null;
        if (costCenterId != null && costCenterId.size() > 0) {
            centerIdsFilter = new QFilter("costcenter", "in", costCenterId);
            commonFilter.add(centerIdsFilter);
        }
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
            commonFilter.add(expenIdsFilter);
        }
        DataSet mfgDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"),
                "cad_mfgfeebill",
                "org,costaccount account,period.name period,period periodorder" +
                        ",totalamount collectamt,costcenter,costcenter.number costcenternumber" +
                        ",costcenter.name costcentername,manuorg,manuorg.number manuorgnumber,expenseitem,expenseitem.number expenseitemnumber,costobject",
                commonFilter.toArray(new QFilter[0]), null);

        // From here on, the duty and centre filters apply to the beneficiary of non-production
        // entries, and only bills with status '2' are read; the expense item filter keeps its
        // header path.
        centerTypeFilter.__setProperty("entryentity.benefcostcenter.orgduty.number");
        if (centerIdsFilter != null) {
            centerIdsFilter.__setProperty("entryentity.benefcostcenter");
        }
        commonFilter.add(new QFilter("allocstatus", "=", "2"));
        DataSet nonProdDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"), "cad_nonprodalloc",
                "org,costaccount account,period.name period,period periodorder,entryentity.allocamt" +
                        " collectamt,entryentity.benefcostcenter costcenter," +
                        "entryentity.benefcostcenter.number costcenternumber" +
                        ",entryentity.benefcostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,expenseitem,expenseitem.number expenseitemnumber,0L as costobject",
                commonFilter.toArray(new QFilter[0]), null);

        // The status '2' filter stays in the list and also applies to the aux-production query,
        // while all three filters move to comentity sub-entry paths.
        centerTypeFilter.__setProperty("comentity.comsubentity.subcostcenter.orgduty.number");
        if (centerIdsFilter != null) {
            centerIdsFilter.__setProperty("comentity.comsubentity.subcostcenter");
        }
        if (expenIdsFilter != null) {
            expenIdsFilter.__setProperty("comentity.comsubentity.subexpenseitem");
        }
        // For the mutual or algebra methods, the sub-entry's out amount is used; for other
        // methods, its plain amount is used.
        DataSet auxProdDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getBasicProdData"), "cad_auxprodalloc",
                "org,costaccount account,period.name period,period periodorder,case when allocmethod" +
                        " ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt " +
                        "else comentity.comsubentity.subamt end collectamt,comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subcostcenter.number costcenternumber" +
                        ",comentity.comsubentity.subcostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,comentity.comsubentity.subexpenseitem expenseitem,comentity.comsubentity.subexpenseitem.number expenseitemnumber,0L as costobject",
                commonFilter.toArray(new QFilter[0]), null);


        // The three selects share one column list, with costobject 0 for the allocation rows; e.g.
        // a centre with 1000 of own fees and 300 received for the same expense item ends with
        // collectamt 1300.
        DataSet resultDs = mfgDs.union(nonProdDs).union(auxProdDs);
        return resultDs.groupBy(new String[]{"org", "account", "period", "periodorder", "costcenter", "costobject","costcenternumber",
                        "costcentername", "manuorg", "manuorgnumber", "expenseitem", "expenseitemnumber"})
                .sum("collectamt").finish();

    }

    /**
     * Keeps only the filters on org, cost account, period and workshop, reusing the same QFilter
     * objects; currency, app number and the allocstatus option are left out. It returns a new
     * list, so callers can append to it without touching queryFilter.
     */
    private List<QFilter> getCommonFilter(List<QFilter> queryFilter) {
        List<QFilter> filters = new ArrayList<>(16);
        for (QFilter filter : queryFilter) {
            if (filter.getProperty().equals("org") || filter.getProperty().equals("costaccount")
                    || filter.getProperty().equals("period") || filter.getProperty().equals("manuorg")) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * Returns the end date of the given period, or the current date when the period record is not
     * found.
     */
    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * Builds an inclusive bookdate range from the period's begin and end dates, so a document
     * booked on the last day of the period is included. The period record must exist, because its
     * dates are read without a check.
     */
    public QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period",
                "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * 成本中心内分配---关联标准驱动
     * 有按成本中心设置标准的数据按成本中心关联，其余按不区分成本中心的标准关联
     *
     * @param ds     结果集
     * @param org    核算组织
     * @param appNum 业务应用
     * @param period 会计期间
     * @return 关联标准驱动后的结果集
     */
    private DataSet joinDriverStand(DataSet ds, long org, String appNum, long period) {
        // The incoming costdriver column is removed so that the standard's driver can take its
        // place.
        ds = ds.removeFields(new String[]{"costdriver"});
        MfgFeeAllocBase mfgFeeAllocBase = new MfgFeeAllocBase();
        DataSet standDs = mfgFeeAllocBase.getMfgAllocInnerStd(org, appNum, period);
        // Standards with a positive costcenter are specific to that centre; those with 0 apply to
        // any centre of the org and workshop.
        DataSet stdCostCenterDs = standDs.copy().filter("costcenter>0");
        DataSet stdNotCostCenterDs = standDs.filter("costcenter=0");
        Set<Long> costCenterIds = new HashSet<>(16);
        // Copies are iterated so that ds and stdCostCenterDs stay usable for the joins below.
        DataSet dsCopyDs = ds.copy();
        while (dsCopyDs.hasNext()) {
            costCenterIds.add(dsCopyDs.next().getLong("costcenter"));
        }
        Set<Long> setStdCostCenterIds = new HashSet<>();
        DataSet stdCostCenterCopyDs = stdCostCenterDs.copy();
        while (stdCostCenterCopyDs.hasNext()) {
            Long costCenterId = stdCostCenterCopyDs.next().getLong("costcenter");
            if (costCenterIds.contains(costCenterId)) {
                setStdCostCenterIds.add(costCenterId);
            }
        }
        // Example: rows for centres 10 and 20, with a centre-specific standard only for 10, give
        // ids "10". Rows of centre 10 join on org, workshop, centre and expense item; rows of
        // centre 20 join on the centre-independent standards.
        if (!setStdCostCenterIds.isEmpty()) {
            String ids = getIdWithSplitStr(setStdCostCenterIds);
            DataSet hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));
            DataSet notStdDs = ds.filter(String.format("costcenter not in(%s)", ids));
            hasStdDs = hasStdDs.leftJoin(stdCostCenterDs)
                    .on("org", "org")
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("expenseitem", "expenseitem")
                    .select(hasStdDs.getRowMeta().getFieldNames(), new String[]{"costdriver"}).finish();
            // When every row has a centre-specific standard, the second join is skipped.
            if (notStdDs.isEmpty()) {
                return hasStdDs;
            }
            notStdDs = notStdDs.leftJoin(stdNotCostCenterDs)
                    .on("org", "org")
                    .on("manuorg", "manuorg")
                    .on("expenseitem", "expenseitem")
                    .select(notStdDs.getRowMeta().getFieldNames(), new String[]{"costdriver"}).finish();
            return hasStdDs.union(notStdDs);
        }
        // No row's centre has a specific standard, so every row takes the centre-independent
        // driver; rows that find no match keep a null costdriver.
        return ds.leftJoin(stdNotCostCenterDs)
                .on("org", "org")
                .on("manuorg", "manuorg")
                .on("expenseitem", "expenseitem")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"costdriver"}).finish();
    }

    /**
     * 返回ids逗号拼接字符串，为空时返回"0"
     *
     * @param ids id集合
     * @return 拼接后的字符串
     */
    private String getIdWithSplitStr(Collection<Long> ids) {
        // Joins the ids with commas for use inside an in(...) filter expression, e.g. 5 and 7 give
        // "5,7". The trailing comma is cut off, and the order follows the collection's iteration
        // order.
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        if (ids.isEmpty()) {
            return "0";
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * Reads the org's mapping from expense item to element and sub-element in
     * cad_subelementexpense, under a fixed algorithm key.
     */
    private DataSet getSubElementDs(Long orgId) {
        String algoKey = "kd.macc.cad.business.feealloc.MfgFeeAllocBase.getSubElementDs";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey, "cad_subelementexpense",
                "element,element.number elementnumber,subelement,subelement.number subelementnumber,expenseitem",
                orgFilter.toArray(), null);
        return subElementDs;
    }

    /**
     * 按成本中心重新获取数据集的生产车间字段值
     *
     * @param ds              数据集
     * @param org             核算组织
     * @param costcenterField 成本中心字段名
     * @return 替换生产车间后的数据集
     */
    private DataSet replaceManuOrgFromDs(DataSet ds, Long org, String costcenterField) {
        // Only multi-factory orgs are remapped; for other orgs, ds is returned unchanged.
        if (OrgHelper.isOrgEnableMultiFactory(org)) {
            Date nowTime = new Date();
            QFilter qFilter = new QFilter("org", "=", org);
            // Mappings must have billstatus "C", be effective at the current time rather than at
            // the report period, and belong to app "sca".
            qFilter.and("billstatus", "=", "C");
            qFilter.and("effectdate", "<=", nowTime);
            qFilter.and("expdate", ">", nowTime);
            qFilter.and("appnum", "=", "sca");
            DataSet manuOrgCostcenterDs = QueryServiceHelper.queryDataSet(
                    "MfgCostcenterAllocRptQueryPlugin_replaceManuOrgFromDs",
                    "cad_centermanuorg",
                    "manuorg,entryentity.costcenter as costcenterid",
                    qFilter.toArray(), null);
            List<String> fieldNames = new ArrayList<>();
            fieldNames.addAll(Arrays.asList(ds.getRowMeta().getFieldNames()));
            // manuorg is removed from the left side so that the mapped workshop takes its place.
            fieldNames.remove("manuorg");
            // Inner join: rows whose centre has no effective mapping are dropped, and a centre
            // mapped to several workshops yields one row per workshop.
            ds = ds.join(manuOrgCostcenterDs)
                    .on(costcenterField, "costcenterid")
                    .select(fieldNames.toArray(new String[0]), new String[]{"manuorg"}).finish();
        }
        return ds;
    }


}

/*
 * Drives the filter panel of a report that looks up standard costs upward from a chosen material.
 * As in the downward report, the chosen cost type narrows the material and query-period selectors,
 * supplies the currency, and decides whether a query period or query date is shown, required and
 * pre-filled. Here the currency is derived from the cost type both after binding and on every cost
 * type change, and the chosen material is kept when the cost type changes. Queries are checked for
 * cost type, material and period or date, and each query is logged. Clicking the lot field opens a
 * modal editor whose lines come back comma-separated.
 */
package kd.macc.cad.report.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostBomHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

public class MatStdCostUpRptPlugin extends AbstractReportFormPlugin {
  private ILogService logService = ServiceFactory.getService(ILogService.class);
  private static final String PROP_COSTTYPE = "costtype";
  
  public void initialize() {
    super.initialize();
    
    BasedataEdit costType = this.getControl(PROP_COSTTYPE);
    // Each opening lists the current app's cost types except CommonConstant.ACA_COST_TYPE_ID,
    // adding the base-data control filter when the helper returns a non-null one.
    costType.addBeforeF7SelectListener(evt -> {
      ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
      ListFilterParameter filterParameter = showParameter.getListFilterParameter();
      QFilter filter = CostTypeHelper.getCostTypeByAppNum(getView());
      filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
      QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
      if (baseDataFilter != null) {
        filter.and(baseDataFilter);
      }
      filterParameter.setFilter(filter);
    });
  }
  
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addClickListeners("mullot");
    // 物料F7
    BasedataEdit material = this.getControl("material");
    // Cancels with a tip when no cost type is chosen; otherwise appends the cost type's material
    // filter to the selector's existing filters.
    material.addBeforeF7SelectListener(evt -> {

      DynamicObject costType = this.getModel().getDataEntity().getDynamicObject(PROP_COSTTYPE);
      if (costType == null) {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择成本类型。", "MatStdCostUpRptPlugin_0",
                "macc-cad-report", new Object[0]));
        evt.setCancel(true);
      } else {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
        Long costTypeId = costType.getLong("id");
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(CostBomHelper.getMaterialFilterByCostType(costTypeId));
      }
    });
    //查询期间F7事件
    BasedataEdit queryPeriod = this.getControl("queryperiod");
    // Silently cancelled without a cost type; otherwise only that cost type's report periods are
    // offered.
    queryPeriod.addBeforeF7SelectListener(evt ->{
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        DynamicObject dyCostType = (DynamicObject)this.getModel().getValue(PROP_COSTTYPE);
        if (dyCostType == null) {
            evt.setCancel(true);
            return;
        }
        filterParameter.getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(dyCostType.getLong("id")));
    });
  }
  
  /**
   * Reads the cost type and material from the model's data entity, not the query filter. Missing
   * ones throw KDBizException, while a missing period or date shows a tip and returns false
   * instead.
   */
  public boolean verifyQuery(ReportQueryParam queryParam) {
    DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject(PROP_COSTTYPE);
    if (costtype == null) {
      throw new KDBizException(
        ResManager.loadKDString("请先选择成本类型", "MatStdCostUpRptPlugin_1", "macc-cad-report", new Object[0])); 
    } 
    DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("material");
    if (materials == null || materials.size() <= 0) {
      throw new KDBizException(ResManager.loadKDString("请先选择物料", "MatStdCostUpRptPlugin_2",
              "macc-cad-report", new Object[0]));
    } 
    
    // Only calculating cost types need a period or date. If isUpdateByPeriod is true, queryperiod
    // is required; if it is false, searchdate is required; if it is null, neither is checked.
    if (CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))) {
      Long costTypeId = costtype.getLong("id");
      Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
      if (Boolean.TRUE.equals(isUpdateByPeriod)) {
        if (this.getModel().getValue("queryperiod") == null) {
          this.getView().showTipNotification(ResManager.loadKDString("“查询期间”不能为空。", "MatStdCostUpRptPlugin_3",
                  "macc-cad-report", new Object[0]));
          return false; 
        }
      }
      else if (Boolean.FALSE.equals(isUpdateByPeriod) && this.getModel().getValue("searchdate") == null) {
        this.getView().showTipNotification(ResManager.loadKDString("“查询日期”不能为空。", "MatStdCostUpRptPlugin_4",
                "macc-cad-report", new Object[0]));
        return false; 
      } 
    } 
    return super.verifyQuery(queryParam);
  }
  
  /**
   * A TextEdit click, in practice the registered mullot field, opens the lot editor keyed by that
   * field.
   */
  public void click(EventObject evt) {
    super.click(evt);
    Object source = evt.getSource();
    if (source instanceof TextEdit) {
      TextEdit textEdit = (TextEdit)source;
      String key = textEdit.getKey();
      showStoragebillnos(key);
    } 
  }
  
  /**
   * The field key is both the open style's target key and the close callback's action id, which is
   * how closedCallBack finds the field to update. The current text goes in as params.
   */
  private void showStoragebillnos(String actionId) {
    IFormView view = this.getView();
    Object value = this.getModel().getValue(actionId);
    FormShowParameter parameter = new FormShowParameter();
    parameter.getOpenStyle().setTargetKey(actionId);
    parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
    parameter.setStatus(OperationStatus.EDIT);
    parameter.setCustomParam("params", value);
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setFormId("sca_billnos");
    parameter.setCaption(ResManager.loadKDString("批号", "MatStdCostUpRptPlugin_7", "macc-cad-report", new Object[0]));
    parameter.setCloseCallBack(new CloseCallBack(this, actionId));
    this.getView().showForm(parameter);
  }
  
  /**
   * Non-map results and any operateType other than btnok leave the field alone. For btnok each
   * newline becomes a comma, so lines X and Y are stored as X,Y.
   */
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    Object returnDataObj = closedCallBackEvent.getReturnData();
    if (!(returnDataObj instanceof Map))
      return; 
    Map<String, Object> returnData = (Map)returnDataObj;
    String value = String.valueOf(returnData.get("content"));
    String operateType = String.valueOf(returnData.get("operateType"));
    if ("btnok".equals(operateType)) {
      value = value.replaceAll("\n", ",");
      this.getModel().setValue(actionId, value);
    }
  }
  
  /**
   * Derives the currency and the period/date layout from the cost type the form opens with.
   */
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    setCurrencyAndPeriod();
  }
  
  /**
   * Only cost type changes matter; unlike the downward report, the chosen material is not cleared
   * here.
   */
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyname = e.getProperty().getName();
    switch (propertyname) {
        case PROP_COSTTYPE:
            setCurrencyAndPeriod();
            break;
    }
  }
  
  /**
   * Currency follows the cost type's currency id, or is null without a cost type, and updateView
   * refreshes the field. No cost type or a simulated one hides both period and date. Otherwise the
   * period is shown when the cost type updates by period, and the date when it does not; neither
   * when the helper no longer finds the cost type (null).
   */
  private void setCurrencyAndPeriod() {
    DynamicObject dataEntity = this.getModel().getDataEntity();
    DynamicObject costType = dataEntity.getDynamicObject(PROP_COSTTYPE);
    this.getModel().setValue("currency", (costType == null) ? null : costType.getLong("currency.id"));
    this.getView().updateView("currency");
    if (costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"))) {
        setQueryVisible(Boolean.FALSE, Boolean.FALSE, null);
    } else {
        Long costTypeId = costType.getLong("id");
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
        setQueryVisible(Boolean.FALSE.equals(isUpdateByPeriod), Boolean.TRUE.equals(isUpdateByPeriod), costTypeId); 
    }
  }
  
  /**
   * Handles the two fields together, with visibility and must-input following the flags. A shown
   * period is pre-filled with the first id from getPeriodIds, or null when that list is empty, and
   * a shown date gets TimeServiceHelper.now(). A hidden field is cleared so its old value is not
   * queried.
   */
  private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
    // 查询期间单独处理
    this.getView().setVisible(isPeriodShow, "queryperiod");
    BasedataEdit queryPeriod = this.getControl("queryperiod");
    queryPeriod.setMustInput(isPeriodShow);
    if (Boolean.TRUE.equals(isPeriodShow)) {
        List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
        this.getModel().setValue("queryperiod", (periodIds.isEmpty()) ? null : periodIds.get(0)); 
    } else {
        this.getModel().setValue("queryperiod", null);
    }
    this.getView().setVisible(isDateShow, "searchdate");
    DateTimeEdit queryDate = this.getControl("searchdate");
    queryDate.setMustInput(isDateShow);
    this.getModel().setValue("searchdate", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
  }
  
  /**
   * Logs each query against cad_matstdcostup with localized operation and check types and the
   * current app number, then empties mulauxpty.
   */
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);
    
    String opType = ResManager.loadKDString("查询", "MatStdCostUpRptPlugin_5", "macc-cad-report", new Object[0]);
    String checkType = ResManager.loadKDString("物料上查标准成本", "MatStdCostUpRptPlugin_6", "macc-cad-report", new Object[0]);
    WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_matstdcostup",
            AppIdHelper.getCurAppNum(getView()));
      this.getModel().setValue("mulauxpty", "");
  }
}

/*
 * Drives the filter panel of a report that looks up standard costs downward from chosen materials.
 * The chosen cost type anchors everything else: it narrows the material and query-period
 * selectors, and it supplies the currency. It also decides whether a query period or a query date
 * is shown, required and pre-filled. Changing the cost type clears the chosen materials and
 * re-runs that setup, which also runs after data binding. Queries are checked before running and
 * logged afterwards, and clicking the lot field opens a modal editor whose lines come back
 * comma-separated.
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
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

public class MatStdCostDownRptPlugin extends AbstractReportFormPlugin {
  private static final String PROP_COSTTYPE = "costtype";
  private ILogService logService = ServiceFactory.getService(ILogService.class);
  
  public void initialize() {
    super.initialize();
    
    // Rebuilt each time the cost type selector opens. It lists the current app's cost types except
    // the one whose id is CommonConstant.ACA_COST_TYPE_ID, and it is narrowed further by the
    // base-data control filter only when the helper returns one.
    BasedataEdit costType = this.getControl(PROP_COSTTYPE);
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
    addClickListeners("mullot");
    // 物料多选F7
    MulBasedataEdit materials = this.getControl("materials");
    // Materials can only be picked after a cost type. Without one, the selector is cancelled with
    // a tip; with one, a material filter for that cost type is appended to the list's existing
    // filters rather than replacing them.
    materials.addBeforeF7SelectListener(evt -> {
      // 成本类型
      DynamicObject costType = this.getModel().getDataEntity().getDynamicObject(PROP_COSTTYPE);
      if (costType == null) {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择成本类型。", "MatStdCostDownRptPlugin_0",
                "macc-cad-report", new Object[0]));
        evt.setCancel(true);
      } else {
        //过滤条件
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
        Long costTypeId = costType.getLong("id");
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(CostBomHelper.getMaterialFilterByCostType(costTypeId));
      }
    });
    
    //查询期间F7事件
    BasedataEdit queryPeriod = this.getControl("queryperiod");
    // Query periods are listed only for the chosen cost type; with no cost type the selector is
    // cancelled without a tip.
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
   * Any clicked TextEdit is treated as a lot field. The only click listener registered here is on
   * mullot, so its key becomes both the target and the callback action id.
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
   * Opens sca_billnos as a modal and passes the field's current text as the params custom
   * parameter. The close callback carries the field key, so closedCallBack knows which field to
   * write.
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
    parameter.setCaption(ResManager.loadKDString("批号", "MatStdCostDownRptPlugin_7", "macc-cad-report", new Object[0]));
    parameter.setCloseCallBack(new CloseCallBack(this, actionId));
    this.getView().showForm(parameter);
  }
  
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    Object returnDataObj = closedCallBackEvent.getReturnData();
    // Only map results are handled, and only when operateType is btnok; any other close leaves the
    // field unchanged. Returned lines are joined with commas, so content A, newline, B is stored
    // as A,B.
    if (returnDataObj instanceof Map) {
      Map<String, Object> returnData = (Map)returnDataObj;
      String value = String.valueOf(returnData.get("content"));
      String operateType = String.valueOf(returnData.get("operateType"));
      if ("btnok".equals(operateType)) {
        value = value.replaceAll("\n", ",");
        this.getModel().setValue(actionId, value);
      }
    }
  }
  
  /**
   * Reads the cost type and materials from the query filter. A missing cost type or missing
   * materials abort with a KDBizException, while a missing period or date only shows a tip and
   * returns false.
   */
  public boolean verifyQuery(ReportQueryParam queryParam) {
    FilterInfo filter = queryParam.getFilter();
    DynamicObject costtype = filter.getDynamicObject(PROP_COSTTYPE);
    if (costtype == null) {
      throw new KDBizException(
          ResManager.loadKDString("请先选择成本类型", "MatStdCostDownRptPlugin_1", "macc-cad-report", new Object[0]));
    } 
    DynamicObjectCollection materials = filter.getDynamicObjectCollection("materials");
    if (materials == null || materials.size() <= 0) {
      throw new KDBizException(ResManager.loadKDString("请先选择物料", "MatStdCostDownRptPlugin_2",
              "macc-cad-report", new Object[0]));
    } 
    // A period or date is checked only for calculating cost types. If isUpdateByPeriod is true,
    // queryperiod is required; if it is false, searchdate is required; a null result skips both
    // checks.
    if (CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))) {
      Long costTypeId = costtype.getLong("id");
      Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
      if (Boolean.TRUE.equals(isUpdateByPeriod)) {
        if (this.getModel().getValue("queryperiod") == null) {
          this.getView().showTipNotification(ResManager.loadKDString("“查询期间”不能为空。", "MatStdCostDownRptPlugin_3",
                  "macc-cad-report", new Object[0]));
          return false; 
        }
      }
      else if (Boolean.FALSE.equals(isUpdateByPeriod) && this.getModel().getValue("searchdate") == null) {
        this.getView().showTipNotification(ResManager.loadKDString("“查询日期”不能为空。", "MatStdCostDownRptPlugin_4",
                "macc-cad-report", new Object[0]));
        return false; 
      }
    }
    return super.verifyQuery(queryParam);
  }
  
  /**
   * Applies the period/date layout for whatever cost type the form is bound with.
   */
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    dealQueryPeriod();
  }
  
  /**
   * Only cost type changes are handled, and the first change row supplies the new value. Materials
   * are cleared because their selector filter depends on the cost type. Currency is reset and then
   * refilled from the new cost type's currency primary key.
   */
  public void propertyChanged(PropertyChangedArgs e) {
    String propertyname = e.getProperty().getName();
    Object newValue = e.getChangeSet()[0].getNewValue();
    switch (propertyname) {
      case PROP_COSTTYPE:
        this.getModel().setValue("materials", null);
        this.getModel().setValue("currency", null);
        if (newValue != null) {
          Long currency =  (Long)((DynamicObject)newValue).getDynamicObject( "currency" ).getPkValue();
          this.getModel().setValue("currency", currency);
        }
        this.dealQueryPeriod();
        break;
    }
  }
  
  /**
   * With no cost type or a simulated one, both period and date are hidden and cleared. Otherwise
   * the period is shown when the cost type updates by period, and the date when it does not;
   * neither when the helper no longer finds the cost type (null).
   */
  private void dealQueryPeriod() {
    DynamicObject costType = (DynamicObject)this.getModel().getValue(PROP_COSTTYPE);
    if (costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"))) {
        setQueryVisible(Boolean.FALSE, Boolean.FALSE, null);
    } else {
        Long costTypeId = costType.getLong("id");
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
        setQueryVisible(Boolean.FALSE.equals(isUpdateByPeriod), Boolean.TRUE.equals(isUpdateByPeriod), costTypeId); 
    }
  }
  
  /**
   * Sets visibility, must-input and a default for both fields together. A shown period defaults to
   * the first id from getPeriodIds, or null for an empty list, and a shown date defaults to
   * TimeServiceHelper.now(). A hidden field is set to null so no stale value reaches the query.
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
   * After each query, writes an operation log with localized operation and check types under
   * cad_matstdcostdown and the current app number, then clears mulauxpty.
   */
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);
    
    String opType = ResManager.loadKDString("查询", "MatStdCostDownRptPlugin_5", "macc-cad-report", new Object[0]);
    String checkType = ResManager.loadKDString("物料下查标准成本", "MatStdCostDownRptPlugin_6", "macc-cad-report", new Object[0]);
    WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_matstdcostdown",
            AppIdHelper.getCurAppNum(getView()));
      getModel().setValue("mulauxpty", "");
  }
}

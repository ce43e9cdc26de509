/*
 * Drives the filter form of a material cost BOM report. It narrows the cost type, materials,
 * version and query period pickers, and keeps the version, auxiliary property, query period and
 * date fields enabled, required and filled in step with the chosen cost type and material. It
 * checks the filter before a query runs and writes an operation log after each one. afterBindData
 * and cost type changes call dealQueryPeriod, which uses setQueryVisible to show either a period
 * or a date. A change to the materials multi-select can set the single material field, and that
 * field in turn drives the auxiliary property and version. Lot number text fields open a modal
 * editor, and its result is written back with newlines turned into commas.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostBomHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

public class MatCostBomRpt extends AbstractReportFormPlugin {

    /**
     * Used only by afterQuery to write the query log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    private static final String PROP_COSTTYPE = "costtype";

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit costType = this.getControl(PROP_COSTTYPE);
        // The cost type picker gets the cost types of the current app, minus the actual cost type
        // id, plus the control base data filter when there is one. setFilter replaces whatever
        // filter the list parameter had.
        costType.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(getView());
            filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID); // 不显示实际成本类型

            // A null result from the helper means no extra restriction is added.
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
            filterParameter.setFilter(filter);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the lot control reaches click(); any TextEdit source there opens the lot
        // editor keyed by its own field key.
        this.addClickListeners("mullot");

        BasedataEdit materials = this.getControl("materials");
        // 限制即指定成本类型已启用物料
        materials.addBeforeF7SelectListener(evt -> {
            DynamicObject costType = getModel().getDataEntity().getDynamicObject(PROP_COSTTYPE);
            // The material filter depends on the cost type id, so without a cost type the picker
            // is cancelled with a tip.
            if (costType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本类型。", "MatCostBomRpt_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                Long costTypeId = costType.getLong("id");
                List<QFilter> qFilters = filterParameter.getQFilters();
                // Appended to the existing list filters rather than replacing them, so filters
                // already on the list stay in force.
                qFilters.add(CostBomHelper.getMaterialFilterByCostType(costTypeId));
            }

        });

        BasedataEdit versionInput = this.getControl("version");
        // setQFilters replaces the existing filters with a list that at most restricts versions to
        // the selected single material. When no material is set, the list is empty and every
        // version is offered.
        versionInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");
            if (material != null) {
                filters.add(new QFilter("material", "=", material.getPkValue()));
            }
            filterParameter.setQFilters(filters);
        });

        BasedataEdit queryPeriod = this.getControl("queryperiod");
        queryPeriod.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // Unlike the materials picker, this one cancels silently with no tip when the cost
            // type is empty.
            DynamicObject costType = (DynamicObject) getModel().getValue(PROP_COSTTYPE);
            if (costType == null) {
                evt.setCancel(true);
                return;
            }
            // Limits the periods offered to those the helper returns for this cost type id.
            filterParameter.getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(costType.getLong("id")));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // The TextEdit key is used both as the model property to edit and as the action id of the
        // modal form.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            showStoragebillnos(key);
        }

    }

    /**
     * Opens the modal form "sca_billnos" in edit mode, seeded with the field's current value
     * through the custom param "params". The close callback carries the field key as its action
     * id, so closedCallBack knows which field to write back.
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
        parameter.setCaption(ResManager.loadKDString("批号", "MatCostBomRpt_8", "macc-cad-report", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // Only a map result whose operateType is "btnok" is applied; any other close leaves the
        // field unchanged.
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                // Each line of the edited content becomes one comma-separated item; for example,
                // "L01\nL02" is stored as "L01,L02".
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        }

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // When an auxiliary property is selected, the filter item's value is set to its primary
        // key; otherwise the item is left as the query built it.
        FilterItemInfo auxPropFilterItem = queryParam.getFilter().getFilterItem("auxprop");
        if (this.getModel().getDataEntity().getDynamicObject("auxprop") != null) {
            DynamicObject auxProp = this.getModel().getDataEntity().getDynamicObject("auxprop");
            auxPropFilterItem.setValue(auxProp.getPkValue());
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "MatCostBomRpt_1", "macc-cad-report",
                new Object[0]);
        String checkType = ResManager.loadKDString("物料全查标准成本", "MatCostBomRpt_2", "macc-cad-report",
                new Object[0]);
        // Logs the query operation against "cad_matcostbom" under the current app number, once per
        // completed query.
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "cad_matcostbom", AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each with a tip. The order is
     * cost type, then a non-empty materials list, then single-material rules, then period or date
     * for calculating cost types, and finally the base check.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 成本类型
        DynamicObject costType = this.getModel().getDataEntity().getDynamicObject(PROP_COSTTYPE);
        // 物料
        DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");

        if (costType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本类型。", "MatCostBomRpt_0", "macc-cad-report", new Object[0]));
            return false;
        }

        // 物料
        DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("materials");
        if (materials == null || materials.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择物料。", "MatCostBomRpt_3", "macc-cad-report", new Object[0]));
            return false;
        }
        // These checks apply only when exactly one material is held in the single material field;
        // removeUseVerOrAuxptyMat sets that field.
        if (material != null) {
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            DynamicObject auxprop = this.getModel().getDataEntity().getDynamicObject("auxprop");
            if (isUseAuxpty && auxprop == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择辅助属性。", "MatCostBomRpt_4", "macc-cad-report", new Object[0]));
                return false;
            }

            // The negation makes this true when the cost type's isuseversion flag is false, the
            // same rule propertyChanged uses to enable the version field.
            boolean costIsUseVersion = !costType.getBoolean("isuseversion");
            boolean matIsUseVersion = material.getBoolean("isenablematerialversion");
            DynamicObject version = this.getModel().getDataEntity().getDynamicObject("version");
            if (costIsUseVersion && matIsUseVersion && version == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料版本。", "MatCostBomRpt_5", "macc-cad-report", new Object[0]));
                return false;
            }

        }
        // Only cost types of the calculating kind need a period or date. If isUpdateByPeriod
        // returns null, neither branch fires and the query passes this check.
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            Long costTypeId = costType.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);

            if (Boolean.TRUE.equals(isUpdateByPeriod) && this.getModel().getValue("queryperiod") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“查询期间”不能为空。", "MatCostBomRpt_6",
                        "macc-cad-report", new Object[0]));
                return false;
            } else if (Boolean.FALSE.equals(isUpdateByPeriod) && this.getModel().getValue("date") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“查询日期”不能为空。", "MatCostBomRpt_7",
                        "macc-cad-report", new Object[0]));
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Only the cost type, materials and single material properties are handled; other changes
        // only reach the base class.
        switch (e.getProperty().getName()) {
            case PROP_COSTTYPE:
                DynamicObject costType = dataEntity.getDynamicObject(PROP_COSTTYPE);
                BasedataEdit versionInput = this.getView().getControl("version");
                if (costType != null) {
                    // The version field is enabled and required when the cost type's isuseversion
                    // flag is false.
                    boolean isUseVersion = !costType.getBoolean("isuseversion");
                    this.getView().setEnable(isUseVersion, "version");
                    versionInput.setMustInput(isUseVersion);
                }
                // With no cost type, the enable state is not touched here, but the field is no
                // longer required.
                if (costType == null || costType.getBoolean("isuseversion")) {
                    versionInput.setMustInput(Boolean.FALSE);
                }
                // Always cleared, so a version picked under the previous cost type cannot carry
                // over.
                this.getModel().setValue("version", null);

                // The period or date choice depends on the cost type, so it is recomputed on every
                // cost type change.
                dealQueryPeriod();
                break;
            case "materials":
                DynamicObjectCollection materials = dataEntity.getDynamicObjectCollection("materials");
                removeUseVerOrAuxptyMat(materials);
                break;
            case "material":
                DynamicObject material = dataEntity.getDynamicObject("material");
                FlexEdit auxpropInput = this.getView().getControl("auxprop");
                if (material != null) {
                    // The auxiliary property is enabled and required exactly when the material
                    // uses auxiliary properties.
                    this.getView().setEnable(material.getBoolean("isuseauxpty"), "auxprop");
                    auxpropInput.setMustInput(material.getBoolean("isuseauxpty"));
                }
                // With no material, or one without auxiliary properties, any earlier value is
                // dropped and the field is no longer required.
                if (material == null || !material.getBoolean("isuseauxpty")) {
                    this.getModel().setValue("auxprop", null);
                    auxpropInput.setMustInput(Boolean.FALSE);
                }

                // The version is usable only when the cost type flag is false and the material
                // enables versions. With flag false and versions enabled, it is enabled and kept.
                // With the flag true, it is disabled and cleared.
                costType = dataEntity.getDynamicObject(PROP_COSTTYPE);
                boolean isUseVersion = false;
                if (costType != null) {
                    isUseVersion = !costType.getBoolean("isuseversion");
                }
                if (material != null) {
                    this.getView().setEnable(isUseVersion && material.getBoolean("isenablematerialversion"), "version");
                }
                if (material == null || !isUseVersion || !material.getBoolean("isenablematerialversion")) {
                    this.getModel().setValue("version", null);
                }
                break;
        }
    }

    private void removeUseVerOrAuxptyMat(DynamicObjectCollection materials) {
        // Entries are reduced to a set of material master ids, so duplicate picks collapse into
        // one id.
        Set<Long> materialIds = materials.stream().map(materialEntry -> materialEntry.getDynamicObject("fbasedataid").getLong("masterid")).collect(Collectors.toSet());
        // With a single entry, the material becomes the single material and nothing is pruned,
        // even if it uses versions or auxiliary properties.
        if (materials.size() == 1) {
            // 只选择了一个物料时，将其设置到“物料”字段
            this.getModel().setValue("material", materialIds.iterator().next());
            return;
        }

        // With several materials, the single material field is cleared. Materials that enable
        // versions or auxiliary properties are then removed from the multi-select.
        this.getModel().setValue("material", null);
        // 通过“物料”查询出启用了物料版本或辅助属性的物料
        Set<Long> useVerOrAuxptyMatIds = getUseVerOrAuxptyMatIds(materialIds);
        // The loop keeps only ids that are both selected and flagged; for example, from {10, 11,
        // 12} with 11 flagged, the materials become {10, 12}.
        Set<Long> useVerOrAuxptyMatIdSet = new HashSet<>();
        for (DynamicObject material : materials) {
            Long matId = material.getDynamicObject("fbasedataid").getLong("masterid");
            if (useVerOrAuxptyMatIds.contains(matId)) {
                useVerOrAuxptyMatIdSet.add(matId);
            }
        }
        materialIds.removeAll(useVerOrAuxptyMatIdSet);
        this.getModel().setValue("materials", materialIds.toArray());
        // “物料”只剩下一个了
        if (materialIds.size() == 1) {
            this.getModel().setValue("material", materialIds.iterator().next());
        }
    }

    private Set<Long> getUseVerOrAuxptyMatIds(Set<Long> materialIds) {
        // Reads only the two flags for the given ids from bd_material and returns the ids where
        // either flag is true. An id that no row matches is simply not returned.
        DynamicObjectCollection mats = QueryServiceHelper.query("bd_material",
                "id, isenablematerialversion, isuseauxpty",
                new QFilter("id", "in", materialIds).toArray());
        Set<Long> useVerOrAuxptyMatIds = new HashSet<>(16);
        for (DynamicObject mat : mats) {
            boolean isUseMatVer = mat.getBoolean("isenablematerialversion");
            boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
            if (isUseMatVer || isUseAuxpty) {
                useVerOrAuxptyMatIds.add(mat.getLong("id"));
            }
        }
        return useVerOrAuxptyMatIds;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both fields start disabled and become enabled only through the material property
        // handler.
        this.getView().setEnable(Boolean.FALSE, "version");
        this.getView().setEnable(Boolean.FALSE, "auxprop");
        dealQueryPeriod();
    }

    private void dealQueryPeriod() {
        DynamicObject costType = (DynamicObject) getModel().getValue(PROP_COSTTYPE);
        // With no cost type, or a simulated one, both period and date are hidden, not required and
        // cleared.
        if (costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"))) {
            setQueryVisible(false, false, null);
            return;
        }

        Long costTypeId = costType.getLong("id");

        // A period-based cost type shows the period, any other the date; one the helper no longer
        // finds (null) shows neither, as verifyQuery then checks neither.
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
        setQueryVisible(Boolean.FALSE.equals(isUpdateByPeriod), Boolean.TRUE.equals(isUpdateByPeriod), costTypeId);
    }


    /**
     * Each of the two fields is shown, required and filled together, and the hidden one is
     * cleared. costTypeId is read only when the period is shown, which lets callers pass null when
     * it is hidden.
     */
    private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
        this.getView().setVisible(isPeriodShow, "queryperiod");
        BasedataEdit queryPeriod = getControl("queryperiod");
        queryPeriod.setMustInput(isPeriodShow);
        if (Boolean.TRUE.equals(isPeriodShow)) {
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
            // Defaults to the first period id the helper returns, or stays empty when it returns
            // none.
            this.getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            this.getModel().setValue("queryperiod", null);
        }

        this.getView().setVisible(isDateShow, "date");
        DateTimeEdit queryDate = getControl("date");
        queryDate.setMustInput(isDateShow);
        // A shown date defaults to the server's current time.
        getModel().setValue("date", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
    }
}

/*
 * The parameters of one standard cost query report request. MacRptHelper.getRptParam fills the
 * filter values; the query plug-in then writes its intermediate results (simulated flag, material
 * cost info ids, track keycols, component ids) into the same object for its later steps.
 */
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class StandardMacRptParam {
    private DynamicObject costType;
    private Set<Long> products;
    private Set<Long> calcMatIds;
    private DynamicObjectCollection mulgroupmaterial;
    private DynamicObjectCollection mulmaterialgroup;
    private DynamicObject materialgrpstd;
    private List<Long> configuredCodeIds;
    private List<Long> trackNumberIds;
    private List<Long> projectNumberIds;
    private String lots;
    private Long queryPeriodId;
    private Date queryDate;
    private boolean showsum;
    private boolean showgroup;
    private boolean detail;
    private String calcRecordName;
    private Boolean analogCost;
    private Long simCosttypeId;
    private Set<Long> matCostInfoIds;
    private Set<String> trackKeyCols;
    private Set<Long> subMatIds;

    public DynamicObject getCostType() {
        return costType;
    }

    public void setCostType(DynamicObject costType) {
        this.costType = costType;
    }

    /**
     * The id of the chosen cost type.
     */
    public Long getCostTypeId() {
        return costType == null ? null : costType.getLong("id");
    }

    /**
     * Ids of the chosen products (the materials whose cost is shown).
     */
    public Set<Long> getProducts() {
        return products;
    }

    public void setProducts(Set<Long> products) {
        this.products = products;
    }

    /**
     * Product ids handed over in the matIds filter item, used when no product is chosen.
     */
    public Set<Long> getCalcMatIds() {
        return calcMatIds;
    }

    public void setCalcMatIds(Set<Long> calcMatIds) {
        this.calcMatIds = calcMatIds;
    }

    /**
     * The chosen component materials.
     */
    public DynamicObjectCollection getMulgroupmaterial() {
        return mulgroupmaterial;
    }

    public void setMulgroupmaterial(DynamicObjectCollection mulgroupmaterial) {
        this.mulgroupmaterial = mulgroupmaterial;
    }

    /**
     * The chosen material groups.
     */
    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    /**
     * The material group standard the groups belong to.
     */
    public DynamicObject getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(DynamicObject materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public List<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public List<Long> getTrackNumberIds() {
        return trackNumberIds;
    }

    public void setTrackNumberIds(List<Long> trackNumberIds) {
        this.trackNumberIds = trackNumberIds;
    }

    public List<Long> getProjectNumberIds() {
        return projectNumberIds;
    }

    public void setProjectNumberIds(List<Long> projectNumberIds) {
        this.projectNumberIds = projectNumberIds;
    }

    /**
     * Lot numbers as one comma-separated text.
     */
    public String getLots() {
        return lots;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public Long getQueryPeriodId() {
        return queryPeriodId;
    }

    public void setQueryPeriodId(Long queryPeriodId) {
        this.queryPeriodId = queryPeriodId;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    /**
     * Only the subtotal row per product is shown.
     */
    public boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(boolean showsum) {
        this.showsum = showsum;
    }

    /**
     * Detail rows are summed per material group.
     */
    public boolean getShowgroup() {
        return showgroup;
    }

    public void setShowgroup(boolean showgroup) {
        this.showgroup = showgroup;
    }

    /**
     * Component-level detail is shown.
     */
    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public String getCalcRecordName() {
        return calcRecordName;
    }

    public void setCalcRecordName(String calcRecordName) {
        this.calcRecordName = calcRecordName;
    }

    /**
     * Whether the cost type is simulated; null until resolved.
     */
    public Boolean isAnalogCost() {
        return analogCost;
    }

    public void setAnalogCost(Boolean analogCost) {
        this.analogCost = analogCost;
    }

    public Long getSimCosttypeId() {
        return simCosttypeId;
    }

    public void setSimCosttypeId(Long simCosttypeId) {
        this.simCosttypeId = simCosttypeId;
    }

    public Set<Long> getMatCostInfoIds() {
        return matCostInfoIds;
    }

    public void setMatCostInfoIds(Set<Long> matCostInfoIds) {
        this.matCostInfoIds = matCostInfoIds;
    }

    public Set<String> getTrackKeyCols() {
        return trackKeyCols;
    }

    public void setTrackKeyCols(Set<String> trackKeyCols) {
        this.trackKeyCols = trackKeyCols;
    }

    public Set<Long> getSubMatIds() {
        return subMatIds;
    }

    public void setSubMatIds(Set<Long> subMatIds) {
        this.subMatIds = subMatIds;
    }
}

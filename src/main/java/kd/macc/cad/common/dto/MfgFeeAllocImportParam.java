/*
 * Parameters of a manufacturing fee allocation: accounting org, app and period.
 */
package kd.macc.cad.common.dto;

public class MfgFeeAllocImportParam {
    /**
     * Must be set before MfgFeeBasicAllocService.getBasicAllocStd runs, since it is unboxed to
     * long there and a null throws NullPointerException.
     */
    private Long org;
    private String appnum;
    /**
     * Id of a bd_period row whose end date picks the standards in force; an id with no such row
     * reads them at the current date.
     */
    private Long period;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }
}

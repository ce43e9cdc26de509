/*
 * Stand-in for the platform: one operation-log entry.
 */
package kd.bos.log.api;

/**
 * Write-only entry: its fields are readable only through toString's single line.
 */
public class AppLogInfo {
    private String opName;
    private String opDescription;
    private String bizObjID;
    private String bizAppID;
    private Long userID;
    private Long orgID;

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    @Override
    public String toString() {
        return "oplog form=" + bizObjID + " app=" + bizAppID + " user=" + userID + " org=" + orgID + " op=" + opName
            + " desc=" + opDescription;
    }
}

/* Stand-in for the host platform: one entry of the operation log. */
package kd.bos.log.api;

public class OpLogAppInfo {
    private String bizAppID;
    private String bizObjID;
    private String opDescription;
    private String modifyContentTag;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    /**
     * Drops both arguments, unlike the host's log info, which keeps the op name.
     */
    public void setOpName(String opName, String opNameKey) {
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setModifyContentTag(String modifyContentTag) {
        this.modifyContentTag = modifyContentTag;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public String getModifyContentTag() {
        return modifyContentTag;
    }
}

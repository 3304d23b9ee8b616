/* Stand-in for the host platform: the key of an app parameter: app, view type, org and account book. */
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;
    private long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(long actBookId) {
        this.actBookId = actBookId;
    }

    /** The key the parameters are stored under: app, view type and org. */
    public String key() {
        return appId + "/" + viewType + "/" + orgId;
    }
}

/* Stand-in for the host platform: the current request: user, org, login org and language, set up by a test or the example. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private long loginOrgId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getLoginOrg() {
        return String.valueOf(loginOrgId);
    }

    public Lang getLang() {
        return lang;
    }

    /** Set-up of the request. */
    public void setUp(long userId, long orgId, long loginOrgId, Lang lang) {
        this.currUserId = userId;
        this.orgId = orgId;
        this.loginOrgId = loginOrgId;
        this.lang = lang;
    }
}

/* Stand-in for the host platform: the org tree's root org, set up by a caller. */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    private static Long rootOrgId = 0L;

    public static Long getRootOrgId() {
        return rootOrgId;
    }

    /** Set-up of the root org. */
    public static void setRootOrgId(Long orgId) {
        rootOrgId = orgId;
    }
}

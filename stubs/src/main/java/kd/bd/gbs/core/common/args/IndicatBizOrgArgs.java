/* Stand-in for the host platform: the business org an indicator value is pushed for; only its number is read. */
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
    private final String number;

    public IndicatBizOrgArgs(String number, String name, Boolean root) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

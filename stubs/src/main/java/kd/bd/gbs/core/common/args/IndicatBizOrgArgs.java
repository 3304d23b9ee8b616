/* Stand-in for the host platform: the business org an indicator value is pushed for (number, name, root flag). */
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
    private final String number;
    private final String name;
    private final Boolean root;

    public IndicatBizOrgArgs(String number, String name, Boolean root) {
        this.number = number;
        this.name = name;
        this.root = root;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Boolean getRoot() {
        return root;
    }
}

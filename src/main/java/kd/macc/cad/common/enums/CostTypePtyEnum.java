/*
 * The kind of a cost type (field "type" of cad_costtype).
 */
package kd.macc.cad.common.enums;

public enum CostTypePtyEnum {
    /**
     * A cost type whose standard costs are calculated and updated into effect.
     */
    CALCULATING("1"),
    /**
     * A cost type used to simulate costs; it has no period or date in force.
     */
    SIMULATED("3");

    private final String value;

    CostTypePtyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Constants shared by the cost accounting apps.
 */
package kd.macc.cad.common.constants;

public final class CommonConstant {
    /**
     * Id of the preset actual cost type; the standard cost forms never offer it.
     */
    public static final Long ACA_COST_TYPE_ID = 1L;

    private CommonConstant() {
    }
}

/*
 * Basic production fee allocation.
 */
package kd.macc.cad.business.feealloc;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

public class MfgFeeBasicAllocService {

    /**
     * The basic production allocation standards (kind C) of the param's org, app and period:
     * org, workshop, cost centre, expense item and driver.
     */
    public DataSet getBasicAllocStd(MfgFeeAllocImportParam param) {
        return new MfgFeeAllocBase().getMfgAllocStd(param.getOrg(), "C", param.getAppnum(), param.getPeriod());
    }
}

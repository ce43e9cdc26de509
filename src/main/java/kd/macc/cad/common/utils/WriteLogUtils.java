/*
 * Writes operation logs.
 */
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public final class WriteLogUtils {
    private WriteLogUtils() {
    }

    /**
     * Writes one operation log entry for the business object in the app, by the request's user
     * and org.
     */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
        String bizObjId, String appNum) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logInfo.setBizObjID(bizObjId);
        logInfo.setBizAppID(appNum);
        logInfo.setUserID(ctx.getCurrUserId());
        logInfo.setOrgID(ctx.getOrgId());
        logService.addLog(logInfo);
    }
}

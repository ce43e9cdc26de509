/*
 * Stand-in for the platform: gives services; the log service records entries in memory.
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    /** Every operation-log entry recorded since start. */
    public static final List<AppLogInfo> LOGS = new ArrayList<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) LOGS::add;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}

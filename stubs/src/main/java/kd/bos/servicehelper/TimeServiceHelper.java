/*
 * Stand-in for the platform: the server time.
 */
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.Clock;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return Clock.now();
    }
}

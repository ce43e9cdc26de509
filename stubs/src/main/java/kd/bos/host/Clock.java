/*
 * Stand-in for the platform: the server clock behind TimeServiceHelper.now() and now().
 */
package kd.bos.host;

import java.util.Date;

public final class Clock {
    private Clock() {
    }

    public static Date now() {
        return new Date();
    }
}

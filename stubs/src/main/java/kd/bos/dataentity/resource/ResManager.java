/*
 * Stand-in for the platform: resource texts; the default text given is the text used.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }
}

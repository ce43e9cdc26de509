/*
 * Stand-in for the platform: a logger writing to stderr.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        String text = message;
        for (Object a : args) {
            text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
        }
        System.err.println("INFO " + name + " " + text);
    }
}

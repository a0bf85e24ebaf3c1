package vtb;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The mod's log lines, on standard output with a "[VTB]" prefix. */
public final class Log {

    // Keys already reported by errorOnce and warnOnce; once per key for the session.
    private static final Set<String> ONCE = ConcurrentHashMap.newKeySet();

    private Log() {
    }

    public static void info(String message) {
        System.out.println("[VTB] " + message);
    }

    public static void warn(String message) {
        System.out.println("[VTB] WARN " + message);
    }

    public static void error(String message, Throwable t) {
        System.out.println("[VTB] ERROR " + message + (t == null ? "" : ": " + t));
        if (t != null) t.printStackTrace(System.out);
    }

    /** Logs the failure under {@code key} the first time only. */
    public static void errorOnce(String key, Throwable t) {
        if (ONCE.add("E:" + key)) error(key + " failed (reported once)", t);
    }

    public static void warnOnce(String key, String message) {
        if (ONCE.add("W:" + key)) warn(message);
    }
}

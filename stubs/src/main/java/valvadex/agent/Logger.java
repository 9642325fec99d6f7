// Stand-in for the APM agent: its log, written to the file named by the setting log_file, else to stdout.
package valvadex.agent;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    private static final PrintStream OUT = open(System.getProperty("log_file"));
    private static final Map<String, Long> LAST = new ConcurrentHashMap<String, Long>();

    private static PrintStream open(String file) {
        try {
            return file == null ? System.out : new PrintStream(new FileOutputStream(file), true, "UTF-8");
        } catch (Exception e) {
            return System.out;
        }
    }

    public static void println(String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        OUT.println(time + " [" + tag + "] " + message);
    }

    /** Logs the message with its stack trace, at most once per interval for the same message. */
    public static void println(String tag, int intervalSec, String message, Throwable t) {
        long now = System.currentTimeMillis();
        Long last = LAST.get(message);
        if (last != null && now - last < intervalSec * 1000L) {
            return;
        }
        LAST.put(message, now);
        StringWriter trace = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(trace));
        }
        println(tag, message + " " + trace);
    }
}

// Stand-in for the APM agent: its settings, read from the system properties.
package valvadex.agent;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static final Configure INSTANCE = new Configure();

    @Deprecated
    public static Configure getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int def) {
        String value = System.getProperty(key);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    /** Re-reads the settings after they changed and tells every observer. */
    public static void reload() {
        ConfTrace.reload();
        ConfObserver.run();
    }
}

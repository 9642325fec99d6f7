// Stand-in for the APM agent: its trace settings.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfTrace {
    public static boolean trace_sql_param_enabled;
    /** How many steps the normal collector gives an index to. */
    public static int profile_step_max;

    static {
        reload();
    }

    @SuppressWarnings("deprecation")
    public static void reload() {
        trace_sql_param_enabled = Configure.getInstance().getBoolean("trace_sql_param_enabled", false);
        profile_step_max = Configure.getInstance().getInt("profile_step_max", 1024);
    }
}

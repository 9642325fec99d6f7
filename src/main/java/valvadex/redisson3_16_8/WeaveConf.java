/*
 * Keeps the Redisson weaving plugin's switches in static fields, loads them from Configure when
 * the class initializes, and registers an instance with ConfObserver whose run reloads them; debug
 * and error route log output through these values.
 */
package valvadex.redisson3_16_8;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf implements Runnable{
	public final static String TAG = "Redisson";
    

	public static String weaving_plugin_title = "weaving@redisson-3.16.8";
	
	public static boolean trace_redisson_enabled = true;
	public static boolean debug_redisson_enabled = false;
	
	private static boolean booted = false;
	static {
		config();
		if (!booted) {
			booted = true;
			Logger.println(TAG, "loaded " + weaving_plugin_title + ": trace_redisson_enabled=" + trace_redisson_enabled + " debug_redisson_enabled=" + debug_redisson_enabled);
		}
		// Registration comes after the first config call, so the fields already hold loaded values
		// before any reload through run.
		ConfObserver.add(weaving_plugin_title, new WeaveConf());
	}
	public void run() {
		config();
	}
	
	protected static void config() {
		@SuppressWarnings("deprecation")
		Configure conf = Configure.getInstance();

		trace_redisson_enabled = conf.getBoolean("trace_redisson_enabled", true);
		debug_redisson_enabled = conf.getBoolean("debug_redisson_enabled", false);
	}

	
	/**
	 * Messages are dropped unless debug_redisson_enabled, as last set by config, is true.
	 */
	public static void debug(String m) {
		if (debug_redisson_enabled)
	            Logger.println(TAG, m);
	}
	
	private final static int ERROR_INTERVAL_SEC = 10;
	/**
	 * Unlike debug, this logs regardless of either switch and also passes ERROR_INTERVAL_SEC to
	 * Logger.
	 */
	public static void error(String m, Throwable t) {
		Logger.println(TAG, ERROR_INTERVAL_SEC, m, t);
	}
}

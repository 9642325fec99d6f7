// Stand-in for the APM agent: the observers that are run when the agent's settings change.
package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfObserver {
    private static final Map<String, Runnable> OBSERVERS = new LinkedHashMap<String, Runnable>();

    public static synchronized void add(String name, Runnable observer) {
        OBSERVERS.put(name, observer);
    }

    public static synchronized void run() {
        for (Runnable observer : OBSERVERS.values()) {
            observer.run();
        }
    }
}

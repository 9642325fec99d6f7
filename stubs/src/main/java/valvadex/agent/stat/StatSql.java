// Stand-in for the APM agent: calls, time and errors per SQL text.
package valvadex.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatSql {
    private static final StatSql INSTANCE = new StatSql();

    public static StatSql getInstance() {
        return INSTANCE;
    }

    /** SQL hash to {calls, time, errors}. */
    public final Map<Integer, long[]> stats = new ConcurrentHashMap<Integer, long[]>();

    public synchronized void addSqlTime(int service, long txid, int dbc, int sql, int elapsed, boolean error) {
        long[] stat = stats.get(sql);
        if (stat == null) {
            stats.put(sql, stat = new long[3]);
        }
        stat[0]++;
        stat[1] += elapsed;
        stat[2] += error ? 1 : 0;
    }
}

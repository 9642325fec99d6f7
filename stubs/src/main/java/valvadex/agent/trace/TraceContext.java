// Stand-in for the APM agent: one traced transaction.
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicLong;

import valvadex.util.HashUtil;

public class TraceContext {
    private static final AtomicLong TXIDS = new AtomicLong(System.currentTimeMillis());

    public final long txid = TXIDS.incrementAndGet();
    public final int service_hash;
    public final long startTime = System.currentTimeMillis();
    public volatile boolean closed;
    public ProfileCollector profile = new ProfileNormalCollector();
    public volatile int sql_count;
    public volatile long sql_time;
    public volatile Throwable error;

    public TraceContext(String service) {
        service_hash = HashUtil.hash(service);
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /** The transaction keeps the first SQL error. */
    public void handleSqlErrorStack(Throwable t) {
        if (error == null) {
            error = t;
        }
    }
}

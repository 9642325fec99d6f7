// Stand-in for the APM agent: binds a transaction to the thread that runs it.
package valvadex.agent.trace;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>();

    public static TraceContext getLocalContext() {
        return LOCAL.get();
    }

    public static TraceContext startTrace(String service) {
        TraceContext ctx = new TraceContext(service);
        LOCAL.set(ctx);
        return ctx;
    }

    public static void endTrace(TraceContext ctx) {
        ctx.closed = true;
        if (LOCAL.get() == ctx) {
            LOCAL.remove();
        }
    }
}

// Stand-in for the APM agent: what an error is recorded with.
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
    public Throwable exception;
    public String message;
    public long txid;
    public int sql;

    public void setTraceCtx(TraceContext ctx) {
        txid = ctx.txid;
    }

    public void appendSql(int hash) {
        sql = hash;
    }
}

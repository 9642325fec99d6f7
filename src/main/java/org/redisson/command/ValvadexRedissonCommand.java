/*
 * Holds trace state for one Redis command: context, step, name and start time in nanoseconds. As a
 * BiConsumer, it reports completion through ValvadexRedissonTrace.complete, tagged VIA_PROMISE.
 */
package org.redisson.command;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class ValvadexRedissonCommand implements BiConsumer<Object, Throwable> {
    final TraceContext ctx;
    final SqlStepX step;
    final String name;
    final long nanoStart;
    final AtomicBoolean done = new AtomicBoolean(false);

    String dbc;
    AtomicInteger execs;
    int nodes;

    ValvadexRedissonCommand(TraceContext ctx, SqlStepX step, String name, long nanoStart) {
        this.ctx = ctx;
        this.step = step;
        this.name = name;
        this.nanoStart = nanoStart;
    }

    @Override
    public void accept(Object result, Throwable error) {
        // dbc is read when the callback fires, so a value set after construction is still passed
        // on.
        ValvadexRedissonTrace.complete(this, dbc, error, ValvadexRedissonTrace.VIA_PROMISE);
    }
}

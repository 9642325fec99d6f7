/*
 * Wraps executeAsync with batch tracing: ValvadexRedissonTrace.batchStart receives the options,
 * command and connection maps and executed flag. Then OriginMethod.call() yields the future, and
 * batchCall in a finally block receives the start token, that future and any thrown exception.
 * Tracing failures are swallowed so the caller's result or exception is unchanged.
 */
package org.redisson.command;

import java.util.Deque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.redisson.api.BatchOptions;
import org.redisson.api.BatchResult;
import org.redisson.api.RFuture;
import org.redisson.client.protocol.BatchCommandData;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public class CommandBatchService {

    private ConcurrentMap<?, ?> commands;
    private ConcurrentMap<?, ?> connections;
    private BatchOptions options;
    private AtomicBoolean executed;

    public RFuture<BatchResult<?>> executeAsync() {
        Object batch = null;
        try {
            // If batchStart throws, batch stays null and batchCall still runs with null.
            batch = ValvadexRedissonTrace.batchStart(options, commands, connections, executed);
        } catch (Throwable __apm_ignore){
        }
        RFuture<BatchResult<?>> result = null;
        // Only RuntimeException and Error are recorded here and rethrown; result stays null when
        // either occurs.
        Throwable thrown = null;
        try {
            result = OriginMethod.call();
      } catch (RuntimeException e) {
            thrown = e;
            throw e;
      } catch (Error e) {
            thrown = e;
            throw e;
      } finally {
            try {
            ValvadexRedissonTrace.batchCall(batch, result, thrown);
        } catch (Throwable __apm_ignore) {} }
        return result;
    }
    @Weaving public static class Entry{ Deque<BatchCommandData<?, ?>> commands; }
}

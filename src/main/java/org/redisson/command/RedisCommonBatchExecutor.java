/*
 * Wraps handleResult: ValvadexRedissonTrace.endBatch sees the attempt and connection futures
 * first, then enter and exit scope OriginMethod.call(), with exit running even if that call
 * throws. _commands gives tracing code the entry's command deque.
 */
package org.redisson.command;

import java.util.concurrent.CompletableFuture;

import org.redisson.client.RedisConnection;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public class RedisCommonBatchExecutor {

    private CommandBatchService.Entry entry;

    protected void handleResult(CompletableFuture<Void> attemptPromise, CompletableFuture<RedisConnection> connectionFuture) throws ReflectiveOperationException {
        try {
            ValvadexRedissonTrace.endBatch(this, attemptPromise, connectionFuture);
        } catch (Throwable __apm_ignore){
        }
        Object scope =null; try { scope = ValvadexRedissonTrace.enter(this); } catch (Throwable __apm_ignore){ }
        try {
            OriginMethod.call();
        } finally { try { ValvadexRedissonTrace.exit(scope); } catch (Throwable __apm_ignore) {} }
    }

    public Object _commands() {
        return entry.commands;
    }
}

/*
 * Wraps handleError so ValvadexRedissonTrace.queuedError sees the connection future and cause
 * before OriginMethod.call() runs; no enter/exit scope surrounds the call.
 */
package org.redisson.command;

import java.util.concurrent.CompletableFuture;

import org.redisson.client.RedisConnection;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public class RedisQueuedBatchExecutor<V, R> {

    protected void handleError(CompletableFuture<RedisConnection> connectionFuture, Throwable cause) {
        try {
            ValvadexRedissonTrace.queuedError(this, connectionFuture, cause);
        } catch (Throwable __apm_ignore){}
        OriginMethod.call();
    }
}

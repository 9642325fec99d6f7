/*
 * Hooks single-command execution into tracing. execute calls ValvadexRedissonTrace.start before
 * OriginMethod.call(). handleSuccess and handleError each call end first, then enter a scope
 * around OriginMethod.call() and exit it in a finally block. Every failure inside a tracing call
 * is caught and discarded. The _valvadex_ field holds per-command trace state.
 */
package org.redisson.command;

import java.util.concurrent.CompletableFuture;

import org.redisson.client.RedisConnection;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.connection.MasterSlaveEntry;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public class RedisExecutor<V, R> {
    RedisCommand<V> command;
    CompletableFuture<R> mainPromise;
    volatile int attempt;
    MasterSlaveEntry entry;
    public ValvadexRedissonCommand _valvadex_;


    public void execute() {
        try {
            ValvadexRedissonTrace.start(this);
        } catch (Throwable __apm_ignore) {
        }
        OriginMethod.call();
    }

    protected void handleSuccess(CompletableFuture<R> promise, CompletableFuture<RedisConnection> connectionFuture, R res) throws ReflectiveOperationException {
        try {
            // A null cause is what separates this success path from handleError's call to end.
            ValvadexRedissonTrace.end(this, connectionFuture, null);
        } catch (Throwable __apm_ignore) {
        }
        Object scope = null;
        try {
            scope = ValvadexRedissonTrace.enter(this);
        } catch (Throwable __apm_ignore) {
        }
        try {
            OriginMethod.call();
        } finally {
            try {
                ValvadexRedissonTrace.exit(scope);
            } catch (Throwable __apm_ignore) {
            }
        }
    }
    protected void handleError(CompletableFuture<RedisConnection> connectionFuture, Throwable cause) {
        try {
            ValvadexRedissonTrace.end(this, connectionFuture, cause);
        } catch (Throwable __apm_ignore) {
        }
        Object scope = null;
        try {
            scope = ValvadexRedissonTrace.enter(this);
        } catch (Throwable __apm_ignore) {
        }
        try {
            OriginMethod.call();
        } finally {
            try {
                ValvadexRedissonTrace.exit(scope);
            } catch (Throwable __apm_ignore) {
            }
        }
    }

    /**
     * Returns null, unlike the batch executor's version, which returns its command deque.
     */
    public Object _commands() {
        return null;
    }

    }

/*
 * Records Redis commands sent through Redisson as SQL-type profile steps on the active trace
 * context. Start hooks create a step and a tracking command object and attach it to the executor.
 * Completion can arrive from several places: a promise callback, the end or endBatch hooks, or the
 * batch hooks. Every path goes through doComplete, and its done flag lets only the first caller
 * record timing, error, meter and stat totals. For atomic MULTI/EXEC batches, batchStart registers
 * one shared command in BATCHES keyed by the executed flag, and each EXEC executor links to it in
 * linkExec. checkLastExec counts EXEC completions down per node, so the step closes on the last
 * EXEC or on the first error. When the calling thread has no context, a thread-local callback
 * context set by enter and restored by exit is used instead.
 */
package org.redisson.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.api.BatchOptions;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnection;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.misc.RedisURI;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.ProfileLargeCollector;
import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.ProfileSplitTxCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.redisson3_16_8.WeaveConf;
import valvadex.util.HashUtil;

/**
 * Redisson 명령 실행을 SQL step 으로 계측하는 헬퍼.
 *
 * <p>one-shot 명령은 {@link RedisExecutor} 의 {@code mainPromise} 완료 또는 end hook 에서 닫고,
 * queued 모드(REDIS_READ_ATOMIC / REDIS_WRITE_ATOMIC)의 MULTI/EXEC 묶음은 하나의 step 으로 묶어
 * EXEC 완료 시 닫는다. retry 시도(attempt != 0)는 추적하지 않는다.
 *
 * <p>추적 컨텍스트는 호출 스레드 컨텍스트를 우선하고, 없으면 {@link #enter} 로 설정된 callback
 * 컨텍스트를 쓴다. 누적은 항상 start 당시 보관된 TraceContext 로 한다.
 *
 * <p>모든 public 진입점은 {@link Throwable} 을 잡아 로깅 후 삼킨다.
 */
public final class ValvadexRedissonTrace {

    /** 완료 경로 표시 (디버그 로그용). */
    static final String VIA_SUCCESS = "handleSuccess";
    static final String VIA_ERROR = "handleError";
    static final String VIA_PROMISE = "mainPromise";
    static final String VIA_RESULT = "handleResult";

    /** 호출 스레드 컨텍스트. */
    private static final String CTX_THREAD = "thread";
    /** callback 컨텍스트. */
    private static final String CTX_CALLBACK = "callback";

    /**
     * 콜백 스레드에서 쓸 컨텍스트. {@link #enter} / {@link #exit} 가 설정하고 복원한다.
     */
    private static final ThreadLocal<TraceContext> CALLBACK = new ThreadLocal<TraceContext>();

    /** queued 모드의 executed 플래그 → ValvadexRedissonCommand 추적. (weak key) */
    private static final Map<AtomicBoolean, ValvadexRedissonCommand> BATCHES =
            Collections.synchronizedMap(new WeakHashMap<AtomicBoolean, ValvadexRedissonCommand>());

    /**
     * Used when no client or URI can be resolved; doComplete also treats this value as a cue to
     * prefer a batch's stored node address.
     */
    private static final String UNKNOWN_DBC = "redis://unknown";

    /**
     * Matched by exact, case-sensitive equality against RedisCommand.getName(); EXEC, WAIT,
     * WAITAOF and CLIENT REPLY are treated as wrappers and left out of batch names and parameter
     * lists.
     */
    private static final String PIPELINE = "PIPELINE";
    private static final String MULTI = "MULTI";
    private static final String EXEC = "EXEC";
    private static final String WAIT = "WAIT";
    private static final String WAITAOF = "WAITAOF";
    private static final String CLIENT = "CLIENT";
    private static final String REPLY = "REPLY";
    /** 파라미터 로그에 나열할 명령 이름 상한. */
    private static final int PARAM_MAX = 20;

    /** CommandData.getPromise 가 CompletableFuture 를 돌려줄 때만 queued batch 를 추적한다. */
    private static final boolean SUPPORTED = checkSupported();

    /**
     * Static hooks only; no instances are created.
     */
    private ValvadexRedissonTrace() {
    }

    /**
     * CommandData.getPromise 의 반환 타입이 CompletableFuture 인지 확인한다.
     */
    private static boolean checkSupported() {
        // Evaluated once, during class initialisation, through the SUPPORTED field; any reflection
        // failure leaves this false and makes doBatchStart a no-op.
        boolean supported = false;
        try {
            // The declared return type must be exactly CompletableFuture; a subtype or any other
            // type also counts as unsupported.
            supported = CommandData.class.getMethod("getPromise").getReturnType()
                    == CompletableFuture.class;
        } catch (Throwable e) {
            // 확인 실패 — queued batch 계측 비활성.
        }
        return supported;
    }

    /**
     * one-shot 명령 시작 시 호출된다.
     */
    public static void start(RedisExecutor<?, ?> executor) {
        try {
            // Skipped when tracing is off, when the executor already carries a command, on
            // retries, or when there is no live context.
            doStart(executor);
        } catch (Throwable t) {
            WeaveConf.error("start", t);
        }
    }

    /**
     * 명령 완료 시 호출된다.
     */
    public static void end(RedisExecutor<?, ?> executor, CompletableFuture<RedisConnection> connectionFuture,
            Throwable error) {
        try {
            // The connection future is used only to resolve the node address; a null error selects
            // the success label.
            doEnd(executor, connectionFuture, error);
        } catch (Throwable t) {
            WeaveConf.error("end", t);
        }
    }

    /**
     * batch 결과 처리 시 호출된다. 연결된 command 가 있으면 닫는다.
     */
    public static void endBatch(Object executor, CompletableFuture<?> attempt,
            CompletableFuture<RedisConnection> connectionFuture) {
        try {
            // The hook passes an untyped executor; anything other than a RedisExecutor throws
            // ClassCastException here, which the catch below logs.
            RedisExecutor<?, ?> batch = (RedisExecutor<?, ?>) executor;
            if (batch._valvadex_ != null) {
                // The error is taken from the attempt future. A cancellation is passed on as the
                // error itself, so here it closes the step as failed, unlike queuedError, which
                // skips cancellations. If doEnd already closed the command, the done flag makes
                // this call a no-op.
                doComplete(batch._valvadex_, dbc(batch, connectionFuture), cause(attempt), VIA_RESULT);
            }
        } catch (Throwable t) {
            WeaveConf.error("batch end", t);
        }
    }

    /**
     * queued 모드 batch 시작 hook.
     *
     * <p>queued 모드면 MULTI+EXEC 묶음을 하나의 {@link ValvadexRedissonCommand} 로 잡고,
     * {@code executed} 플래그를 키로 {@link #BATCHES} 에 등록한다.
     */
    public static Object batchStart(BatchOptions options, Map<?, ?> commands, Map<?, ?> connections,
            AtomicBoolean executed) {
        ValvadexRedissonCommand batch = null;
        try {
            // A null return means no batch tracking started; the caller is expected to hand this
            // value back to batchCall, which ignores null.
            batch = doBatchStart(options, commands, connections, executed);
        } catch (Throwable t) {
            WeaveConf.error("batch start", t);
        }
        return batch;
    }

    /**
     * batch 실행 결과 hook.
     */
    public static void batchCall(Object batch, Object result, Throwable thrown) {
        try {
            // The batch argument is the object returned by batchStart, or null.
            doBatchCall(batch, result, thrown);
        } catch (Throwable t) {
            WeaveConf.error("batch call", t);
        }
    }

    /**
     * queued batch 의 에러 경로 hook. 취소는 완료로 처리하지 않는다.
     */
    public static void queuedError(Object executor, CompletableFuture<RedisConnection> connectionFuture,
            Throwable cause) {
        try {
            // The cast to RedisExecutor is checked here, and the cast to BaseRedisBatchExecutor
            // inside doQueuedError; either failure is logged below.
            doQueuedError((RedisExecutor<?, ?>) executor, connectionFuture, cause);
        } catch (Throwable t) {
            WeaveConf.error("queued error", t);
        }
    }

    /**
     * 콜백 진입 시 command 의 컨텍스트를 활성화하고 이전 값을 돌려준다.
     */
    public static Object enter(Object executor) {
        // The previous value is read before doEnter runs, so exit can restore it even if doEnter
        // throws; it is typed Object to keep the hook signature free of agent types.
        TraceContext prev = CALLBACK.get();
        try {
            doEnter((RedisExecutor<?, ?>) executor);
        } catch (Throwable t) {
            WeaveConf.error("enter", t);
        }
        return prev;
    }

    /**
     * 콜백 종료 시 이전 컨텍스트를 복원한다.
     */
    public static void exit(Object prev) {
        try {
            doExit(prev);
        } catch (Throwable t) {
            WeaveConf.error("exit", t);
        }
    }

    /**
     * For a linked EXEC, checkLastExec may hold completion back until every node's EXEC has
     * succeeded; plain commands have no counter and pass straight through.
     */
    private static void doEnd(RedisExecutor<?, ?> executor, CompletableFuture<RedisConnection> connectionFuture,
            Throwable error) {
        ValvadexRedissonCommand command = executor._valvadex_;
        if (command == null || !checkLastExec(executor, command, error)) {
            return;
        }
        // Goes through complete rather than doComplete so that a failure while recording is logged
        // and swallowed.
        complete(command, dbc(executor, connectionFuture), error, error == null ? VIA_SUCCESS : VIA_ERROR);
    }

    private static void doBatchCall(Object batch, Object result, Throwable thrown) {
        // A null batch means batchStart declined to track this batch.
        if (batch == null) {
            return;
        }
        ValvadexRedissonCommand command = (ValvadexRedissonCommand) batch;
        // When the call returned a completion stage without throwing, the command is registered as
        // that stage's completion callback. Otherwise the command completes now with its stored
        // batch address, with thrown (possibly null) as the error.
        if (thrown == null && result instanceof CompletionStage<?>) {
            ((CompletionStage<?>) result).whenComplete(command);
            return;
        }
        complete(command, command.dbc, thrown, VIA_ERROR);
    }

    private static void doExit(Object prev) {
        // A null prev means no earlier callback context existed, so the thread-local entry is
        // removed instead of being set to null.
        if (prev == null) {
            CALLBACK.remove();
        } else {
            CALLBACK.set((TraceContext) prev);
        }
    }

    private static void doEnter(RedisExecutor<?, ?> executor) {
        ValvadexRedissonCommand command = executor._valvadex_;
        // A closed context is never reinstated on a callback thread.
        if (command == null || command.ctx.closed) {
            return;
        }
        // The callback context is set only when the thread has no local context, which matches the
        // priority used by context().
        if (TraceContextManager.getLocalContext() == null) {
            CALLBACK.set(command.ctx);
        }
    }

    /** 외부 완료 경로(callback 등)에서 호출된다. 예외는 잡아 삼킨다. */
    static void complete(ValvadexRedissonCommand command, String dbc, Throwable error, String via) {
        // Package-private so that completion callbacks outside this class can close a command.
        try {
            doComplete(command, dbc, error, via);
        } catch (Throwable t) {
            WeaveConf.error("complete", t);
        }
    }

    // ------------------------------------------------------------------
    // one-shot command (mainPromise)
    // ------------------------------------------------------------------

    private static void doStart(RedisExecutor<?, ?> executor) {
        // An executor that already carries a command is ignored, so each executor has at most one
        // step.
        if (!WeaveConf.trace_redisson_enabled || executor._valvadex_ != null) {
            return;
        }
        // Only attempt 0 creates a step; retry attempts create none.
        if (executor.attempt != 0) {
            if (WeaveConf.debug_redisson_enabled) {
                WeaveConf.debug(new StringBuilder("skip: reason=retry attempt=")
                        .append(executor.attempt)
                        .append(" thread=").append(Thread.currentThread().getName())
                        .toString());
            }
            return;
        }
        // Queued executors never get their own step. Only EXEC attaches to the shared batch
        // command; MULTI and the queued commands stay untracked.
        if (checkQueued(executor)) {
            linkExec(executor);
            return;
        }
        CompletableFuture<?> promise = executor.mainPromise;
        // 호출 스레드 컨텍스트를 우선하고, 없으면 callback 컨텍스트를 쓴다.
        TraceContext ctx = context();
        if (ctx == null) {
            if (WeaveConf.debug_redisson_enabled) {
                WeaveConf.debug(new StringBuilder("skip: reason=no-ctx name=")
                        .append(statement(executor))
                        .append(" thread=").append(Thread.currentThread().getName())
                        .toString());
            }
            return;
        }
        // For a single command, batchCommands returns null and batchParam therefore returns null.
        // So only multi-command executors carry a parameter text listing command names.
        String name = statement(executor);
        String param = ConfTrace.trace_sql_param_enabled ? batchParam(batchCommands(executor)) : null;
        SqlStepX step = createStep(ctx, name, param);
        // The nanoTime captured here is the base from which doComplete later derives the elapsed
        // milliseconds.
        ValvadexRedissonCommand command = new ValvadexRedissonCommand(ctx, step, name, System.nanoTime());
        // Stored on the executor so that end, endBatch and enter can find the same command later.
        executor._valvadex_ = command;
        // Without a promise, the step can only be closed by the end or endBatch hooks.
        if (promise != null) {
            // mainPromise 완료 시 command 가 step 을 닫는다.
            promise.whenComplete(command);
        }
        logStart(ctx, step, name, param);
    }

    // ------------------------------------------------------------------
    // queued batch (batch-level)
    // ------------------------------------------------------------------

    /**
     * queued 모드 batch 시작. 아직 실행되지 않은 batch 에 대해서만 MULTI+EXEC 묶음을 하나의
     * {@link ValvadexRedissonCommand} 로 잡고 {@code executed} 플래그를 키로
     * {@link #BATCHES} 에 넣는다. EXEC 실행 시 이 키로 같은 command 를 찾는다.
     */
    private static ValvadexRedissonCommand doBatchStart(BatchOptions options, Map<?, ?> commands, Map<?, ?> connections,
            AtomicBoolean executed) {
        // Proceeds only for the atomic execution modes, a batch whose executed flag is still
        // false, and non-null command and connection maps.
        if (!SUPPORTED || !WeaveConf.trace_redisson_enabled || !checkQueuedMode(options) || executed == null || executed.get()
                || commands == null || connections == null) {
            return null;
        }
        TraceContext ctx = context();
        if (ctx == null) {
            if (WeaveConf.debug_redisson_enabled) {
                WeaveConf.debug(new StringBuilder("skip: reason=no-ctx name=MULTI thread=")
                        .append(Thread.currentThread().getName())
                        .toString());
            }
            return null;
        }
        // Flattens the command lists of every entry; a value that is not a
        // CommandBatchService.Entry throws here, and batchStart logs it.
        List<Object> list = new ArrayList<Object>();
        for (Object entry : commands.values()) {
            list.addAll(((CommandBatchService.Entry) entry).commands);
        }
        // A batch with no commands gets no step and no BATCHES entry.
        if (list.isEmpty()) {
            return null;
        }
        // multi=true fixes the prefix at MULTI; for example, SET and SET give "MULTI SET", while
        // SET and GET give "MULTI".
        String name = batchStatement(list, true);
        String param = ConfTrace.trace_sql_param_enabled ? batchParam(list) : null;
        SqlStepX step = createStep(ctx, name, param);
        ValvadexRedissonCommand command = new ValvadexRedissonCommand(ctx, step, name, System.nanoTime());
        // The node count comes from the connections map; max(1, …) makes an empty map count as one
        // EXEC. With 3 nodes, execs starts at 3, the first two successful EXEC ends return false,
        // and the third closes the step.
        int nodes = Math.max(1, connections.size());
        command.nodes = nodes;
        // 노드마다 EXEC 가 하나씩 완료되므로 마지막 EXEC 에서 닫는다.
        command.execs = new AtomicInteger(nodes);
        // The lexicographically smallest node address is stored so that multi-node batches report
        // one stable address.
        command.dbc = nodeAddress(connections);
        // The key is held weakly, so an entry is dropped once its executed flag becomes
        // unreachable. Entries are removed explicitly on the last EXEC or on an error.
        BATCHES.put(executed, command);
        logStart(ctx, step, name, param);
        return command;
    }

    /** queued batch 실패 처리. 취소는 로그만 남기고 완료하지 않는다. */
    private static void doQueuedError(RedisExecutor<?, ?> executor, CompletableFuture<RedisConnection> connectionFuture,
            Throwable cause) {
        AtomicBoolean executed = ((BaseRedisBatchExecutor<?, ?>) executor).executed;
        // The executor's linked command (set only for EXEC) comes first. Otherwise the lookup by
        // executed flag lets an error on any queued command of the batch close the shared step.
        ValvadexRedissonCommand batch = executor._valvadex_;
        if (batch == null) {
            batch = BATCHES.get(executed);
        }
        if (batch == null) {
            return;
        }
        // A cancellation leaves both the BATCHES entry and the step open, so a later completion
        // can still close it.
        if (cause instanceof CancellationException) {
            if (WeaveConf.debug_redisson_enabled) {
                WeaveConf.debug(new StringBuilder("skip: reason=cancel name=")
                        .append(batch.name)
                        .append(" thread=").append(Thread.currentThread().getName())
                        .toString());
            }
            return;
        }
        // Unregisters the batch before completing it; the done flag also blocks any later
        // completion of this command.
        BATCHES.remove(executed);
        complete(batch, dbc(executor, connectionFuture), cause, VIA_ERROR);
    }

    /**
     * queued 모드 명령 중 EXEC 를 등록된 batch command 에 연결한다. 그 외 queued 명령은 추적하지 않는다.
     */
    private static void linkExec(RedisExecutor<?, ?> executor) {
        String name = executor.command.getName();
        ValvadexRedissonCommand batch = null;
        // Only EXEC is looked up; every other queued command resolves to null and gets no step.
        if (EXEC.equals(name)) {
            batch = BATCHES.get(((BaseRedisBatchExecutor<?, ?>) executor).executed);
        }
        // If EXEC finds no entry (batchStart declined, or the entry was already removed), the
        // executor stays untracked.
        if (batch != null) {
            executor._valvadex_ = batch;
        }
        if (WeaveConf.debug_redisson_enabled) {
            if (batch != null) {
                WeaveConf.debug(new StringBuilder("link: name=")
                        .append(batch.name)
                        .append(" via=EXEC")
                        .append(" txid=").append(batch.ctx.txid)
                        .append(" thread=").append(Thread.currentThread().getName())
                        .toString());
            } else {
                WeaveConf.debug(new StringBuilder("skip: reason=queued name=")
                        .append(name)
                        .append(" thread=").append(Thread.currentThread().getName())
                        .toString());
            }
        }
    }

    // ------------------------------------------------------------------
    // completion core
    // ------------------------------------------------------------------

    /**
     * 여러 노드의 EXEC 가 모두 성공할 때까지 완료를 미룬다. 마지막 EXEC 이거나 에러면 true.
     */
    private static boolean checkLastExec(RedisExecutor<?, ?> executor, ValvadexRedissonCommand command, Throwable error) {
        // Commands without a counter close immediately. Any error closes the whole batch on the
        // first failing node, and later EXECs then stop at the done flag.
        if (command.execs == null || error != null) {
            return true;
        }
        // The atomic decrement stays correct when node EXECs complete on different threads. With 2
        // nodes, the first success leaves 1 and returns false; the second leaves 0 and closes.
        int left = command.execs.decrementAndGet();
        if (left > 0) {
            if (WeaveConf.debug_redisson_enabled) {
                WeaveConf.debug(new StringBuilder("skip: reason=exec-pending name=")
                        .append(command.name)
                        .append(" left=").append(left)
                        .append(" txid=").append(command.ctx.txid)
                        .append(" thread=").append(Thread.currentThread().getName())
                        .toString());
            }
            return false;
        }
        // execs is set only by doBatchStart, whose command is linked only to queued batch
        // executors, so this cast matches the executor that reached here.
        BATCHES.remove(((BaseRedisBatchExecutor<?, ?>) executor).executed);
        return true;
    }

    /** 호출 스레드 컨텍스트, 없으면 callback 컨텍스트. 닫혀 있으면 null. */
    private static TraceContext context() {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            ctx = CALLBACK.get();
        }
        // A closed context is treated as absent, so no step is attached to a finished transaction.
        return ctx == null || ctx.closed ? null : ctx;
    }

    /** SqlStepX 생성 (one-shot/queued 공용). param 이 있으면 step.p2/pcrc 에 부착. */
    private static SqlStepX createStep(TraceContext ctx, String logical, String param) {
        SqlStepX step = new SqlStepX();
        // The step is identified by the hash of its logical name, and the name text is registered
        // under that hash.
        step.hash = HashUtil.hash(logical);
        DataTextAgent.SQL.add(step.hash, logical);
        step.xtype = 48;
        // start_time is measured relative to the context's elapsed time, not the wall clock.
        step.start_time = ctx.getElapsedTime();
        // Parameter bytes and their checksum are attached only when a parameter text was built.
        if (param != null) {
            BYTE crc = new BYTE();
            step.p2 = TraceSQL.toParamBytes(param, crc);
            step.pcrc = crc.value;
        }
        addStep(ctx, step);
        return step;
    }

    /** SQL 계열(MeterSQL/StatSql/SqlStepX)을 닫는다. command 당 한 번만 기록한다. */
    private static void doComplete(ValvadexRedissonCommand command, String dbc, Throwable error, String via) {
        if (command == null) {
            return;
        }
        // The first caller wins the compare-and-set among the promise callback, end, endBatch,
        // batchCall and queuedError; every later caller only logs and returns.
        if (!command.done.compareAndSet(false, true)) {
            if (WeaveConf.debug_redisson_enabled) {
                WeaveConf.debug(new StringBuilder("skip: reason=already-ended name=")
                        .append(command.name)
                        .append(" via=").append(via)
                        .append(" thread=").append(Thread.currentThread().getName())
                        .toString());
            }
            return;
        }
        TraceContext ctx = command.ctx;
        SqlStepX step = command.step;
        // Nanoseconds are truncated to whole milliseconds; for example, 2,500,000 ns becomes 2.
        step.elapsed = (int) ((System.nanoTime() - command.nanoStart) / 1_000_000L);

        String address = dbc;
        // The stored batch address replaces the given one when the batch spans several nodes, so
        // every EXEC reports the same address whichever node finished last. It also replaces the
        // given one when that address is null or unknown.
        if (command.dbc != null && (command.nodes > 1 || address == null || UNKNOWN_DBC.equals(address))) {
            address = command.dbc;
        }
        if (address == null) {
            address = UNKNOWN_DBC;
        }
        step.dbc = HashUtil.hash(address);
        DataTextAgent.dbc(step.dbc, address);

        // On error, the step stores the id returned by StatError, and the non-zero check below
        // turns that id into the error flag for meter and stat totals.
        if (error != null) {
            ErrorArg arg = new ErrorArg();
            arg.exception = error;
            arg.message = error.getMessage();
            arg.setTraceCtx(ctx);
            arg.appendSql(step.hash);
            step.error = StatError.getInstance().addError(arg);
            ctx.handleSqlErrorStack(error);
        }

        MeterSQL.getInstance().add(step.dbc, step.elapsed, step.error != 0);
        // SQL 누적은 command 가 보관한 start 컨텍스트로 직접 수행한다.
        StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, step.dbc, step.hash, step.elapsed, step.error != 0);
        ctx.sql_count++;
        ctx.sql_time += step.elapsed;

        // Depending on the collector, this adds the finished step, pops a dropped one, or leaves a
        // step that was already added at start.
        completeStep(ctx, step);
        if (WeaveConf.debug_redisson_enabled) {
            WeaveConf.debug(new StringBuilder("end: name=").append(command.name)
                    .append(" via=").append(via)
                    .append(" elapsed=").append(step.elapsed)
                    .append(" dbc=").append(address)
                    .append(" error=").append(error == null ? "none" : error.getClass().getName())
                    .append(" txid=").append(ctx.txid)
                    .append(" closed=").append(ctx.closed)
                    .append(" thread=").append(Thread.currentThread().getName())
                    .toString());
        }
    }

    // ------------------------------------------------------------------
    // metadata extraction
    // ------------------------------------------------------------------

    /** 명령의 로그 이름 (예: "GET", "TIME"). 단일 명령이 없으면 batch 이름. */
    private static String statement(RedisExecutor<?, ?> executor) {
        // For batch executors without a single command, multi=false gives "PIPELINE" unless a
        // MULTI command appears in the list.
        if (executor.command != null) {
            return executor.command.getName();
        }
        return batchStatement(executor._commands(), false);
    }

    /**
     * Returns null for single commands, which leaves them without a parameter text.
     */
    private static Object batchCommands(RedisExecutor<?, ?> executor) {
        return executor.command == null ? executor._commands() : null;
    }

    private static boolean checkQueued(RedisExecutor<?, ?> executor) {
        // Only RedisQueuedBatchExecutor counts as queued; other batch executors follow the
        // one-shot path under a PIPELINE or MULTI name.
        return (Object) executor instanceof RedisQueuedBatchExecutor;
    }

    private static boolean checkQueuedMode(BatchOptions options) {
        // Null options count as non-atomic, so batchStart tracks nothing.
        if (options == null) {
            return false;
        }
        BatchOptions.ExecutionMode mode = options.getExecutionMode();
        return mode == BatchOptions.ExecutionMode.REDIS_READ_ATOMIC
                || mode == BatchOptions.ExecutionMode.REDIS_WRITE_ATOMIC;
    }

    /** 연결 노드 주소 중 사전순으로 가장 작은 주소를 쓴다. */
    private static String nodeAddress(Map<?, ?> connections) {
        String dbc = null;
        for (Object node : connections.keySet()) {
            String text = text(((MasterSlaveEntry) node).getClient());
            if (dbc == null || text.compareTo(dbc) < 0) {
                dbc = text;
            }
        }
        return dbc;
    }

    /**
     * 배치 계측 이름. MULTI 포함이면 "MULTI", 아니면 "PIPELINE", 명령이 모두 같으면 그 이름을 붙인다. wrapper 제외.
     */
    private static String batchStatement(Object commands, boolean multi) {
        String prefix = multi ? MULTI : PIPELINE;
        // Anything that is not a collection yields only the prefix.
        if (!(commands instanceof Collection<?>)) {
            return prefix;
        }
        String common = null;
        boolean same = true;
        for (Object o : (Collection<?>) commands) {
            RedisCommand<?> command = ((CommandData<?, ?>) o).getCommand();
            String name = command.getName();
            // A MULTI command switches the prefix and does not count toward the common name.
            if (MULTI.equals(name)) {
                prefix = MULTI;
                continue;
            }
            if (checkWrapper(command)) {
                continue;
            }
            if (common == null) {
                common = name;
            } else if (!common.equals(name)) {
                same = false;
            }
        }
        // [MULTI, SET, SET, EXEC] with multi=false gives "MULTI SET" and [GET, SET] gives
        // "PIPELINE"; a list holding only wrappers gives the prefix alone.
        return common != null && same ? prefix + ' ' + common : prefix;
    }

    /** 파라미터 텍스트(명령 이름 나열, ≤{@value #PARAM_MAX}건, wrapper 제외). */
    private static String batchParam(Object commands) {
        if (!(commands instanceof Collection<?>)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        int rest = 0;
        for (Object o : (Collection<?>) commands) {
            RedisCommand<?> command = ((CommandData<?, ?>) o).getCommand();
            if (MULTI.equals(command.getName()) || checkWrapper(command)) {
                continue;
            }
            // The first PARAM_MAX names are listed and the rest are only counted; 23 commands give
            // 20 names followed by ", ... (+3)".
            if (shown < PARAM_MAX) {
                if (shown > 0) {
                    sb.append(", ");
                }
                sb.append(command.getName());
                shown++;
            } else {
                rest++;
            }
        }
        if (rest > 0) {
            sb.append(", ... (+").append(rest).append(')');
        }
        // Null when nothing was listed, so no parameter bytes are attached to the step.
        return shown == 0 ? null : sb.toString();
    }

    private static boolean checkWrapper(RedisCommand<?> command) {
        String name = command.getName();
        // CLIENT counts as a wrapper only with the REPLY subcommand.
        return EXEC.equals(name) || WAIT.equals(name) || WAITAOF.equals(name)
                || (CLIENT.equals(name) && REPLY.equals(command.getSubName()));
    }

    /**
     * 예외로 완료된 future 의 원인을 꺼낸다. 취소면 CancellationException 자체를 돌려준다.
     */
    private static Throwable cause(CompletableFuture<?> promise) {
        Throwable cause = null;
        // Only exceptionally completed futures are examined. getNow throws CompletionException
        // wrapping the cause, or CancellationException for a cancelled future; a normal completion
        // yields null.
        if (promise != null && promise.isCompletedExceptionally()) {
            try {
                promise.getNow(null);
            } catch (CompletionException e) {
                cause = e.getCause();
            } catch (CancellationException e) {
                cause = e;
            }
        }
        return cause;
    }

    /**
     * DB 연결 주소 string(스키마://호스트:포트/db). 예외 시 unknown fallback.
     */
    private static String dbc(RedisExecutor<?, ?> executor, CompletableFuture<RedisConnection> connectionFuture) {
        // Any failure while resolving the client falls back to the unknown address.
        String dbc = UNKNOWN_DBC;
        try {
            dbc = text(client(executor, connectionFuture));
        } catch (Throwable t) {
            WeaveConf.error("dbc", t);
        }
        return dbc;
    }

    private static RedisClient client(RedisExecutor<?, ?> executor, CompletableFuture<RedisConnection> connectionFuture) {
        RedisClient client = null;
        // The connection's client is used only if the future completed normally; otherwise the
        // executor entry's client is used.
        if (connectionFuture != null && connectionFuture.isDone() && !connectionFuture.isCompletedExceptionally()) {
            RedisConnection connection = connectionFuture.getNow(null);
            if (connection != null) {
                client = connection.getRedisClient();
            }
        }
        if (client == null && executor.entry != null) {
            client = executor.entry.getClient();
        }
        return client;
    }

    /** DB 연결 주소 string. client 또는 주소가 null 이면 unknown fallback. */
    private static String text(RedisClient client) {
        String dbc = UNKNOWN_DBC;
        if (client != null) {
            RedisClientConfig config = client.getConfig();
            RedisURI uri = config.getAddress();
            if (uri != null) {
                dbc = new StringBuilder(String.valueOf(uri.getScheme()))
                        .append("://").append(uri.getHost())
                        .append(':').append(uri.getPort())
                        .append('/').append(config.getDatabase())
                        .toString();
            }
        }
        return dbc;
    }

    private static void logStart(TraceContext ctx, SqlStepX step, String name, String param) {
        if (!WeaveConf.debug_redisson_enabled) {
            return;
        }
        // Identity comparison with the thread's local context tells whether the step was opened on
        // the calling thread or on a callback thread.
        String from = TraceContextManager.getLocalContext() == ctx ? CTX_THREAD : CTX_CALLBACK;
        WeaveConf.debug(new StringBuilder("start: name=").append(name)
                .append(" txid=").append(ctx.txid)
                .append(" start_time=").append(step.start_time)
                .append(" index=").append(step.index)
                .append(" drop=").append(step.drop)
                .append(" ctx=").append(from)
                .append(" thread=").append(Thread.currentThread().getName())
                .toString());
        if (param != null) {
            WeaveConf.debug(new StringBuilder("param: name=").append(name)
                    .append(" txid=").append(ctx.txid)
                    .append(" text=").append(param)
                    .toString());
        }
    }

    private static void addStep(TraceContext ctx, SqlStepX step) {
        // For collectors that add at start, index is preset to -1. If add leaves it negative on a
        // ProfileNormalCollector, the step is flagged drop and popped again in completeStep.
        if (!checkAddAtCompletion(ctx)) {
            step.index = -1;
            ctx.profile.add(step);
            if (step.index < 0 && ctx.profile instanceof ProfileNormalCollector) {
                step.drop = true;
            }
        }
    }

    private static void completeStep(TraceContext ctx, SqlStepX step) {
        // Large and split collectors receive the step only now, with its final elapsed time and
        // error; other collectors already hold it from start.
        if (step.drop) {
            ctx.profile.pop(step);
        } else if (checkAddAtCompletion(ctx)) {
            ctx.profile.add(step);
        }
    }

    /**
     * 대용량/분할 수집기는 step 을 완료 시점에 추가한다.
     */
    private static boolean checkAddAtCompletion(TraceContext ctx) {
        return ctx.profile instanceof ProfileLargeCollector || ctx.profile instanceof ProfileSplitTxCollector;
    }
}

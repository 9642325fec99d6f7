/*
 * Checks how Redisson work is tied to a transaction when it does not run on the caller's thread.
 * It covers a command issued from a completion callback on Redisson's netty thread, and the debug
 * log lines for start, end, link and skip. It also covers collectors that take a step only when
 * the step ends, and a step that the normal collector gives no index. Transactions are started and
 * ended on the test thread, either through TraceContextManager directly or through trace, and
 * steps are read from ctx.profile afterwards.
 */
package valvadex.redisson3_16_8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.BatchOptions.ExecutionMode;
import org.redisson.api.RBatch;

import valvadex.agent.trace.ProfileCollector;
import valvadex.agent.trace.ProfileLargeCollector;
import valvadex.agent.trace.ProfileSplitTxCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/** Jobs 6-8: the callback context, the debug log and the collectors. */
class ContextTest extends TracedRedisson {

    /** Sets a key in the callback of a poll that ends only after the callback is attached, on Redisson's thread. */
    static void pollThenSet(List<Object> seen) {
        // pollAsync waits up to 1 s, and the queue gets its value only after thenCompose is
        // attached, so the callback runs when the reply arrives, on the thread that delivers it.
        CompletableFuture<?> poll = redis.getBlockingQueue("cb-queue").pollAsync(1, TimeUnit.SECONDS).thenCompose(v -> {
            seen.add(Thread.currentThread());
            // Records the callback thread's local context, to show that the link to the
            // transaction does not come from a thread-local there.
            seen.add(TraceContextManager.getLocalContext());
            return redis.getBucket("cb").setAsync(v);
        }).toCompletableFuture();
        // The RPUSH of add releases the pending BLPOP.
        redis.getQueue("cb-queue").add("from callback");
        // join keeps the caller waiting until the callback's SET has completed.
        poll.join();
    }

    @Test
    void aCallInACompletionCallbackIsRecordedInTheCallersTransaction() {
        List<Object> seen = new ArrayList<Object>();
        // ctx stays open during the untraced run as well, so any step wrongly tied to it would
        // show up in names(ctx).
        TraceContext ctx = TraceContextManager.startTrace("callback");
        try {
            pollThenSet(seen);
            // The same untraced, from a thread without a transaction, records nothing afterwards.
            CompletableFuture.runAsync(() -> pollThenSet(new ArrayList<Object>())).join();
        } finally {
            TraceContextManager.endTrace(ctx);
        }
        // The callback ran on Redisson's netty thread and saw no local context there, yet its SET
        // is recorded below.
        assertTrue(((Thread) seen.get(0)).getName().startsWith("redisson-netty"), seen.toString());
        assertNull(seen.get(1));
        // Exactly three names: the untraced run, whose callback uses the same single netty thread,
        // adds nothing.
        assertEquals(Arrays.asList("BLPOP", "RPUSH", "SET"), names(ctx));
    }

    @Test
    void theDebugLogTellsStartLinkEndAndSkip() throws Exception {
        List<String> lines;
        try {
            setting("debug_redisson_enabled", true);
            // logOf returns only the lines these calls add to the log file.
            lines = logOf(() -> {
                trace(() -> {
                    redis.getBucket("debug").set("1");
                    RBatch batch = batch(redis, ExecutionMode.REDIS_WRITE_ATOMIC);
                    batch.getBucket("debug").setAsync("2");
                    batch.execute();
                });
                // A GET outside any transaction gives the skip line with reason no-ctx.
                redis.getBucket("debug").get();
            });
        } finally {
            clearSetting("debug_redisson_enabled");
        }
        assertTrue(lines.stream().anyMatch(l -> l.contains("[Redisson] start: name=SET ")), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.contains("[Redisson] end: name=SET ")), lines::toString);
        // The atomic batch logs a link for its MULTI SET step, which EXEC closes.
        assertTrue(lines.stream().anyMatch(l -> l.contains("[Redisson] link: name=MULTI SET via=EXEC")), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.contains("[Redisson] skip: reason=no-ctx name=GET")), lines::toString);

        // With the setting cleared, a traced GET adds no line at all.
        assertEquals(Arrays.asList(), logOf(() -> trace(() -> redis.getBucket("debug").get())));
    }

    @Test
    void largeAndSplitCollectorsTakeStepsWhenTheyEnd() {
        // Runs the same pending-poll check for each collector that takes a step only when it ends.
        for (ProfileCollector collector : new ProfileCollector[] {new ProfileLargeCollector(), new ProfileSplitTxCollector()}) {
            TraceContext ctx = trace(() -> {
                // Replaces the transaction's collector before any command, so the BLPOP goes to
                // it.
                TraceContextManager.getLocalContext().profile = collector;
                // Nothing is added to the queue named empty, so the BLPOP stays pending until its
                // 1 s timeout.
                CompletableFuture<?> poll = redis.getBlockingQueue("empty").pollAsync(1, TimeUnit.SECONDS).toCompletableFuture();
                // While the BLPOP is pending, this collector holds no step.
                assertEquals(Arrays.asList(), collector.getSteps());
                poll.join();
            });
            // Once join has returned, the ended BLPOP is there.
            assertEquals(Arrays.asList("BLPOP"), names(ctx));
        }
        TraceContext normal = trace(() -> {
            CompletableFuture<?> poll = redis.getBlockingQueue("empty").pollAsync(1, TimeUnit.SECONDS).toCompletableFuture();
            // The normal collector already lists the step while the BLPOP is still pending.
            assertEquals(Arrays.asList("BLPOP"), names(TraceContextManager.getLocalContext()));
            poll.join();
        });
        // It is the first step, so it gets index 0.
        assertEquals(0, normal.profile.getSteps().get(0).index);
    }

    @Test
    void aStepTheNormalCollectorGaveNoIndexIsPoppedWhenItEnds() {
        TraceContext ctx;
        try {
            // Only the first step gets an index.
            setting("profile_step_max", 1);
            ctx = trace(() -> {
                redis.getBucket("limit").set("1");
                redis.getBucket("limit").get();
            });
        } finally {
            clearSetting("profile_step_max");
        }
        List<SqlStepX> steps = ctx.profile.getSteps();
        // The GET ends with no index and is popped, so only the SET is left, and it is not marked
        // dropped.
        assertEquals(Arrays.asList("SET"), names(ctx));
        assertFalse(steps.get(0).drop);
        // Both calls are still counted, even though only one step was kept.
        assertEquals(2, ctx.sql_count);
    }
}

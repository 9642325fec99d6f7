/*
 * Runs Redisson batches on the shared standalone and cluster clients inside test transactions and
 * checks the steps recorded for them. A pipeline gives one step per node, named PIPELINE plus the
 * command when every queued command is the same. An atomic batch gives a single MULTI step, even
 * across three masters. A failed atomic batch closes its step with the error. Each test reads the
 * trace back through the helpers of TracedRedisson: names for step texts, address for the node and
 * sql_count for the counted calls.
 */
package valvadex.redisson3_16_8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.redisson.api.BatchOptions.ExecutionMode;
import org.redisson.api.RBatch;
import org.redisson.client.RedisException;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

/** Jobs 4 and 5: pipelines and atomic batches, on the standalone server and on the cluster. */
class BatchTest extends TracedRedisson {
    /** Keys whose hash tags fall on the masters 7000, 7001 and 7002. */
    static final List<String> NODE_KEYS = Arrays.asList("{b}key", "{c}key", "{a}key");

    /**
     * Queues two GETs on the standalone server, so both go to one node in one batch; the pipeline
     * test and the read-atomic test both use it.
     */
    static void twoGets(ExecutionMode mode) {
        RBatch batch = batch(redis, mode);
        batch.getBucket("a1").getAsync();
        batch.getBucket("a2").getAsync();
        batch.execute();
    }

    @Test
    void aPipelineIsOneStepPerNodeNamedByItsCommands() {
        TraceContext gets = trace(() -> twoGets(ExecutionMode.IN_MEMORY));
        assertEquals(Arrays.asList("PIPELINE GET"), names(gets));
        assertEquals("redis://127.0.0.1:6379/0", address(gets.profile.getSteps().get(0)));
        // Two queued GETs count as one call, since the whole pipeline is a single step.
        assertEquals(1, gets.sql_count);

        TraceContext mixed = trace(() -> {
            RBatch batch = batch(redis, ExecutionMode.IN_MEMORY);
            batch.getBucket("p1").setAsync("1");
            batch.getBucket("p2").getAsync();
            batch.execute();
        });
        // A SET and a GET have no command in common, so the step is named PIPELINE alone.
        assertEquals(Arrays.asList("PIPELINE"), names(mixed));

        TraceContext nodes = trace(() -> {
            RBatch batch = batch(cluster, ExecutionMode.IN_MEMORY);
            NODE_KEYS.forEach(key -> batch.getBucket(key).setAsync("v"));
            batch.execute();
        });
        // Each key hashes to a different master, so the three SETs split into three pipelines,
        // each its own step named PIPELINE SET.
        assertEquals(Collections.nCopies(3, "PIPELINE SET"), names(nodes));
        // The three steps may end in any order, so their addresses are sorted before comparing.
        assertEquals(Arrays.asList("redis://127.0.0.1:7000/0", "redis://127.0.0.1:7001/0", "redis://127.0.0.1:7002/0"),
                nodes.profile.getSteps().stream().map(TracedRedisson::address).sorted().collect(Collectors.toList()));
    }

    @Test
    void aPipelineListsAtMostTwentyCommandNames() {
        try {
            // The list of command names is read from the step's parameter, which this setting
            // turns on.
            setting("trace_sql_param_enabled", true);
            TraceContext ctx = trace(() -> {
                RBatch batch = batch(redis, ExecutionMode.IN_MEMORY);
                for (int i = 0; i < 25; i++) {
                    batch.getBucket("p" + i).getAsync();
                }
                batch.execute();
            });
            // 25 GETs give the first 20 names, then "... (+5)" for the 25 - 20 that are left out.
            assertEquals(String.join(", ", Collections.nCopies(20, "GET")) + ", ... (+5)",
                    param(ctx.profile.getSteps().get(0)));
        } finally {
            // Cleared in finally so that a failed assertion does not leave parameters on for later
            // tests.
            clearSetting("trace_sql_param_enabled");
        }
    }

    @Test
    void anAtomicBatchIsOneStep() {
        TraceContext write = trace(() -> {
            RBatch batch = batch(redis, ExecutionMode.REDIS_WRITE_ATOMIC);
            batch.getBucket("a1").setAsync("1");
            batch.getBucket("a2").setAsync("2");
            batch.execute();
        });
        assertEquals(Arrays.asList("MULTI SET"), names(write));
        // Two SETs inside one MULTI/EXEC still count as one call.
        assertEquals(1, write.sql_count);
        assertEquals("redis://127.0.0.1:6379/0", address(write.profile.getSteps().get(0)));

        TraceContext read = trace(() -> twoGets(ExecutionMode.REDIS_READ_ATOMIC));
        assertEquals(Arrays.asList("MULTI GET"), names(read));
    }

    @Test
    void anAtomicBatchOnThreeMastersIsOneStepClosedByTheLastExec() throws Exception {
        // The batch is built before the trace starts, so only execute runs inside the transaction.
        RBatch batch = batch(cluster, ExecutionMode.REDIS_WRITE_ATOMIC);
        NODE_KEYS.forEach(key -> batch.getBucket(key).setAsync("v"));
        Thread.sleep(50);
        // Holds 7002, the master of {a}key, for 300 ms, so its EXEC answers after the other two.
        pause(7002, 300);
        TraceContext ctx = trace(batch::execute);

        assertEquals(Arrays.asList("MULTI SET"), names(ctx));
        // The step carries the address of 7000, the master of the first key, and not that of the
        // delayed 7002.
        assertEquals("redis://127.0.0.1:7000/0", address(ctx.profile.getSteps().get(0)));
        // At least 200 of the 300 paused milliseconds must fall inside the step, which holds only
        // if the step ends with the delayed EXEC and not with the first one.
        assertTrue(ctx.profile.getSteps().get(0).elapsed >= 200);
        assertEquals(1, ctx.sql_count);
    }

    @Test
    void aFailedAtomicBatchClosesItsStepWithTheError() {
        // A plain string under this key makes the RPUSH of addAsync fail with WRONGTYPE inside the
        // batch.
        redis.getBucket("atomic-text").set("not a list");
        // assertThrows runs inside trace, so the exception is caught there and trace still returns
        // the ended context.
        TraceContext ctx = trace(() -> assertThrows(RedisException.class, () -> {
            RBatch batch = batch(redis, ExecutionMode.REDIS_WRITE_ATOMIC);
            batch.getBucket("a1").setAsync("1");
            batch.getList("atomic-text").addAsync("x");
            batch.execute();
        }));
        List<SqlStepX> steps = ctx.profile.getSteps();
        // SET and RPUSH differ, so the step is named MULTI alone.
        assertEquals(Arrays.asList("MULTI"), names(ctx));
        assertNotEquals(0, steps.get(0).error);
        assertNotNull(ctx.error);
        assertTrue(ctx.error.getMessage().contains("WRONGTYPE"));
    }
}

/*
 * Checks single commands on the shared standalone client. The plug-in's settings are logged once
 * and re-read after a change. Each sync or async call records one counted step, and it feeds the
 * SQL meter and the per-command stats only inside a transaction. A command retried after timeouts
 * stays one step. A refused command puts its error on the step, on the transaction and in the
 * error stats. The counters are process-wide singletons that earlier tests also raise, so each
 * test compares against values it read first.
 */
package valvadex.redisson3_16_8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

/** Jobs 1-3: the settings, one command, a failing command. */
class CommandTest extends TracedRedisson {

    @Test
    void settingsAreLoggedOnceAndReReadWhenTheyChange() throws Exception {
        // Loads WeaveConf in case nothing loaded it yet; a class initializes only once, so the log
        // must hold exactly one loaded line however many tests ran before.
        Class.forName("valvadex.redisson3_16_8.WeaveConf");
        assertEquals(1, log().stream().filter(l -> l.contains("[Redisson] loaded weaving@redisson-3.16.8: ")).count());
        try {
            setting("trace_redisson_enabled", false);
            // With tracing off, a SET inside a transaction leaves no step.
            assertEquals(Collections.emptyList(), names(trace(() -> redis.getBucket("conf").set("off"))));
        } finally {
            clearSetting("trace_redisson_enabled");
        }
        // After clearSetting reloads the settings, the same SET is traced again, so the value is
        // re-read and not fixed when the class loads.
        assertEquals(Arrays.asList("SET"), names(trace(() -> redis.getBucket("conf").set("on"))));
    }

    @Test
    void syncAndAsyncCallsRecordOneCountedStepEach() throws Exception {
        MeterSQL meter = MeterSQL.getInstance();
        long meterCount = meter.count;
        long[] setStat = StatSql.getInstance().stats.get(HashUtil.hash("SET"));
        // No SET may have been recorded yet in this JVM, so a missing entry counts as zero.
        long setCount = setStat == null ? 0 : setStat[0];

        TraceContext ctx = trace(() -> {
            redis.getBucket("one").set("1");
            // getAsync joined on the test thread still records its step in this transaction.
            assertEquals("1", redis.getBucket("one").getAsync().toCompletableFuture().join());
        });

        assertEquals(Arrays.asList("SET", "GET"), names(ctx));
        for (SqlStepX step : ctx.profile.getSteps()) {
            assertEquals("redis://127.0.0.1:6379/0", address(step));
            assertEquals(0, step.error);
        }
        assertEquals(2, ctx.sql_count);
        assertEquals(meterCount + 2, meter.count);
        // Only the SET raises the SET entry; the GET is counted under its own hash.
        assertEquals(setCount + 1, StatSql.getInstance().stats.get(HashUtil.hash("SET"))[0]);

        // A SET outside any transaction must leave the meter unchanged.
        redis.getBucket("one").set("outside");
        assertEquals(meterCount + 2, meter.count);
    }

    @Test
    void aRetriedCommandIsOneStep() throws Exception {
        Config config = new Config().setCodec(StringCodec.INSTANCE);
        // The pause holds every client of 6379, but only this separate client carries the 200 ms
        // timeout and 5 retries, so the shared client's settings stay as they are.
        config.useSingleServer().setAddress("redis://127.0.0.1:6379")
                .setTimeout(200).setRetryAttempts(5).setRetryInterval(100);
        RedissonClient client = Redisson.create(config);
        try {
            // Connects and stores the value before the pause, so the traced GET has something to
            // read.
            client.getBucket("retry").set("warm");
            // 700 ms is longer than the 200 ms timeout, so the traced GET times out at least once
            // before a retry gets the answer.
            pause(6379, 700);

            TraceContext ctx = trace(() -> assertEquals("warm", client.getBucket("retry").get()));

            assertEquals(Arrays.asList("GET"), names(ctx));
            assertEquals(1, ctx.sql_count);
            // The one step spans the retries, so it lasts at least one 200 ms timeout.
            assertTrue(ctx.profile.getSteps().get(0).elapsed >= 200);
        } finally {
            client.shutdown();
        }
    }

    @Test
    void aRefusedCommandCarriesTheError() {
        redis.getBucket("text").set("not a list");
        // Sizes are read first, so the new error is the entry at index errors.
        int errors = StatError.getInstance().errors.size();
        long meterErrors = MeterSQL.getInstance().errors;

        TraceContext ctx = trace(() -> assertThrows(RedisException.class, () -> redis.getList("text").add("x")));

        SqlStepX step = ctx.profile.getSteps().get(0);
        assertEquals(Arrays.asList("RPUSH"), names(ctx));
        assertNotEquals(0, step.error);
        assertNotNull(ctx.error);
        assertTrue(ctx.error.getMessage().contains("WRONGTYPE"));
        assertEquals(errors + 1, StatError.getInstance().errors.size());
        // The recorded error is tied to this transaction's txid.
        assertEquals(ctx.txid, StatError.getInstance().errors.get(errors).txid);
        assertEquals(meterErrors + 1, MeterSQL.getInstance().errors);
    }
}

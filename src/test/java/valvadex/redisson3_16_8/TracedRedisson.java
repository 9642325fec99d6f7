/*
 * Holds two Redisson clients that every test class shares, one on the standalone server at 6379
 * and one on the cluster reached through 7000, plus helpers that run calls in a transaction and
 * read back what was recorded. A test wraps its calls in trace, then turns step hashes into text
 * through the agent's DataTextAgent tables. Settings go through system properties followed by
 * Configure.reload, and tests clear them in finally blocks so later tests see the defaults. pause
 * and logOf act on the real servers and on the log file named by log_file.
 */
package valvadex.redisson3_16_8;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.redisson.Redisson;
import org.redisson.api.BatchOptions;
import org.redisson.api.BatchOptions.ExecutionMode;
import org.redisson.api.RBatch;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/** Woven Redisson clients on the servers that redis-start.sh starts, and what a test reads of a trace. */
abstract class TracedRedisson {
    static final RedissonClient redis = standalone();
    static final RedissonClient cluster = cluster();

    /** One netty thread, so that every callback of this client runs on the same Redisson thread. */
    private static RedissonClient standalone() {
        // StringCodec keeps values as plain strings, so tests compare them with string literals.
        Config config = new Config().setCodec(StringCodec.INSTANCE).setNettyThreads(1);
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        return Redisson.create(config);
    }

    private static RedissonClient cluster() {
        Config config = new Config().setCodec(StringCodec.INSTANCE);
        // One seed node is enough; Redisson finds the other masters of the cluster through it.
        config.useClusterServers().addNodeAddress("redis://127.0.0.1:7000");
        return Redisson.create(config);
    }

    static RBatch batch(RedissonClient client, ExecutionMode mode) {
        return client.createBatch(BatchOptions.defaults().executionMode(mode));
    }

    /** Runs the calls in a transaction of the test's thread and returns it, ended. */
    static TraceContext trace(Runnable calls) {
        // The trace is ended in finally so a throwing call leaves no open transaction on the
        // thread. The exception then propagates and ctx is never returned, which is why tests put
        // assertThrows inside the runnable.
        TraceContext ctx = TraceContextManager.startTrace("test");
        try {
            calls.run();
        } finally {
            TraceContextManager.endTrace(ctx);
        }
        return ctx;
    }

    static List<String> names(TraceContext ctx) {
        // Maps each step's hash to its registered text, such as PIPELINE GET; a hash with no
        // registered text gives null.
        return ctx.profile.getSteps().stream().map(s -> DataTextAgent.SQL.get(s.hash)).collect(Collectors.toList());
    }

    static String address(SqlStepX step) {
        return DataTextAgent.DBC.get(step.dbc);
    }

    static String param(SqlStepX step) {
        // p2 holds parameter bytes only when the step recorded a parameter.
        return step.p2 == null ? null : new String(step.p2, StandardCharsets.UTF_8);
    }

    /** Sets one of the agent's settings and tells the observers, as the agent does when they change. */
    static void setting(String key, Object value) {
        System.setProperty(key, String.valueOf(value));
        // The reload is what makes the new value take effect; setting the property alone leaves
        // values already read unchanged.
        Configure.reload();
    }

    static void clearSetting(String key) {
        System.clearProperty(key);
        Configure.reload();
    }

    /** Holds the clients of one Redis server for a while, as CLIENT PAUSE does. */
    static void pause(int port, int millis) throws IOException {
        // Sends the inline command over a raw socket, outside any Redisson client, so the pause is
        // not a Redisson command.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(("CLIENT PAUSE " + millis + "\r\n").getBytes(StandardCharsets.US_ASCII));
            // Waits for the first byte of the reply so the pause is in force before the caller
            // goes on; the pause outlasts the closed socket.
            socket.getInputStream().read();
        }
    }

    static List<String> log() throws IOException {
        // Reads the whole file on every call and needs the log_file property to be set.
        return Files.readAllLines(Paths.get(System.getProperty("log_file")), StandardCharsets.UTF_8);
    }

    /** The lines that the calls add to the agent's log. */
    static List<String> logOf(Runnable calls) throws IOException {
        // Counts the existing lines first so that only the tail written by the calls is returned.
        int before = log().size();
        calls.run();
        List<String> lines = log();
        return lines.subList(before, lines.size());
    }
}

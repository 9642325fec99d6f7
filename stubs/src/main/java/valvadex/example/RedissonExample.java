// Stand-in for the APM agent: the host's side of an example. Run with the agent attached, it opens one
// transaction, runs Redisson calls on the key=value pairs given, ends it and prints every step recorded.
package valvadex.example;

import java.nio.charset.StandardCharsets;

import org.redisson.Redisson;
import org.redisson.api.BatchOptions;
import org.redisson.api.RBatch;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

public class RedissonExample {
    /** Arguments: the Redis address, then key=value pairs. */
    public static void main(String[] args) {
        Config config = new Config();
        config.useSingleServer().setAddress(args[0]);
        RedissonClient redisson = Redisson.create(config);
        TraceContext ctx = TraceContextManager.startTrace("example");
        try {
            RBatch pipeline = redisson.createBatch();
            RBatch atomic = redisson.createBatch(BatchOptions.defaults()
                    .executionMode(BatchOptions.ExecutionMode.REDIS_WRITE_ATOMIC));
            for (int i = 1; i < args.length; i++) {
                String[] pair = args[i].split("=", 2);
                RBucket<String> bucket = redisson.getBucket(pair[0], StringCodec.INSTANCE);
                bucket.set(pair[1]);
                System.out.println(pair[0] + " = " + bucket.get());
                pipeline.getBucket(pair[0], StringCodec.INSTANCE).getAsync();
                atomic.getBucket(pair[0], StringCodec.INSTANCE).setAsync(pair[1]);
            }
            pipeline.execute();
            atomic.execute();
        } finally {
            TraceContextManager.endTrace(ctx);
            redisson.shutdown();
        }
        System.out.println("transaction " + ctx.txid + ": sql_count=" + ctx.sql_count + " sql_time=" + ctx.sql_time
                + " error=" + ctx.error);
        for (SqlStepX step : ctx.profile.getSteps()) {
            System.out.println(DataTextAgent.SQL.get(step.hash) + " | " + DataTextAgent.DBC.get(step.dbc)
                    + " | elapsed=" + step.elapsed + " ms | error=" + DataTextAgent.ERROR.get(step.error)
                    + " | param=" + (step.p2 == null ? null : new String(step.p2, StandardCharsets.UTF_8)));
        }
    }
}

// Stand-in for the APM agent: the errors recorded, each named by the hash of its class and message.
package valvadex.agent.stat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;

public class StatError {
    private static final StatError INSTANCE = new StatError();

    public static StatError getInstance() {
        return INSTANCE;
    }

    public final List<ErrorArg> errors = new CopyOnWriteArrayList<ErrorArg>();

    public int addError(ErrorArg arg) {
        errors.add(arg);
        String text = arg.exception.getClass().getName() + ": " + arg.message;
        int hash = HashUtil.hash(text);
        DataTextAgent.ERROR.add(hash, text);
        return hash;
    }
}

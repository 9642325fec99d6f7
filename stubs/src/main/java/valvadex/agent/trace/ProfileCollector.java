// Stand-in for the APM agent: the steps of one transaction, as its collector took them.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.SqlStepX;

public abstract class ProfileCollector {
    protected final List<SqlStepX> steps = new ArrayList<SqlStepX>();

    public synchronized void add(SqlStepX step) {
        steps.add(step);
    }

    public synchronized void pop(SqlStepX step) {
        steps.remove(step);
    }

    public synchronized List<SqlStepX> getSteps() {
        return new ArrayList<SqlStepX>(steps);
    }
}

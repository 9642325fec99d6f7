// Stand-in for the APM agent: the normal collector; it gives a step an index while there is room for it.
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.SqlStepX;

public class ProfileNormalCollector extends ProfileCollector {
    private int next;

    @Override
    public synchronized void add(SqlStepX step) {
        if (next < ConfTrace.profile_step_max) {
            step.index = next++;
        }
        super.add(step);
    }
}

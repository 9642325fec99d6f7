// Stand-in for the APM agent: the SQL meter (calls, time and errors of all SQL).
package valvadex.agent.counter.meter;

public class MeterSQL {
    private static final MeterSQL INSTANCE = new MeterSQL();

    public static MeterSQL getInstance() {
        return INSTANCE;
    }

    public long count;
    public long time;
    public long errors;

    public synchronized void add(int dbc, int elapsed, boolean error) {
        count++;
        time += elapsed;
        if (error) {
            errors++;
        }
    }
}

// Stand-in for the APM agent: one SQL step of a transaction's profile.
package valvadex.lang.step;

public class SqlStepX {
    public int index;
    public boolean drop;
    public int start_time;
    public int elapsed;
    public byte xtype;
    public int hash;
    public int dbc;
    public int error;
    public byte[] p2;
    public byte pcrc;
}

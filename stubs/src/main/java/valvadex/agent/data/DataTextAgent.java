// Stand-in for the APM agent: the texts (SQL, addresses, errors) that step hashes stand for.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
    public static final DataTextAgent SQL = new DataTextAgent();
    public static final DataTextAgent DBC = new DataTextAgent();
    public static final DataTextAgent ERROR = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

    public void add(int hash, String text) {
        texts.put(hash, text);
    }

    public String get(int hash) {
        return texts.get(hash);
    }

    public static void dbc(int hash, String text) {
        DBC.add(hash, text);
    }
}

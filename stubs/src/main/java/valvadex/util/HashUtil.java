// Stand-in for the APM agent: the hash that names texts sent to the server.
package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
    public static int hash(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}

// Stand-in for the APM agent: encodes a step's parameter text.
package valvadex.agent.trace.sql;

import java.nio.charset.StandardCharsets;

import valvadex.lang.ref.BYTE;
import valvadex.util.HashUtil;

public class TraceSQL {
    /** The text's bytes; crc takes a check byte of them. */
    public static byte[] toParamBytes(String text, BYTE crc) {
        crc.value = (byte) HashUtil.hash(text);
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

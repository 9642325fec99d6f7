// Stand-in for the APM agent: a byte passed by reference.
package valvadex.lang.ref;

public class BYTE {
    public byte value;
}

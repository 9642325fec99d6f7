// Stand-in for the APM agent: the weaver replaces each call of this method with a call of the original body.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static <T> T call() {
        throw new IllegalStateException("OriginMethod.call() runs only inside a woven method");
    }
}

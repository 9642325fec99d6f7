// Stand-in for the APM agent: the collector of large transactions.
package valvadex.agent.trace;

public class ProfileLargeCollector extends ProfileCollector {
}

// Stand-in for the APM agent: the collector of split transactions.
package valvadex.agent.trace;

public class ProfileSplitTxCollector extends ProfileCollector {
}

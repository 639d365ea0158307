/*
 * Protocol and parameter selection settings of one ATR parse: the PTS type, the chosen Fl and Dl
 * indices, the transport timeout and rate they were fitted to, and whether a failed selection may
 * be retried once.
 */
package app.card;

public final class PpsParameters {
	public int ptsType;
	public int clockIndex;
	public int bitRateIndex;
	public int timeout;
	public int maxRate;
	public int negotiate;
}

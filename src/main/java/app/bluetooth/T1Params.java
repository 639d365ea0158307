/*
 * T=1 parameters taken from the ATR: IFSC, CWI, BWI and the EDC type.
 */
package app.bluetooth;

public final class T1Params {
	public int ifsc;
	public int cwi;
	public int bwi;
	public int edc;
}

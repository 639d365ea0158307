/*
 * Mutable holder for one int, which stays 0 until assigned.
 */
package app.bluetooth;

public final class Counter {
	public int value;
}

/*
 * Connection failure for a removed card, always carrying the message "Card is removed".
 */
package app.bluetooth;

public final class CardRemovedException extends ConnectionFailedException {
	public CardRemovedException() { super("Card is removed"); }
}

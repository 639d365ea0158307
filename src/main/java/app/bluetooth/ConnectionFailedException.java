/*
 * Base of the reader's link and card failures; callers catch it as a CardException.
 */
package app.bluetooth;

import javax.smartcardio.CardException;

public class ConnectionFailedException extends CardException {
	public ConnectionFailedException(String message) {
		super(message);
	}
}

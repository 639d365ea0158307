/*
 * Builds the message text for card and link errors. The (char, int) constructor maps a status
 * through resetMessage. The (int, int) constructor maps a code and type through errorMessage. The
 * (String, int) constructor reports an operation with its status, and the String constructor
 * passes the text through.
 */
package app.bluetooth;


public final class CardException2 extends ConnectionFailedException {
	public CardException2(char type, int status) {
		super(resetMessage(status));
	}

	public CardException2(int code, int type) {
		super(errorMessage(code, type));
	}

	public CardException2(final String operation, final int code) {
		super(operation + " failed with status " + code);
	}

	public CardException2(final String message) {
		super(message);
	}

	private static String resetMessage(final int status) {
		// Any status other than 4, 14 or 22 is reported as a reset failure.
		switch (status) {
			case 4:
				return "Characteristic not found";
			case 14:
				return "Device not connected";
			case 22:
				return "Authentication failed";
			default:
				return "Card is not responding to a reset";
		}
	}

	private static String errorMessage(final int code, final int type) {
		// Type 18 skips the table and joins "Error " and the code.
		if (type == 18) {
			return "Error " + code;
		}
		final String message;
		// Code 1000 is tested before the table and gets its own text.
		if (code == 1000) {
			message = "Command failed";
		} else {
			switch (code) {
				case 1:
					message = "Invalid checksum";
					break;
				case 2:
					message = "Operation timed out";
					break;
				case 3:
					message = "Invalid command";
					break;
				case 4:
					message = "Authentication is required";
					break;
				case 5:
					message = "Undefined error";
					break;
				case 6:
					message = "Invalid data";
					break;
				case 7:
					/* Type 8 uses a different meaning for codes 7 and 8 */
					message = type == 8 ? "Invalid data length" : "Maximum authentication retries exceeded";
					break;
				case 8:
					message = type == 8 ? "Maximum authentication retries exceeded" : "Unknown error";
					break;
				default:
					message = "Unknown error";
					break;
			}
		}
		// For example, code 2 with type 0 yields "Error 2: Operation timed out".
		return "Error " + code + ": " + message;
	}
}

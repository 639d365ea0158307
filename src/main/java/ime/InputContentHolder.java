/*
 * Holds the platform InputContentInfo of one commit.
 */
package ime;

import android.view.inputmethod.InputContentInfo;

public final class InputContentHolder {
	public final InputContentInfo info;

	public InputContentHolder(InputContentInfo info) {
		this.info = info;
	}
}

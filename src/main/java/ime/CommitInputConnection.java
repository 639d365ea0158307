/*
 * Wraps an InputConnection so that content committed by an input method goes first to a
 * CommitHandler. It reaches the wrapped connection only when the handler returns false. On API 25
 * and later, a non-null InputContentInfo is packed into a ContentRequest; otherwise the handler
 * gets null.
 */
package ime;

import content.ContentRequest;
import input.CommitHandler;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class CommitInputConnection extends InputConnectionWrapper {
	public final CommitHandler commitHandler;

	public CommitInputConnection(final InputConnection inputConnection, final CommitHandler handler) {
		super(inputConnection, false);
		this.commitHandler = handler;
	}

	@Override
	public final boolean commitContent(final InputContentInfo inputContentInfo, final int flags, final Bundle opts) {
		ContentRequest request = null;

		if (inputContentInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			request = new ContentRequest(Build.VERSION_CODES.N_MR1, new InputContentHolder(inputContentInfo));
		}

		// A true result consumes the commit, so the wrapped connection never sees it.
		if (this.commitHandler.onCommitContent(request, flags, opts)) {
			return true;
		}

		return super.commitContent(inputContentInfo, flags, opts);
	}
}

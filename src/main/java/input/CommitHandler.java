/*
 * Receives rich content committed through an input connection; true means it was handled.
 */
package input;

import android.os.Bundle;

import content.ContentRequest;

public interface CommitHandler {
	boolean onCommitContent(ContentRequest request, int flags, Bundle opts);
}

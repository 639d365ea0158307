/*
 * A committed piece of rich content, with the API level it came from and its holder.
 */
package content;

public final class ContentRequest {
	public final int apiLevel;
	public final Object holder;

	public ContentRequest(int apiLevel, Object holder) {
		this.apiLevel = apiLevel;
		this.holder = holder;
	}
}

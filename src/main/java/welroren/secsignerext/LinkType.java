package welroren.secsignerext;

/**
 * Where a link text of the org theme is shown; stored as the text's position id.
 */
public final class LinkType {

	/** A link in the page footer (imprint, privacy policy). */
	public static final Integer FOOTER = 1;

	private LinkType() {
	}
}

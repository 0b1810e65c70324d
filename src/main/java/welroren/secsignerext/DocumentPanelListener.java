package welroren.secsignerext;

/**
 * Told by a DocumentPanel, through the window it stands in, when the user picks another of its
 * documents or the shown document changes its size.
 */
public interface DocumentPanelListener {

	/** The document at this index is now the one shown. */
	void setSelectedIndex(int index);

	/** The selection moved to the document at this index (called after setSelectedIndex). */
	void onIndexChanged(int index);

	/** The shown document's preferred size changed to the given width and height. */
	void onSizeChanged(int width, int height);
}

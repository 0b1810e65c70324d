package welroren.secsignerext;

/**
 * Defines the access rights.
 *
 */
public enum AccessRight {
	
	/**
	 * Reordering these constants changes their ordinal() values and compareTo order.
	 */
	READ, WRITE, UPLOAD, DOWNLOAD, SHARE, DELETE;

}

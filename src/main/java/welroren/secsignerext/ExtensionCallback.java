package welroren.secsignerext;

import welroren.secsignersigg.SecSignerConstants;

/**
 * Callback methods of the extension.
 */
public interface ExtensionCallback extends SecSignerConstants {
	/**
	 * Selects a version.
	 * 
	 * @param version
	 */
	public void selectVersion(int version);
	
	/**
	 * Called on close.
	 */
	public void onClose();	
}

package welroren.secsignerext;

/**
 * Access to the Windows registry through WelroRen's native library (secwintools.dll or
 * secwintools64.dll). Only usable on Windows; loading the library fails elsewhere.
 */
public class WinTools {

	/**
	 * Loads the native library.
	 *
	 * @param fileName the full path of the DLL
	 */
	public WinTools(String fileName) {
		System.load(fileName);
	}

	/**
	 * Opens a registry key (RegOpenKeyEx).
	 *
	 * @param hkey the handle of an open key or a predefined root key (e.g. HKEY_LOCAL_MACHINE)
	 * @param subKey the name of the key below it
	 * @param access the access rights asked for
	 * @return the handle of the opened key
	 */
	public native long regOpenKeyEx(long hkey, String subKey, long access) throws Exception;

	/**
	 * Reads a string value of an open key (RegQueryValueEx); null if it is not set.
	 */
	public native String regQueryValueEx(long hkey, String valueName) throws Exception;

	/**
	 * Closes a key opened with regOpenKeyEx (RegCloseKey).
	 */
	public native void regCloseKey(long hkey) throws Exception;
}

package welroren.secsignersigg;

/**
 * Constants shared by the desktop signer and the extensions that host it.
 */
public interface SecSignerConstants {

	/**
	 * Which of the installed configurations the signer uses (stored in the file "SecSignerUseConfigB").
	 */
	public enum ConfigSelection {
		CONFIG_A,
		CONFIG_B,
		CONFIG_C
	}
}

/*
 * An OAuth token that counts its uses. isUsed becomes true only from the second increment on.
 */
package welroren.secsignerext;

public class OAuthAuthCode extends OAuthToken {

	private int useCount;

	public OAuthAuthCode(OAuthSession session, String value) {
		super(session, value);
	}

	public void incrementUseCount() {
		useCount++;
	}

	public boolean isUsed() {
		return useCount > 1;
	}
}

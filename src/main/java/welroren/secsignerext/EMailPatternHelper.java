package welroren.secsignerext;

import java.util.Optional;

/**
 * The default email pattern (template file name in the bundle) of each email pattern type.
 */
final class EMailPatternHelper {

	private EMailPatternHelper() {
	}

	/**
	 * Empty when neither default group has a pattern for the type.
	 */
	static Optional<String> getPattern(Integer emailPatternTypeId) {
		String pattern = IdentityEMailGroup.getPatternFilenames().get(emailPatternTypeId);
		return Optional.ofNullable(pattern != null ? pattern : OtpEMailGroup.getPatternFilenames().get(emailPatternTypeId));
	}
}

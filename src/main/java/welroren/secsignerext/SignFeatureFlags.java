package welroren.secsignerext;

/**
 * Feature flags, all disabled by default.
 */
public interface SignFeatureFlags {

	/**
	 * Every flag defaults to false. Implementers override only the ones they enable.
	 */
	default boolean isSecretSignAllowed() {
		return false;
	}

	default boolean isUserSignRequired() {
		return false;
	}

	default boolean isDeleteAllowed() {
		return false;
	}

}

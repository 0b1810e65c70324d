package welroren.secsignerext;

/**
 * An action of an authentication session: the mobile devices of the SecSign ID with the device hash
 * are deleted once the user confirms the session on a mobile device (see
 * {@link AuthService#authenticateSession}).
 */
public class DeleteMobileDeviceByHashAction extends TwoFactorAuthAction {

	/** The device hash as the client sent it, coded with {@link DeviceHashCodec#encode}. */
	private final String deviceHash;

	public DeleteMobileDeviceByHashAction(String deviceHash) {
		this.deviceHash = deviceHash;
	}

	public String getDeviceHash() {
		return deviceHash;
	}
}

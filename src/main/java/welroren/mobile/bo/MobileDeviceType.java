package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The platform of a mobile device.
 */
public class MobileDeviceType extends Entity {
	private static final long serialVersionUID = 20261217064L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** iOS device. */
	public static final int IOS = 1;
	/** Android device. */
	public static final int ANDROID = 2;
	/** Desktop app. */
	public static final int DESKTOP = 3;

	/**
	 * Gets the display name of a device type.
	 *
	 * @param deviceTypeId the type
	 * @return its name, "unknown" for other values
	 */
	public static String getName(int deviceTypeId) {
		switch (deviceTypeId) {
		case IOS:
			return "iOS";
		case ANDROID:
			return "Android";
		case DESKTOP:
			return "Desktop";
		default:
			return "unknown";
		}
	}
}

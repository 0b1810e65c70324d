package welroren.secsignerext;

import java.util.HexFormat;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The key a QR code view is reached by: an unguessable random string, part of the view's URL and
 * stored with the view (QRCodeView.key).
 */
public final class QrCodeKey {

	private final String key;

	public QrCodeKey(@NotNull String key) {
		this.key = Objects.requireNonNull(key, "Cannot create QR code key. Key is null.");
	}

	/**
	 * A new key of 128 random bits from the server's secure random, as 32 hex digits.
	 */
	@NotNull
	public static QrCodeKey create() {
		byte[] random = new byte[16];
		RequestContext.getSecureRandom().nextBytes(random);
		return new QrCodeKey(HexFormat.of().formatHex(random));
	}

	@Override
	public String toString() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QrCodeKey && ((QrCodeKey) o).key.equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}

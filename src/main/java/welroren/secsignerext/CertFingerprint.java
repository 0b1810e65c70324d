package welroren.secsignerext;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A hash or certificate value compared by its bytes, so that it can serve as a map key and as a
 * business object field.
 */
public final class CertFingerprint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	public CertFingerprint(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CertFingerprint && Arrays.equals(bytes, ((CertFingerprint) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return DeviceHashCodec.toHex(bytes);
	}
}

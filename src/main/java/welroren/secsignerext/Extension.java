package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

/**
 * A certificate extension. Its text is the string it holds, else its value in hex.
 */
public class Extension {

	protected final org.bouncycastle.asn1.x509.Extension extension;

	protected Extension(org.bouncycastle.asn1.x509.Extension extension) {
		this.extension = extension;
	}

	/** The extension of the kind its identifier names. */
	static Extension of(org.bouncycastle.asn1.x509.Extension e) {
		OidRegistry oid = new OidRegistry(e.getExtnId().getId());
		if (oid.matches(OidRegistry.POLICY_EXTENSION)) return new PolicyExtension(e);
		if (oid.matches(OidRegistry.INDICATOR_EXTENSION)) return new FlagExtension(e);
		return new Extension(e);
	}

	public OidRegistry getOid() {
		return new OidRegistry(extension.getExtnId().getId());
	}

	@Override
	public String toString() {
		ASN1Primitive value = extension.getParsedValue().toASN1Primitive();
		return value instanceof ASN1String ? ((ASN1String) value).getString() : DeviceHashCodec.encode(extension.getExtnValue().getOctets());
	}
}

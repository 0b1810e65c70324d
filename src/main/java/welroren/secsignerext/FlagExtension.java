package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An extension that flags a property of the certificate: set unless it holds a BOOLEAN false.
 */
public class FlagExtension extends Extension {

	FlagExtension(org.bouncycastle.asn1.x509.Extension extension) {
		super(extension);
	}

	public boolean isSet() {
		ASN1Encodable value = extension.getParsedValue();
		return !(value instanceof ASN1Boolean) || ((ASN1Boolean) value).isTrue();
	}
}

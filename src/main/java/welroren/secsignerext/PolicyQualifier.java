package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;

/**
 * A qualifier of a certificate policy: a CPS URI or a user notice; its text is the URI or the notice text.
 */
public class PolicyQualifier {

	private final PolicyQualifierInfo info;

	PolicyQualifier(PolicyQualifierInfo info) {
		this.info = info;
	}

	@Override
	public String toString() {
		if (info.getQualifier() instanceof ASN1String) return ((ASN1String) info.getQualifier()).getString();
		UserNotice notice = UserNotice.getInstance(info.getQualifier());
		return null == notice.getExplicitText() ? "" : notice.getExplicitText().getString();
	}
}

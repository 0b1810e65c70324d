package welroren.secsignerext;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;

/**
 * The certificate policies extension.
 */
public class PolicyExtension extends Extension {

	PolicyExtension(org.bouncycastle.asn1.x509.Extension extension) {
		super(extension);
	}

	/** The first qualifier (CPS pointer or user notice) of the policies, or null. */
	public PolicyQualifier getPolicyQualifier() {
		for (PolicyInformation info : CertificatePolicies.getInstance(extension.getParsedValue()).getPolicyInformation()) {
			if (null != info.getPolicyQualifiers() && info.getPolicyQualifiers().size() > 0)
				return new PolicyQualifier(PolicyQualifierInfo.getInstance(info.getPolicyQualifiers().getObjectAt(0)));
		}
		return null;
	}
}

package welroren.secsignerext;

import java.util.Date;

import org.bouncycastle.asn1.x509.TBSCertList;

/**
 * The to-be-signed part of a CRL (CrlResponse.getTbs) as the DSS editor reads it: issuer and this update.
 */
public class CrlTbs {
	private final TBSCertList tbs;

	CrlTbs(TBSCertList tbs) {
		this.tbs = tbs;
	}

	public DistinguishedName getIssuer() {
		return new DistinguishedName(tbs.getIssuer());
	}

	public Date getThisUpdate() {
		return tbs.getThisUpdate().getDate();
	}
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * One certificate to be validated by {@link DsmsService#validateCertificate} and the findings of the
 * validation: validity infos and the revocation infos of an online check.
 */
public class CertificateValidator {

	private final AbstractCertificate certificate;

	/** Whether the revocation status is asked online (OCSP). */
	private boolean onlineCheck = true;

	private final List<ValidityInfo> validityInfos = new ArrayList<>();

	private final List<RevocationInfo> revocationInfos = new ArrayList<>();

	public CertificateValidator(AbstractCertificate certificate) {
		this.certificate = certificate;
	}

	public AbstractCertificate getCertificate() {
		return certificate;
	}

	public boolean isOnlineCheck() {
		return onlineCheck;
	}

	/** Sets whether the revocation status is asked online (OCSP); true unless set. */
	public void setOnlineCheck(boolean onlineCheck) {
		this.onlineCheck = onlineCheck;
	}

	public void addValidityInfo(ValidityInfo info) {
		validityInfos.add(info);
	}

	public void addRevocationInfo(RevocationInfo info) {
		revocationInfos.add(info);
	}

	/** The validity findings, empty if none. */
	public ValidityInfo[] getValidityInfos() {
		return validityInfos.toArray(new ValidityInfo[0]);
	}

	/** The revocation findings, empty if none. */
	public RevocationInfo[] getRevocationInfos() {
		return revocationInfos.toArray(new RevocationInfo[0]);
	}
}

package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.user.bo.IdProfile;

/**
 * Builds the subject data of a certificate request for a user from the user's profile: the
 * distinguished name of the person and the e-mail address that goes into the subject alternative
 * names of the requested certificate.
 */
public class CsrDataBuilder {

	private final CertProfile certProfile;

	private final IdProfile userProfile;

	/**
	 * @param certProfile the certificate profile the certificate is requested with.
	 * @param userProfile the profile of the user the certificate is for.
	 */
	public CsrDataBuilder(CertProfile certProfile, IdProfile userProfile) {
		this.certProfile = certProfile;
		this.userProfile = userProfile;
	}

	/**
	 * The distinguished name of the user for a certificate of the profile: country, state,
	 * locality, postal code, street, organization, organizational unit, title, surname, given name
	 * and common name, each as far as the user profile has it. The common name is the first and
	 * last name of the user, or the SecSign ID when both are empty.
	 *
	 * @param profile the certificate profile the certificate is requested with.
	 */
	public DistinguishedName buildPersonData(CertProfile profile) {
		final ASN1ObjectIdentifier[] types = { BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.POSTAL_CODE, BCStyle.STREET, BCStyle.O,
				BCStyle.OU, BCStyle.T, BCStyle.SURNAME, BCStyle.GIVENNAME, BCStyle.CN };
		final String[] values = { userProfile.getCountry(), userProfile.getState(), userProfile.getCity(),
				userProfile.getZipCode(), userProfile.getAddress1(), userProfile.getCompanyName(), userProfile.getDepartment(),
				userProfile.getTitle(), userProfile.getLastName(), userProfile.getFirstName(), getCommonName() };
		final X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
		for (int i = 0; i < types.length; i++) {
			if (!StringUtil.isNullOrEmpty(values[i])) {
				name.addRDN(types[i], values[i]);
			}
		}
		final DistinguishedName person = new DistinguishedName(name.build());
		Logger.logDebug("Subject of the certificate request with profile " + (null == profile ? certProfile : profile).getId()
				+ ": " + person);
		return person;
	}

	/**
	 * The e-mail address of the user, for the subject alternative names of the requested
	 * certificate; null when the user profile has none.
	 */
	public String getSubject() {
		return StringUtil.isNullOrEmpty(userProfile.getEmailAddress()) ? null : userProfile.getEmailAddress();
	}

	/** The first and last name of the user, or the SecSign ID when both are empty. */
	private String getCommonName() {
		return StringUtil.isNullOrEmpty(userProfile.getFirstName()) && StringUtil.isNullOrEmpty(userProfile.getLastName())
				? userProfile.getSecSignId().getUserName()
				: ((null == userProfile.getFirstName() ? "" : userProfile.getFirstName()) + ' '
						+ (null == userProfile.getLastName() ? "" : userProfile.getLastName())).trim();
	}
}

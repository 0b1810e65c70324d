package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * The subject alternative names of a certificate or certificate request: DNS names, IP
 * addresses, e-mail addresses and URIs.
 */
public class SubjectAltNames {

	private final GeneralNames names;

	/**
	 * @param dnsNames the DNS names, or null.
	 * @param ipAddresses the IP addresses (4 or 16 bytes each), or null.
	 * @param emailAddresses the e-mail addresses, or null.
	 * @param uris the URIs, or null.
	 */
	public SubjectAltNames(String[] dnsNames, byte[][] ipAddresses, String[] emailAddresses, String[] uris) {
		final List<GeneralName> list = new ArrayList<>();
		if (null != dnsNames)
			for (String dnsName : dnsNames)
				list.add(new GeneralName(GeneralName.dNSName, dnsName));
		if (null != ipAddresses)
			for (byte[] ipAddress : ipAddresses)
				list.add(new GeneralName(GeneralName.iPAddress, new DEROctetString(ipAddress)));
		if (null != emailAddresses)
			for (String emailAddress : emailAddresses)
				list.add(new GeneralName(GeneralName.rfc822Name, emailAddress));
		if (null != uris)
			for (String uri : uris)
				list.add(new GeneralName(GeneralName.uniformResourceIdentifier, uri));
		this.names = new GeneralNames(list.toArray(new GeneralName[0]));
	}

	/** The names as the value of the subjectAltName extension. */
	GeneralNames toGeneralNames() {
		return names;
	}
}

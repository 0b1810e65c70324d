package welroren.secsignerext;

import java.io.Serializable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * An X.500 name, the subject or issuer of a certificate. Also built field by field for a new
 * certificate.
 */
public class DistinguishedName implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient X500Name name;

	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
		out.writeObject(getEncoded());
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.name = X500Name.getInstance((byte[]) in.readObject());
	}

	/** Creates an empty name to fill with the setters. */
	public DistinguishedName() {
		this.name = new X500Name(new RDN[0]);
	}

	/** Wraps the given name. */
	public DistinguishedName(X500Name name) {
		this.name = name;
	}

	/** Parses the DER encoding of a name. */
	public DistinguishedName(byte[] der) {
		this.name = X500Name.getInstance(der);
	}

	public X500Name toX500Name() {
		return name;
	}

	public byte[] getEncoded() {
		try {
			return name.getEncoded();
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Cannot encode the name " + this, e);
		}
	}

	private String get(ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	private void set(ASN1ObjectIdentifier type, String value) {
		X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
		for (RDN rdn : name.getRDNs()) {
			if (!rdn.getFirst().getType().equals(type)) b.addMultiValuedRDN(rdn.getTypesAndValues());
		}
		if (null != value) b.addRDN(type, value);
		name = b.build();
	}

	public String getCommonName() {
		return get(BCStyle.CN);
	}

	public void setCommonName(String cn) {
		set(BCStyle.CN, cn);
	}

	public String getGivenName() {
		return get(BCStyle.GIVENNAME);
	}

	public String getSurname() {
		return get(BCStyle.SURNAME);
	}

	public String getOrganization() {
		return get(BCStyle.O);
	}

	public String getCountry() {
		return get(BCStyle.C);
	}

	/** The serialNumber attribute: the identity number of the subject. */
	public String getIdentityNumber() {
		return get(BCStyle.SERIALNUMBER);
	}

	/** The common name, else given name and surname, else the whole name. */
	public String getDisplayName() {
		String cn = getCommonName();
		if (null != cn) return cn;
		String gn = getGivenName(), sn = getSurname();
		if (null != gn || null != sn) return ((null == gn ? "" : gn) + " " + (null == sn ? "" : sn)).trim();
		return getName();
	}

	/** The name in the string form of RFC 4514, most specific part first, e.g. "CN=Jane Doe,O=Example,C=DE". */
	public String getName() {
		RDN[] rdns = name.getRDNs();
		RDN[] reversed = new RDN[rdns.length];
		for (int i = 0; i < rdns.length; i++) reversed[i] = rdns[rdns.length - 1 - i];
		return BCStyle.INSTANCE.toString(new X500Name(reversed));
	}

	public String asString() {
		return getName();
	}

	/** The name for log lines and pages: the display name and the organization if present. */
	public String toDisplayString() {
		return toDisplayString(true);
	}

	/** The display name, followed by the organization in brackets if asked for and present. */
	public String toDisplayString(boolean withOrganization) {
		String o = withOrganization ? getOrganization() : null;
		return getDisplayName() + (null == o ? "" : " (" + o + ")");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DistinguishedName && name.equals(((DistinguishedName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}

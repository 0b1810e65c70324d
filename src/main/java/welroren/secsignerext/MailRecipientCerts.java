/*
 * Groups encryption certificates by recipient address for MailEncryptor. Addresses are compared
 * without regard to case, and getAll flattens the groups into one list for the envelope.
 */
package welroren.secsignerext;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The encryption certificates found for the recipients of a mail, by lower-case address.
 */
public class MailRecipientCerts {

	private final Map<String, List<X509Certificate>> certs = new LinkedHashMap<>();

	public void add(String address, X509Certificate cert) {
		// Locale.ROOT keeps add and covers agreeing on keys whatever the default locale is.
		certs.computeIfAbsent(address.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(cert);
	}

	public boolean covers(String address) {
		return certs.containsKey(address.toLowerCase(Locale.ROOT));
	}

	/**
	 * Certificates come out in the order their addresses were first added, then in the order they
	 * were added within each address.
	 */
	public List<X509Certificate> getAll() {
		final List<X509Certificate> all = new ArrayList<>();
		for (Collection<X509Certificate> list : certs.values()) {
			all.addAll(list);
		}
		return all;
	}
}

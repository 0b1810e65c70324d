/*
 * Reads an identity provider's SAML metadata once, at construction, and keeps only the chosen
 * entity's ID, its certificates and a fixed expiry instant. The XML is parsed namespace-aware and
 * the EntityDescriptor to use is picked by entity ID, or the first one is taken. Certificates from
 * every KeyDescriptor under that entity are sorted into the signing and encryption lists. The
 * expiry is the earliest bound that the entity or the root element states. isValid compares only
 * against that stored instant, so a caller must build a new object to refresh it.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The SAML 2.0 metadata of an identity provider: its entity id and the certificates of its
 * key descriptors, split by use. It is valid until its validUntil, or its cacheDuration after
 * loading, or one day after loading when it names neither.
 */
public class SamlMetadata {

	private static final String MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
	private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
	private static final Duration DEFAULT_CACHE_DURATION = Duration.ofDays(1);

	private final String serverName;
	private final List<X509Cert> signingCertificates = new ArrayList<>();
	private final List<X509Cert> encryptionCertificates = new ArrayList<>();
	private final Instant validUntil;

	/**
	 * @param xml the metadata document: an EntityDescriptor or an EntitiesDescriptor
	 * @param entityId the entity to read from an EntitiesDescriptor; null for the first one
	 */
	public SamlMetadata(final String xml, final String entityId) throws ParseException, SamlException {
		final Document doc = parse(xml);
		final Element root = doc.getDocumentElement();
		Element entity = null;
		// Searching the whole document also matches a root that is itself an EntityDescriptor, and
		// it finds descriptors nested inside an EntitiesDescriptor.
		final NodeList entities = doc.getElementsByTagNameNS(MD_NS, "EntityDescriptor");
		for (int i = 0; i < entities.getLength() && entity == null; i++) {
			final Element e = (Element) entities.item(i);
			if (entityId == null || entityId.equals(e.getAttribute("entityID")))
				entity = e;
		}
		if (entity == null)
			throw new SamlException("The SAML metadata has no EntityDescriptor" + (entityId != null ? " for '" + entityId + "'." : "."));
		this.serverName = entity.getAttribute("entityID");
		// Descendants at any depth are searched, so key descriptors of every role under the entity
		// are collected.
		final NodeList keys = entity.getElementsByTagNameNS(MD_NS, "KeyDescriptor");
		for (int i = 0; i < keys.getLength(); i++) {
			final Element key = (Element) keys.item(i);
			// getAttribute returns an empty string when "use" is absent, so such a certificate
			// lands in both lists below.
			final String use = key.getAttribute("use");
			final NodeList certs = key.getElementsByTagNameNS(DS_NS, "X509Certificate");
			for (int j = 0; j < certs.getLength(); j++) {
				// The MIME decoder skips the line breaks that metadata often has inside Base64
				// text.
				final X509Cert cert = new X509Cert(Base64.getMimeDecoder().decode(certs.item(j).getTextContent().trim()));
				if (use.isEmpty() || "signing".equals(use))
					signingCertificates.add(cert);
				if (use.isEmpty() || "encryption".equals(use))
					encryptionCertificates.add(cert);
			}
		}
		this.validUntil = expiry(entity, root);
	}

	private static Document parse(final String xml) throws SamlException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// With this feature set, parsing fails on any document that carries a DOCTYPE
			// declaration.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SamlException("Cannot parse the SAML metadata: " + e.getMessage(), e);
		}
	}

	/** The earliest end that the entity or the document root names. */
	private static Instant expiry(final Element entity, final Element root) throws SamlException {
		final Instant loaded = Instant.now();
		Instant end = null;
		// When the entity is the root, its attributes are read twice; this is harmless because
		// only the minimum is kept.
		for (final Element e : new Element[] { entity, root }) {
			try {
				if (!e.getAttribute("validUntil").isEmpty()) {
					final Instant until = Instant.parse(e.getAttribute("validUntil").trim());
					// The earliest bound wins. For example, an entity validUntil two days ahead
					// and a root cacheDuration of "PT6H" give an end six hours after loading.
					end = end == null || until.isBefore(end) ? until : end;
				}
				if (!e.getAttribute("cacheDuration").isEmpty()) {
					// The xs:duration is resolved against the load time, so lengths in months or
					// years follow the calendar. "PT6H" gives 21,600,000 ms.
					final long millis = DatatypeFactory.newInstance().newDuration(e.getAttribute("cacheDuration").trim()).getTimeInMillis(new java.util.Date(loaded.toEpochMilli()));
					final Instant until = loaded.plusMillis(millis);
					end = end == null || until.isBefore(end) ? until : end;
				}
			} catch (DateTimeParseException | IllegalArgumentException | DatatypeConfigurationException ex) {
				// A malformed date or duration fails the whole construction instead of being
				// ignored.
				throw new SamlException("Invalid validity in the SAML metadata: " + ex.getMessage(), ex);
			}
		}
		return end != null ? end : loaded.plus(DEFAULT_CACHE_DURATION);
	}

	public boolean isValid() {
		// The comparison is strict, so the metadata counts as expired from validUntil itself
		// onward.
		return Instant.now().isBefore(validUntil);
	}

	/** The entity id of the single sign-on server. */
	public String getServerName() {
		return serverName;
	}

	public List<X509Cert> getSigningCertificates() {
		// These are read-only views of the internal lists, which never change after construction.
		return Collections.unmodifiableList(signingCertificates);
	}

	public List<X509Cert> getEncryptionCertificates() {
		return Collections.unmodifiableList(encryptionCertificates);
	}
}

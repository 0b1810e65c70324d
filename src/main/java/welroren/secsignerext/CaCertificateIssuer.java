/*
 * Issues certificates for CSRs using a certificate profile and the org's active root soft sign
 * unit. issue first parses the CSR and checks its self-signature, then opens the root unit. It
 * then builds the certificate: the issuer is the CA certificate's subject, the serial is random,
 * and extensions come from the CSR's SAN, fixed end-entity constraints, key identifiers, the
 * profile's extended key usages and the caller's list. RootSigner collects the to-be-signed bytes
 * the builder writes and signs them with the unit. The unit is closed in every case once opened.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.secpki.bo.ActiveSoftSign;

/**
 * The built-in CA of an org: issues certificates for CSRs after a certificate profile, signed
 * (SHA-256 with RSA) by the org's active root soft sign unit.
 */
public class CaCertificateIssuer {

	/**
	 * 365 days in milliseconds: 365 × 86,400,000 = 31,536,000,000; leap days are not counted.
	 */
	private static final long DEFAULT_VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000;

	private final RequestContext requestContext;

	public CaCertificateIssuer(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	/**
	 * Issues a certificate for the key of a CSR whose signature is valid. Of the extensions the CSR
	 * requests, only the subject alternative names are taken.
	 *
	 * @param subject the subject, or null for the subject of the CSR.
	 * @param extensions further extensions, or null.
	 * @param notBefore the start of the validity, or null for now.
	 * @param notAfter the end of the validity, or null for a year after its start.
	 * @return the DER encoded certificate.
	 * @throws ServiceException 422 for an unreadable CSR, 404 when the org has no root sign unit.
	 */
	public byte[] issue(CertProfile profile, byte[] csr, X500Name subject, Extension[] extensions, Date notBefore,
			Date notAfter, Long orgId, Connection connection) throws ServiceException {
		final PKCS10CertificationRequest request;
		try {
			request = new PKCS10CertificationRequest(csr);
			// The CSR is verified with the public key it carries, so only a requester holding the
			// matching private key gets a certificate.
			if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())))
				throw new ServiceException(422, "The signature of the CSR is not valid.");
		} catch (IOException | RuntimeException | org.bouncycastle.operator.OperatorCreationException
				| org.bouncycastle.pkcs.PKCSException e) {
			throw new ServiceException(422, "Cannot read the CSR: " + e.getMessage(), e);
		}
		// The root unit is opened only after the CSR has been accepted; from here on the finally
		// block must close it.
		final SignUnit ca = openRootSignUnit(orgId, connection);
		try {
			final X509Cert caCert = ca.getCertificate();
			final Date from = null == notBefore ? new Date() : notBefore;
			// 64 random bits with bit 63 forced on give a positive serial of exactly 64 bits, from
			// 2^63 up to 2^64 − 1.
			final X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caCert.getSubject().toX500Name(),
					new BigInteger(64, RequestContext.getSecureRandom()).setBit(63), from,
					null == notAfter ? new Date(from.getTime() + DEFAULT_VALIDITY_MILLIS) : notAfter,
					null == subject ? request.getSubject() : subject, request.getSubjectPublicKeyInfo());
			// Only the first value of each extension request attribute is read, and of its
			// extensions only subjectAlternativeName is copied; key usage or constraints the CSR
			// asks for are dropped.
			for (final Attribute attribute : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				final Extension san = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0))
						.getExtension(Extension.subjectAlternativeName);
				if (null != san)
					builder.addExtension(san);
			}
			final JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
			// Marked critical and not a CA, so the issued certificate cannot sign other
			// certificates.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			// The authority key identifier comes from the CA certificate and the subject key
			// identifier from the CSR's key.
			builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert.toX509Certificate()));
			builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(request.getSubjectPublicKeyInfo()));
			final List<KeyPurposeId> usages = new ArrayList<>();
			// A pattern object with only the profile id set selects every extended key usage row
			// of that profile, read through a one-off DAO with no DaoConfig.
			final CrtProfExtKeyUsg usagePattern = new CrtProfExtKeyUsg();
			usagePattern.setCertProfileId(profile.getId());
			for (final CrtProfExtKeyUsg usage : new BaseDao<CrtProfExtKeyUsg>(requestContext, null) {
				@Override
				protected CrtProfExtKeyUsg newEntity() {
					return new CrtProfExtKeyUsg();
				}
			}.findMatching(usagePattern, connection))
				usages.add(KeyPurposeId.getInstance(new org.bouncycastle.asn1.ASN1ObjectIdentifier(usage.getOid())));
			// The extendedKeyUsage extension is left out when the profile lists no usages.
			if (!usages.isEmpty())
				builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usages.toArray(new KeyPurposeId[0])));
			if (null != extensions)
				for (final Extension extension : extensions)
					builder.addExtension(extension);
			// build streams the to-be-signed structure into RootSigner, then asks it for the
			// signature, and returns the signed certificate.
			final byte[] der = builder.build(new RootSigner(ca)).getEncoded();
			Logger.logInfo("Issued a certificate for " + (null == subject ? request.getSubject() : subject) + " with profile "
					+ profile.getId() + " of org " + orgId + ".");
			return der;
		} catch (IOException | SQLException | RuntimeException | java.security.GeneralSecurityException e) {
			// Database, encoding, crypto and runtime failures here, including the RootSigner's
			// IllegalStateException, all become a 500 naming the profile.
			throw new ServiceException(500, "Cannot issue a certificate with profile " + profile.getId() + ": " + e.getMessage(), e);
		} finally {
			ca.close();
		}
	}

	/**
	 * Returns a new SignUnit for the org's active soft sign. A lookup failure gives 500, and a
	 * missing record or soft key gives 404; both happen before issue enters the block that closes
	 * the unit.
	 */
	private SignUnit openRootSignUnit(Long orgId, Connection connection) throws ServiceException {
		final ActiveSoftSign active;
		try {
			active = new ActiveSoftSignDao(requestContext, null).findActiveSoftSign(orgId, connection);
		} catch (SQLException e) {
			throw new ServiceException(500, "Cannot read the root sign unit of org " + orgId + ": " + e.getMessage(), e);
		}
		if (null == active || null == active.getSoftKey())
			throw new ServiceException(404, "The org " + orgId + " has no active root sign unit to issue certificates with.");
		final String name = "root sign unit of org " + orgId;
		return new SignUnit(active.getId(), name, new NamedSignUnit(null, active.getId(), active.getSoftKey(), null, name, null, null, false));
	}

	/** Signs the to-be-signed certificate with the root sign unit. */
	private static final class RootSigner implements ContentSigner {

		private final SignUnit unit;
		/**
		 * Collects every byte the builder writes and is never reset, so each RootSigner serves one
		 * certificate only.
		 */
		private final ByteArrayOutputStream tbs = new ByteArrayOutputStream();

		RootSigner(SignUnit unit) {
			this.unit = unit;
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {
			// Declares SHA-256 with RSA with NULL parameters; this identifier is written into the
			// certificate beside the signature the unit produces.
			return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		}

		@Override
		public OutputStream getOutputStream() {
			return tbs;
		}

		@Override
		public byte[] getSignature() {
			try {
				return unit.sign(tbs.toByteArray(), null, new HashUtils(), true, false, null, false);
			} catch (CertificateException2 e) {
				// Wrapped unchecked because ContentSigner.getSignature cannot throw checked
				// exceptions.
				throw new IllegalStateException("The root sign unit cannot sign: " + e.getMessage(), e);
			}
		}
	}
}

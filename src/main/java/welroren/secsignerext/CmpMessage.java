package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.PollReqContent;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;
import org.bouncycastle.asn1.crmf.Controls;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A CMP message (RFC 4210) exchanged with the CMP endpoint of a CA, e.g. the D-Trust CSM: a
 * certification request (cr) for a new RSA key or a poll request (pollReq) as the client builds
 * them, or the CA's answer (ip, cp, pollRep or error) as it is parsed. A request is protected with
 * a sha256WithRSA signature that the caller makes over {@link #getDataToSign()} and sets with
 * {@link #setProtection(byte[])} before {@link #getEncoded()}.
 */
public class CmpMessage {

	private static final AlgorithmIdentifier PROTECTION_ALG = new AlgorithmIdentifier(
			PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

	private static final SecureRandom random = new SecureRandom();

	/** PKIStatus values of RFC 4210. */
	private static final int STATUS_GRANTED_WITH_MODS = 1;
	private static final int STATUS_REJECTION = 2;
	private static final int STATUS_WAITING = 3;

	private final PKIHeader header;

	private final PKIBody body;

	private byte[] protection;

	/** Of a parsed answer: whether the CA has not decided yet and is to be polled. */
	private boolean waiting;

	/** Of a parsed answer: whether the CA issued the certificate with changes to the request. */
	private boolean modified;

	/** Of a parsed answer: the issued certificate first, then the CA certificates sent along. */
	private X509Cert[] certificates;

	/**
	 * A certification request for a new key.
	 *
	 * @param sender the name of the requestor, i.e. the subject of the key that protects the request.
	 * @param certProfile the name of the certificate profile to issue with, or null.
	 * @param certReqId the ID of the request, repeated in the poll requests.
	 * @param subject the owner the certificate is issued to.
	 * @param email an e-mail address for the subject alternative names, or null.
	 * @param ipAddresses IP addresses for the subject alternative names, or null.
	 * @param dnsNames DNS names for the subject alternative names, or null.
	 * @param publicKey the public key to certify.
	 * @param regToken the registration token (e.g. the contract reference number), or null.
	 * @param authenticator the authenticator of the requestor (e.g. its authentication key), or null.
	 * @throws ParseException when an IP address cannot be read.
	 */
	public CmpMessage(DistinguishedName sender, String certProfile, BigInteger certReqId, DistinguishedName subject,
			String email, String[] ipAddresses, String[] dnsNames, RsaPublicKey publicKey, String regToken,
			String authenticator) throws ParseException {
		this.header = buildHeader(sender, newNonce(), certProfile);
		CertTemplateBuilder template = new CertTemplateBuilder();
		template.setSubject(subject.toX500Name());
		try {
			template.setPublicKey(new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new org.bouncycastle.asn1.pkcs.RSAPublicKey(publicKey.getModulus(), publicKey.getExponent())));
		} catch (IOException e) {
			throw new ParseException("Cannot encode the public key of the certificate request: " + e.getMessage(), 0);
		}
		List<GeneralName> altNames = new ArrayList<>();
		if (null != email) {
			altNames.add(new GeneralName(GeneralName.rfc822Name, email));
		}
		if (null != ipAddresses) {
			for (String ip : ipAddresses) {
				try {
					altNames.add(new GeneralName(GeneralName.iPAddress, new DEROctetString(InetAddress.getByName(ip).getAddress())));
				} catch (UnknownHostException e) {
					throw new ParseException("Invalid IP address '" + ip + "' for the certificate request.", 0);
				}
			}
		}
		if (null != dnsNames) {
			for (String dns : dnsNames) {
				altNames.add(new GeneralName(GeneralName.dNSName, dns));
			}
		}
		if (!altNames.isEmpty()) {
			try {
				template.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
						new GeneralNames(altNames.toArray(new GeneralName[0])).getEncoded(ASN1Encoding.DER))));
			} catch (IOException e) {
				throw new ParseException("Cannot encode the subject alternative names: " + e.getMessage(), 0);
			}
		}
		List<AttributeTypeAndValue> controls = new ArrayList<>();
		if (null != regToken) {
			controls.add(new AttributeTypeAndValue(CRMFObjectIdentifiers.id_regCtrl_regToken, new DERUTF8String(regToken)));
		}
		if (null != authenticator) {
			controls.add(new AttributeTypeAndValue(CRMFObjectIdentifiers.id_regCtrl_authenticator, new DERUTF8String(authenticator)));
		}
		CertRequest request = new CertRequest(new ASN1Integer(certReqId), template.build(),
				controls.isEmpty() ? null : new Controls(controls.toArray(new AttributeTypeAndValue[0])));
		// The key is vouched for by the protection of the requestor, who generated it (raVerified).
		this.body = new PKIBody(PKIBody.TYPE_CERT_REQ, new CertReqMessages(new CertReqMsg(request, new ProofOfPossession(), null)));
	}

	/**
	 * A poll request for a certification request the CA has not decided yet.
	 *
	 * @param sender the name of the requestor.
	 * @param certReqId the ID of the certification request.
	 * @param transactionId the transaction ID of the certification request.
	 */
	public CmpMessage(DistinguishedName sender, BigInteger certReqId, byte[] transactionId) {
		this.header = buildHeader(sender, transactionId, null);
		this.body = new PKIBody(PKIBody.TYPE_POLL_REQ, new PollReqContent(certReqId));
	}

	/**
	 * The CA's answer.
	 *
	 * @throws ParseException when it is no CMP message, an error message, a rejection, or of a type
	 *           that does not answer a certification or poll request.
	 */
	public CmpMessage(byte[] der) throws ParseException {
		PKIMessage message;
		try {
			message = PKIMessage.getInstance(der);
		} catch (IllegalArgumentException e) {
			throw new ParseException("No CMP message: " + e.getMessage(), 0);
		}
		this.header = message.getHeader();
		this.body = message.getBody();
		this.protection = null == message.getProtection() ? null : message.getProtection().getBytes();
		switch (this.body.getType()) {
			case PKIBody.TYPE_INIT_REP:
			case PKIBody.TYPE_CERT_REP:
				readCertResponse(CertRepMessage.getInstance(this.body.getContent()), message.getExtraCerts());
				break;
			case PKIBody.TYPE_POLL_REP:
				this.waiting = true;
				break;
			case PKIBody.TYPE_ERROR:
				throw new ParseException("The CA answered with an error: "
						+ describe(ErrorMsgContent.getInstance(this.body.getContent()).getPKIStatusInfo()), 0);
			default:
				throw new ParseException("Unexpected CMP message of type " + this.body.getType() + " from the CA.", 0);
		}
	}

	private void readCertResponse(CertRepMessage rep, CMPCertificate[] extraCerts) throws ParseException {
		CertResponse[] responses = rep.getResponse();
		if (null == responses || 0 == responses.length) {
			throw new ParseException("The CA's certificate response holds no response.", 0);
		}
		CertResponse response = responses[0];
		int status = response.getStatus().getStatus().intValue();
		if (STATUS_WAITING == status) {
			this.waiting = true;
			return;
		}
		if (STATUS_REJECTION <= status) {
			throw new ParseException("The CA rejected the certificate request: " + describe(response.getStatus()), 0);
		}
		this.modified = STATUS_GRANTED_WITH_MODS == status;
		if (null == response.getCertifiedKeyPair() || null == response.getCertifiedKeyPair().getCertOrEncCert().getCertificate()) {
			throw new ParseException("The CA's certificate response holds no certificate.", 0);
		}
		List<X509Cert> chain = new ArrayList<>();
		chain.add(toCert(response.getCertifiedKeyPair().getCertOrEncCert().getCertificate()));
		if (null != rep.getCaPubs()) {
			for (CMPCertificate c : rep.getCaPubs()) {
				chain.add(toCert(c));
			}
		}
		if (null != extraCerts) {
			for (CMPCertificate c : extraCerts) {
				X509Cert cert = toCert(c);
				if (!chain.contains(cert)) {
					chain.add(cert);
				}
			}
		}
		this.certificates = chain.toArray(new X509Cert[0]);
	}

	private static X509Cert toCert(CMPCertificate cert) throws ParseException {
		if (!cert.isX509v3PKCert()) {
			throw new ParseException("The CA sent a certificate that is no X.509 certificate.", 0);
		}
		try {
			return new X509Cert(cert.getX509v3PKCert().getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new ParseException("Cannot encode a certificate of the CA's response: " + e.getMessage(), 0);
		}
	}

	private static String describe(PKIStatusInfo info) {
		StringBuilder text = new StringBuilder("status ").append(info.getStatus());
		PKIFreeText freeText = info.getStatusString();
		if (null != freeText) {
			for (int i = 0; i < freeText.size(); i++) {
				text.append(i == 0 ? ": " : "; ").append(freeText.getStringAtUTF8(i).getString());
			}
		}
		if (null != info.getFailInfo()) {
			text.append(" (failure info ").append(info.getFailInfo().intValue()).append(')');
		}
		return text.toString();
	}

	private static byte[] newNonce() {
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		return nonce;
	}

	private static PKIHeader buildHeader(DistinguishedName sender, byte[] transactionId, String certProfile) {
		PKIHeaderBuilder builder = new PKIHeaderBuilder(PKIHeader.CMP_2000, new GeneralName(sender.toX500Name()),
				new GeneralName(new X500Name("")));
		builder.setMessageTime(new ASN1GeneralizedTime(new Date()));
		builder.setProtectionAlg(PROTECTION_ALG);
		builder.setTransactionID(transactionId);
		builder.setSenderNonce(newNonce());
		if (null != certProfile) {
			builder.setGeneralInfo(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_certProfile, new DERSequence(new DERUTF8String(certProfile))));
		}
		return builder.build();
	}

	/** The DER ProtectedPart (header and body) that the protection signs. */
	public byte[] getDataToSign() throws IOException {
		return new ProtectedPart(this.header, this.body).getEncoded(ASN1Encoding.DER);
	}

	/** Sets the sha256WithRSA signature over {@link #getDataToSign()}. */
	public void setProtection(byte[] protection) {
		this.protection = protection;
	}

	/** The DER PKIMessage, with the protection if one is set. */
	public byte[] getEncoded() throws IOException {
		return (null == this.protection ? new PKIMessage(this.header, this.body)
				: new PKIMessage(this.header, this.body, new DERBitString(this.protection))).getEncoded(ASN1Encoding.DER);
	}

	public byte[] getTransactionId() {
		return null == this.header.getTransactionID() ? null : this.header.getTransactionID().getOctets();
	}

	/** Whether the CA has not decided yet and is to be polled. */
	public boolean isWaiting() {
		return this.waiting;
	}

	/** Whether the CA issued the certificate with changes to the request. */
	public boolean isModified() {
		return this.modified;
	}

	/** The issued certificate first, then the CA certificates sent along; null while waiting. */
	public X509Cert[] getCertificates() {
		return this.certificates;
	}

	@Override
	public String toString() {
		byte[] transactionId = getTransactionId();
		return "CMP message of type " + this.body.getType() + ", transaction "
				+ (null == transactionId ? "-" : HexFormat.of().formatHex(transactionId))
				+ ", sender " + this.header.getSender() + (this.waiting ? ", waiting" : "")
				+ (null == this.certificates ? "" : ", " + this.certificates.length + " certificates");
	}
}

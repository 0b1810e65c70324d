package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Serves one connection of the TLS timestamp service: time-stamp requests of RFC 3161 in its socket
 * transport (section 3.3). Each message is a 4-byte length (of the flag and the value), a flag byte
 * and the value; a request (flag 0x00, tsaMsg) carries a DER TimeStampReq and is answered with flag
 * 0x05 (finalMsgRep) and the DER TimeStampResp, anything else with flag 0x06 (errorMsgRep) and a
 * UTF-8 text. Only clients whose address is in the allowed set are served (all when the set is null
 * or empty). The tokens are signed with the key of the PKCS#12 key store the setting
 * timestampKeyStorePath names.
 */
class TimestampSessionThread extends Thread {

	private static final int TSA_MSG = 0x00;

	private static final int FINAL_MSG_REP = 0x05;

	private static final int ERROR_MSG_REP = 0x06;

	/** A time-stamp request holds a hash and a few small fields; longer messages are refused. */
	private static final int MAX_MESSAGE_LENGTH = 64 * 1024;

	private static final SecureRandom random = new SecureRandom();

	private final Socket socket;

	private final HashSet<InetAddress> allowedAddresses;

	private final RequestContext context;

	TimestampSessionThread(Socket socket, HashSet<InetAddress> allowedAddresses, RequestContext context) {
		this.socket = socket;
		this.allowedAddresses = allowedAddresses;
		this.context = context;
	}

	@Override
	public void run() {
		InetAddress peer = this.socket.getInetAddress();
		try (Socket s = this.socket) {
			if (null != this.allowedAddresses && !this.allowedAddresses.isEmpty() && !this.allowedAddresses.contains(peer)) {
				Logger.logWarning("Timestamp request from " + peer.getHostAddress() + " refused: the address is not allowed.");
				return;
			}
			s.setSoTimeout(this.context.getServerConfig().getSocketTimeout());
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					return; // the client closed the connection
				}
				if (length < 1 || length > MAX_MESSAGE_LENGTH) {
					Logger.logWarning("Timestamp message of " + length + " bytes from " + peer.getHostAddress() + " refused.");
					return;
				}
				int flag = in.readUnsignedByte();
				byte[] value = new byte[length - 1];
				in.readFully(value);
				byte[] answer;
				int answerFlag;
				if (TSA_MSG == flag) {
					try {
						answer = respond(value);
						answerFlag = FINAL_MSG_REP;
					} catch (ServiceException e) {
						Logger.logWarning("Timestamp request from " + peer.getHostAddress() + " failed: " + e.getMessage());
						answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
						answerFlag = ERROR_MSG_REP;
					}
				} else {
					answer = ("Unsupported message type " + flag + "; only time-stamp requests (0) are served.").getBytes(StandardCharsets.UTF_8);
					answerFlag = ERROR_MSG_REP;
				}
				out.writeInt(answer.length + 1);
				out.writeByte(answerFlag);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			Logger.logWarning("Timestamp connection from " + peer.getHostAddress() + " ended: " + e.getMessage());
		}
	}

	/**
	 * The time-stamp response to a DER TimeStampReq. A request the service does not accept (e.g. an
	 * unknown hash algorithm) gets a response with the status rejection.
	 *
	 * @throws ServiceException when the request cannot be read or no time-stamping key is configured.
	 */
	private byte[] respond(byte[] request) throws ServiceException {
		TimeStampRequest req;
		try {
			req = new TimeStampRequest(request);
		} catch (IOException e) {
			throw new ServiceException("The time-stamp request cannot be read: " + e.getMessage(), e);
		}
		try {
			TimeStampResponseGenerator generator = new TimeStampResponseGenerator(createTokenGenerator(), TSPAlgorithms.ALLOWED);
			return generator.generate(req, new BigInteger(63, random), new Date()).getEncoded();
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("Could not issue a timestamp: " + e.getMessage(), e);
		}
	}

	private TimeStampTokenGenerator createTokenGenerator() throws Exception {
		ServerConfig config = this.context.getServerConfig();
		String path = config.getTimestampKeyStorePath();
		if (null == path || path.trim().isEmpty()) {
			throw new ServiceException("No time-stamping key is configured (timestampKeyStorePath).");
		}
		String password = config.getTimestampKeyStorePassword();
		char[] pw = null == password ? null : password.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path.trim())) {
			ks.load(in, pw);
		} catch (IOException | GeneralSecurityException e) {
			throw new ServiceException("The time-stamping key store " + path + " cannot be read: " + e.getMessage(), e);
		}
		String alias = null;
		for (String a : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(a)) {
				alias = a;
				break;
			}
		}
		if (null == alias) {
			throw new ServiceException("The time-stamping key store " + path + " holds no key.");
		}
		PrivateKey key = (PrivateKey) ks.getKey(alias, pw);
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		String sigAlg = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : "RSA");
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build(sigAlg, key, cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(TimestampFactory.POLICY_OID));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return generator;
	}
}

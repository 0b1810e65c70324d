/*
 * Replaces the RequestContext singleton by reflection with one for localhost and runs a loopback
 * SignMeSoapProviderStub. It drives SwisscomConnector through start, status, unit attach and
 * status again, checking the returned signatures with the remote key given to the stub. The second
 * test checks RemoteSigProvManager's static signature type queries on a provider that has only the
 * sealing flag set.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import remotesig.SignMeSoapProviderStub;
import welroren.common.PropertyUtil;
import welroren.secpki.bo.RemoteSigProv;

/**
 * A remote seal (J12, sign-me types 1/2) through SwisscomConnector and SignMeApiSession against
 * the sign-me stand-in on loopback: login, a signature process for two documents, its
 * authorization with the seal unit's key, and the signatures the provider made.
 */
class RemoteSealSignMeTest {

	@TempDir
	Path dir;

	@Test
	void sealsTwoDocumentsRemotely() throws Exception {
		// unitKey goes into the seal unit's key store, and its public half goes to the stub.
		// remoteKey is the key the stub is given, and the signatures are checked against its
		// public half.
		KeyPair unitKey = TestCerts.rsaKey();
		KeyPair remoteKey = TestCerts.rsaKey();
		byte[] p12 = Files.readAllBytes(TestCerts.keyStore(dir, unitKey, "unit-pin", "seal").toPath());
		SignUnit unit = new SignUnit(null, "seal", new NamedSignUnit(null, null, p12, null, "seal", "unit-pin", null, false));
		String sealId = SwisscomConnector.buildSignMeId("ID-4711", "255");

		Field instance = RequestContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Kept and set back in the finally block, because the field is static and other tests see
		// it.
		Object previous = instance.get(null);
		PropertyUtil props = new PropertyUtil();
		props.setProperty("hostName", "localhost");
		instance.set(null, new RequestContext(new ServerConfig(props)));
		// The stub's user, pin, partner account and password must match the settings below; the
		// stub is also given the seal id and the unit's public key.
		try (SignMeSoapProviderStub provider = new SignMeSoapProviderStub("/api", "basic", "basic-pin", "partner", "partner-pw",
				sealId, unitKey.getPublic(), remoteKey)) {
			RemoteSigProv settings = new RemoteSigProv();
			settings.setSignMeApiUrl("http://127.0.0.1:" + provider.getPort() + "/api");
			settings.setHttpBasicAuthUser("basic");
			settings.setHttpBasicAuthPwd("basic-pin");
			settings.setPartnerAccount("partner");
			settings.setPartnerAccountPwd("partner-pw");
			settings.setPartnerRole("SEAL");
			SwisscomConnector connector = SwisscomConnector.forProvider(settings);

			List<byte[]> documents = Arrays.asList("first document".getBytes(StandardCharsets.UTF_8),
					"second document".getBytes(StandardCharsets.UTF_8));
			SignatureDocument first = new SignatureDocument(documents.get(0), "a.pdf");
			// Only the first document gets a format info; the second keeps the default.
			first.setFormatInfo("RAW");
			SignatureDocument second = new SignatureDocument(documents.get(1), "b.pdf");
			String processId = connector.startSignature(sealId, null, Arrays.asList(first, second), null, false).getProcessId();
			// Before a unit is attached, the process is only requested.
			assertEquals(RemoteSignatureState.REQUESTED, connector.fetchStatus(processId, true, false, false, false).getResults().get(0).getState());

			connector.attachSignUnit(sealId, processId, unit);
			List<SignatureItemResult> results = connector.fetchStatus(processId, true, false, false, false).getResults();
			assertEquals(2, results.size());
			for (int i = 0; i < 2; i++) {
				assertEquals(RemoteSignatureState.OK_UNVERIFIED, results.get(i).getState());
				Signature verifier = Signature.getInstance("SHA256withRSA");
				verifier.initVerify(remoteKey.getPublic());
				verifier.update(documents.get(i));
				// Each signature is plain SHA256withRSA over its whole document, in the order the
				// documents were given.
				assertTrue(verifier.verify(results.get(i).getSignatureBytes()));
			}
		} finally {
			instance.set(null, previous);
		}
	}

	/** A provider that only seals offers no other signature type; its unset flags count as not offered. */
	@Test
	void aSealingProviderOffersOnlySealing() {
		RemoteSigProv sealing = new RemoteSigProv();
		sealing.setSealing(true);
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(RemoteSigProvManager.hasSignatureType(sealing, 17),
				RemoteSigProvManager.hasSignatureType(sealing, 8), RemoteSigProvManager.hasAnySignatureType(sealing, 1L)));
		// With no flag set, even mask 1 matches nothing.
		assertFalse(RemoteSigProvManager.hasAnySignatureType(new RemoteSigProv(), 1L));
	}
}

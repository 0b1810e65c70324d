package welroren.secsignerext;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds and checks the chain of a certificate up to one of the trusted certificates (PKIX, RFC
 * 5280), at a given date, with the intermediate certificates known to it.
 */
public class ChainValidator {

	/** The result of a validation that accepted the chain. */
	public static final int VALID = 1;
	/** The result of a validation that rejected the chain. */
	public static final int INVALID = 0;

	private final ValidationParams params;
	private final List<X509Cert> extraCerts = new ArrayList<>();
	private X509Cert[] intermediateCerts;

	public ChainValidator(ValidationParams params) {
		this.params = params;
	}

	/** Sets the intermediate certificates of the next validations, e.g. those a server sent; null for none. */
	public void setIntermediateCerts(X509Cert[] intermediateCerts) {
		this.intermediateCerts = intermediateCerts;
	}

	/** Adds certificates that chains may be built with, for all later validations. */
	public void addCertificates(X509Cert[] certs) {
		if (null != certs) extraCerts.addAll(java.util.Arrays.asList(certs));
	}

	/**
	 * Validates the chain of the certificate.
	 * @param cert the certificate to check.
	 * @param date the date at which the chain must be valid.
	 * @param errors receives the reasons of a rejection.
	 * @param policies receives the certificate policies the accepted chain is valid for.
	 * @param anyPolicyInhibit whether the any-policy identifier is inhibited.
	 * @param policyMappingAllowed whether policy mapping is allowed.
	 * @param explicitPolicy whether an explicit policy is required.
	 * @param requirePolicy whether the chain must be valid for some policy.
	 * @return {@link #VALID} if the chain is accepted, else {@link #INVALID}.
	 */
	public int validate(X509Cert cert, Date date, List<String> errors, List<String> policies, boolean anyPolicyInhibit,
			boolean policyMappingAllowed, boolean explicitPolicy, boolean requirePolicy) {
		return validate(cert, date, errors, policies, anyPolicyInhibit, policyMappingAllowed, explicitPolicy, requirePolicy, null, false, false);
	}

	/**
	 * Validates the chain of the certificate (any policy) and hands out the chain found.
	 * @param chains receives the chain found as a list, or null.
	 * @param errors receives the reasons of a rejection, or null.
	 * @param chain receives the chain found, from the certificate up to the trust anchor, or null.
	 * @param policies receives the certificate policies the accepted chain is valid for, or null.
	 * @param addOrigin whether the chain starts with the certificate itself.
	 * @param addRoot whether the chain ends with the trusted root.
	 * @param allowTrustAnchor whether a trusted certificate is accepted as its own chain.
	 * @param responseUsage whether the certificate signs OCSP responses; the PKIX path check needs no other rule for it.
	 * @return {@link #VALID} if the chain is accepted, else {@link #INVALID}.
	 */
	public int validateChain(X509Cert cert, Date date, List<List<AbstractCertificate>> chains, List<String> errors, List<AbstractCertificate> chain,
			List<String> policies, boolean addOrigin, boolean addRoot, boolean allowTrustAnchor, boolean responseUsage) {
		final List<AbstractCertificate> found = new ArrayList<>();
		int result;
		if (allowTrustAnchor && params.getTrustedCerts().contains(cert)) {
			found.add(cert);
			result = VALID;
		} else {
			result = validate(cert, date, null == errors ? new ArrayList<>() : errors, null == policies ? new ArrayList<>() : policies,
					false, true, false, false, found, addOrigin, addRoot);
		}
		if (VALID == result) {
			if (null != chain) chain.addAll(found);
			if (null != chains) chains.add(found);
		}
		return result;
	}

	private int validate(X509Cert cert, Date date, List<String> errors, List<String> policies, boolean anyPolicyInhibit,
			boolean policyMappingAllowed, boolean explicitPolicy, boolean requirePolicy, List<AbstractCertificate> chain, boolean addOrigin,
			boolean addRoot) {
		Set<TrustAnchor> anchors = new HashSet<>();
		for (X509Cert t : params.getTrustedCerts()) anchors.add(new TrustAnchor(t.toX509Certificate(), null));
		if (anchors.isEmpty()) {
			errors.add("No trusted certificate is configured to validate the chain of " + cert.getSubject() + ".");
			return INVALID;
		}
		List<Object> stored = new ArrayList<>();
		stored.add(cert.toX509Certificate());
		List<X509Cert> others = new ArrayList<>(params.getKnownCerts());
		others.addAll(extraCerts);
		if (null != intermediateCerts) others.addAll(java.util.Arrays.asList(intermediateCerts));
		for (X509Cert c : others) if (null != c) stored.add(c.toX509Certificate());
		stored.addAll(params.getCrls());
		try {
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert.toX509Certificate());
			PKIXBuilderParameters p = new PKIXBuilderParameters(anchors, target);
			p.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(stored)));
			p.setDate(date);
			p.setRevocationEnabled(!params.getCrls().isEmpty());
			p.setAnyPolicyInhibited(anyPolicyInhibit);
			p.setPolicyMappingInhibited(!policyMappingAllowed);
			p.setExplicitPolicyRequired(explicitPolicy);
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(p);
			PolicyNode tree = result.getPolicyTree();
			if (null != tree) {
				addLeafPolicies(tree, result.getCertPath().getCertificates().size(), policies);
			}
			if (requirePolicy && null == tree) {
				errors.add("The chain of " + cert.getSubject() + " is valid for no certificate policy.");
				return INVALID;
			}
			if (null != chain) {
				for (java.security.cert.Certificate c : result.getCertPath().getCertificates()) chain.add(new X509Cert(c.getEncoded()));
				if (!addOrigin && !chain.isEmpty()) chain.remove(0);
				if (addRoot) chain.add(new X509Cert(result.getTrustAnchor().getTrustedCert().getEncoded()));
			}
			return VALID;
		} catch (CertPathBuilderException e) {
			errors.add("The chain of " + cert.getSubject() + " is not valid: " + e.getMessage());
			return INVALID;
		} catch (Exception e) {
			errors.add("Cannot validate the chain of " + cert.getSubject() + ": " + e);
			return INVALID;
		}
	}

	/** Adds the valid policies of the nodes of the policy tree at the given depth. */
	private static void addLeafPolicies(PolicyNode node, int depth, List<String> policies) {
		if (node.getDepth() == depth) {
			if (!policies.contains(node.getValidPolicy())) policies.add(node.getValidPolicy());
			return;
		}
		for (Iterator<? extends PolicyNode> it = node.getChildren(); it.hasNext();) addLeafPolicies(it.next(), depth, policies);
	}
}

package welroren.secsignerext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Transfer object for one trusted CA. toMap adds nested maps for URLs, CA certificates and the
 * check configuration on top of the base map.
 */
public class TrustedCaTO extends BaseTransferObject
{

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -6596293403158029646L;

    /**
     * CA ID
     */
    private Long caId;

    /**
     * CA name
     */
    private String name;

    /**
     * CA type
     */
    private String type;

    /**
     * CA subject
     */
    private String subject;

    /**
     * Start time
     */
    private Long startTime;

    /**
     * End time
     */
    private Long endTime;

    /**
     * URLs
     */
    private List<TrustedCAURL> urls;

    /**
     * CA certificates
     */
    private List<TrustedCACerts> caCerts;

    /**
     * Status
     */
    private Integer status;

    /**
     * Enable CA
     */
    private Boolean enabled;

    /**
     * CRL Check Config
     */
    private OrgCACheckConf checkConf;


    /**
     * Convert a trusted CA transfer object to map
     *
     * @param ca trusted CA transfer object
     *
     * @return a map
     */
    public static Map<String, Object> toMap(@NotNull TrustedCaTO ca)
    {
        Map<String, Object> map = BaseTransferObject.toMap(ca);

        if (ca.urls != null)
        {
            // URLs go into a LinkedHashMap keyed by String.valueOf(z()), so they keep list order.
            // If two entries give the same key, only the later one is kept. The HashMap::putAll
            // combiner runs only for a parallel stream, and this stream is sequential.
            map.put("urls", ca.urls.stream().collect(LinkedHashMap::new,
                    (r, c) -> r.put(String.valueOf(c.z()), urlToMap(c)), HashMap::putAll));
        }


        if (ca.caCerts != null)
        {
            // Certificates use the same keying as the URLs. Two certificates with the same key
            // leave only the last one in the map.
            map.put("cacerts", ca.caCerts.stream().collect(LinkedHashMap::new,
                    (r, c) -> r.put(String.valueOf(c.z()), certToMap(c)), HashMap::putAll));
        }


        // This key is always present for objects built by fromCa, which never leaves checkConf
        // null.
        if (ca.checkConf != null)
        {
            map.put("cacheckconf", BaseDao.toMap(ca.checkConf));
        }

        return map;
    }


    /**
     * Create a trusted CA transfer object from a trusted CA
     *
     * @param ca trusted CA
     *
     * @return a trusted CA transfer object
     */
    public static TrustedCaTO fromCa(TrustedCA ca)
    {
        TrustedCaTO trustedCaTo = new TrustedCaTO();

        trustedCaTo.caId = ca.z();
        trustedCaTo.name = ca.getName();
        trustedCaTo.type = ca.e();
        trustedCaTo.subject = ca.a();
        trustedCaTo.startTime = ca.b();
        trustedCaTo.endTime = ca.d();
        // The enabled flag is taken from the current request's services rather than from ca, so a
        // RequestContext must be active. ca.z() must not be null here, or intValue throws.
        trustedCaTo.enabled = RequestContext.current().getServices().isCaEnabled(ca.z().intValue());
        // Only Boolean.TRUE gives 1. Both null and false give 0.
        trustedCaTo.status = Boolean.TRUE.equals(ca.i()) ? 1 : 0;
        // No copy is made here. The lists are shared with what ca returned.
        trustedCaTo.urls = ca.f();
        trustedCaTo.caCerts = ca.g();

        if (ca.h() != null)
            trustedCaTo.checkConf = ca.h();
        else
        {
            // With no stored check configuration, a fresh one with b(-1L) is used, so toMap still
            // emits a cacheckconf entry.
            trustedCaTo.checkConf = new OrgCACheckConf();
            trustedCaTo.checkConf.b(-1L);
        }

        return trustedCaTo;
    }


    /**
     * add crl url to map
     */
    private static Map<String, Object> urlToMap(TrustedCAURL url)
    {
        Map<String, Object> map = BaseDao.toMap(url);
        map.put("url", url.b());

        return map;
    }


    /**
     * add certificate to map
     */
    private static Map<String, Object> certToMap(TrustedCACerts cert)
    {
        Map<String, Object> map = BaseDao.toMap(cert);
        map.put("serialNumber", cert.m());
        map.put("holder", cert.d());
        map.put("issuer", cert.f());
        map.put("validfrom", cert.g());
        map.put("validuntil", cert.h());
        map.put("revocationdate", cert.i());
        map.put("revocreasontypeid", cert.j());

        // The fingerprint is recomputed from a() on every call and is not stored on the
        // certificate.
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(cert.a());
        map.put("sha1-fingerprint", DeviceHashCodec.encode(sha1.digest()));

        return map;
    }


    /**
     * Returns the CA id
     */
    public Long getCaId()
    {
        return caId;
    }
}

/*
 * Represents one ACME order: each requested DNS name gets its own random authorization key, and
 * the order also gets a random order id and certificate id, all drawn from the request's secure
 * random source. The issuing owner and client ids are fixed at construction, and the certificate
 * bytes arrive later through setCertificate. toJson renders the current state against a
 * caller-supplied base URI, and storing a certificate switches its status from "ready" to "valid"
 * and adds a certificate URL. isExpired and checkOwner guard access: an order is expired once it
 * is more than one hour old, and a different owner id raises a 403.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class AcmeOrder {
    private String                orderId;
    /**
     * A TreeMap keeps entries sorted by the random key string, so getAuthzIds and toJson list them
     * in that order, not in the order of the constructor's list.
     */
    private TreeMap<String,String> identifiers; // key: authzId, value: dnsname
    private String                certificateId;
    private byte[]                certificate;
    private Long                  clientId;
    private Long                   ownerId;
    private long                  creationTime;

    public AcmeOrder(LinkedList<String> dnsNameList, Long clientId, Long ownerId) {
        identifiers = new TreeMap<>();
        creationTime = System.currentTimeMillis();

        Objects.requireNonNull(dnsNameList, "DNS names of ACME order cannot be null.");
        for (String dnsName : dnsNameList) {
            // Every list entry, duplicates included, gets a fresh key, so a name listed twice
            // yields two separate authorizations.
            byte[] randomBytes = RequestContext.getSecureRandom().randomBytes(16);
            String key = Base64Util.encode(randomBytes);
            identifiers.put(key, dnsName);
        }
        this.clientId = clientId;
        this.ownerId = ownerId;

        byte[] randomBytes = RequestContext.getSecureRandom().randomBytes(16);
        orderId = Base64Util.encode(randomBytes);

        randomBytes = RequestContext.getSecureRandom().randomBytes(16);
        certificateId = Base64Util.encode(randomBytes);
    }

    public String getOrderId() {
        return orderId;
    }

    public Set<String> getAuthzIds() {
        // Returns the map's live key view, so removing from this set also removes the matching
        // identifier.
        return identifiers.keySet();
    }

    public String getIdentifier(String key) {
        return identifiers.get(key);
    }

    public String getCertificateId() {
        return certificateId;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificateBytes) {
        certificate = certificateBytes;
    }

    public Long getClientId() {
        return clientId;
    }

    public String toJson(String restBaseUri)
            throws RestException {
        Map<String,Object> jsonMap = new HashMap<>();
        jsonMap.put("status", certificate == null ? "ready" : "valid");

        final List<Map<String, String>> identifierList = new ArrayList<>();
        final List<String> authorizationList = new ArrayList<>();
        // Both lists are filled in the same pass, so identifiers[i] and authorizations[i] always
        // describe the same entry.
        identifiers.forEach((authzToken, dnsName) -> {
            Map<String,String> identifierMap = new HashMap<>();
            identifierMap.put("value", dnsName);
            identifierMap.put("type", "dns");
            identifierList.add(identifierMap);

            String authzUrl = restBaseUri + "/acme/authz/" + authzToken;
            authorizationList.add(authzUrl);
        });
        jsonMap.put("identifiers", identifierList);
        jsonMap.put("authorizations", authorizationList.toArray(new String[0]));
        jsonMap.put("finalize", restBaseUri + "/acme/order/" + orderId + "/finalize");
        if (null != certificate) {
            jsonMap.put("certificate", restBaseUri + "/acme/cert/" + certificateId);
        }
        return JsonWriter.write(jsonMap);
    }

    public boolean isExpired() {
        // 3600000 ms is 60 × 60 × 1000, one hour; the check is strictly greater, so an order
        // exactly one hour old is still valid.
        return (System.currentTimeMillis() - creationTime) > 3600000; // order validity is 1h
    }

    public void checkOwner(Long authenticatedUserId)
            throws RestException {
        if (!ownerId.equals(authenticatedUserId)) {
            throw new RestException("The referenced ACME order does not belong to the authenticated ACME client.",
                    403);
        }
    }
}

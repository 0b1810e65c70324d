package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeConfig;

/**
 * POST /rest/v2/StripeWebhook: the events Stripe sends to the org's webhook endpoint. Needs no
 * login; instead the body must carry a valid Stripe-Signature made with the org's webhook secret
 * (the test or live one, as the Stripe config's live flag selects, like the API key). The
 * checkout session, subscription or invoice an event is about is handed to the
 * StripeFulfillmentWorker, which loads it from Stripe again and fulfils it once it is paid.
 */
public class StripeWebhookHandler extends RestRequest {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return UPDATE_METHODS;
    }

    @Override
    protected boolean requiresLogin(final Connection connection) {
        return false;
    }

    @Override
    protected void handleRequest(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleUpdate(final RequestContext ctx, final Connection conn) throws RestException {
        if (!ctx.getLicence().hasPayment() || !ctx.getLicence().hasStripe()) {
            throw new RestException("Stripe is disabled in the licence", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        result.put("received", receiveEvent(getRequest().getFormBody(), getRequest().getHeaderValue("Stripe-Signature"), getOrgId3()));
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * Checks the signature of one event of the org and enqueues the Stripe ID of its object when it
     * is a checkout session, subscription or invoice. Returns that ID, or null for events about
     * other objects, which are only logged.
     */
    @Nullable
    public static String receiveEvent(@Nullable String payload, @Nullable String signatureHeader, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "Can't receive Stripe event because orgId is null");
        if (payload == null || signatureHeader == null) {
            throw new RestException("Stripe event without body or Stripe-Signature header", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        String secret = getWebhookSecret(orgId);
        if (secret == null) {
            throw new RestException("No Stripe webhook secret is set for orgId " + orgId, HttpURLConnection.HTTP_BAD_REQUEST);
        }
        if (!isSignatureValid(payload, signatureHeader, secret)) {
            throw new RestException("The Stripe-Signature of the event does not match", HttpURLConnection.HTTP_BAD_REQUEST);
        }

        String objectId;
        try {
            JsonObject event = JsonParser.parse(payload);
            JsonObject data = event.getObject("data");
            JsonObject object = data == null ? null : data.getObject("object");
            objectId = object == null ? null : object.getString("id");
            Logger.logInfo("Received Stripe event " + event.getString("id") + " of type " + event.getString("type") + " for " + objectId);
        } catch (JsonException e) {
            throw new RestException("Can't read the Stripe event", HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        if (objectId == null || !(objectId.startsWith("cs_") || objectId.startsWith("sub_") || objectId.startsWith("in_"))) {
            Logger.logInfo("Nothing to fulfil for the Stripe object " + objectId);
            return null;
        }
        StripeFulfillmentWorker.enqueue(objectId, false);
        return objectId;
    }

    /**
     * The header is "t=<unix seconds>,v1=<hex>[,v1=<hex>...]"; one v1 must be the HMAC-SHA256 of
     * "<t>.<payload>" with the secret as key.
     */
    private static boolean isSignatureValid(@NotNull String payload, @NotNull String signatureHeader, @NotNull String secret) {
        String timestamp = null;
        for (String part : signatureHeader.split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && "t".equals(kv[0])) {
                timestamp = kv[1];
            }
        }
        if (timestamp == null) {
            return false;
        }
        byte[] expected = HashUtils.toHex(new HmacSha256(new HashUtils()).compute((timestamp + '.' + payload).getBytes(StandardCharsets.UTF_8),
                secret.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII);
        for (String part : signatureHeader.split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && "v1".equals(kv[0]) && MessageDigest.isEqual(expected, kv[1].getBytes(StandardCharsets.US_ASCII))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The webhook secret of the org's Stripe config, chosen by its live flag; null when the org has
     * no config, no live flag or the lookup fails.
     */
    @Nullable
    private static String getWebhookSecret(@NotNull Long orgId) {
        try {
            StripeConfig stripeConfig = ServiceLocator.getInstance().getService(StripeConfigDao.class).getByOrgId(orgId);
            if (stripeConfig == null || stripeConfig.getLiveEnv() == null) {
                return null;
            }
            return stripeConfig.getLiveEnv() ? stripeConfig.getWebHookKeyLive() : stripeConfig.getWebHookKeyTest();
        } catch (ServiceException | SQLException | RestException e) {
            Logger.logErrorWithCause("Can't get Stripe webhook secret", e);
            return null;
        }
    }
}

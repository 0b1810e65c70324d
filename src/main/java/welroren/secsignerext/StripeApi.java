/*
 * Per-organization client for the Stripe REST API. Each public method looks up the organization's
 * secret key through getApiKey, which picks the live or test key from the stored StripeConfig. It
 * then builds a form-encoded body or a query string and hands it to one of the private GET, POST
 * or DELETE helpers, which add Basic authentication and parse the reply as JSON. A reply with an
 * "error" member is logged and turned into a RestException with status 500. addItemsToSubscription
 * is the longest path: it reads the current subscription, merges the requested template quantities
 * into it, creates products, posts setup-fee invoice items and finally updates the subscription.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeSub;

/**
 * Holds no fields, so every call looks up the API key again and nothing is kept between calls.
 */
public class StripeApi {

    /**
     * Builds the body for a Checkout Session. The success and cancel URLs are the organization's
     * base URL followed by the given paths: a base B and a successPath "/done" give "B/done",
     * URL-encoded as one value. The mode is "subscription" or "payment", and the line items follow
     * the fixed options.
     */
    public static JsonObject createCheckoutSession(boolean subscription, @NotNull String customerId, @NotNull List<LineItemParam> lineItemList, @NotNull String successPath, @NotNull String errorPath, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(customerId, "Can't create checkout session because customerid is null");
        Objects.requireNonNull(lineItemList, "Can't create checkout session because lineItemList is null");
        Objects.requireNonNull(successPath, "Can't create checkout session because successPath is null");
        Objects.requireNonNull(errorPath, "Can't create checkout session because failurePath is null");
        Objects.requireNonNull(orgId, "Can't create checkout session because orgId is null");
        
        String stripeApiKey = getApiKey(orgId);
        // getApiKey returns null when the organization has no config, when its live flag is unset
        // or when the lookup fails. This check turns that into a NullPointerException naming the
        // organization, not a RestException.
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        String baseUrl = AppUrls.getBaseUrlByOrgId(orgId);
        StringBuilder request = new StringBuilder();
        try {
            // URLEncoder.encode with a charset name declares the checked
            // UnsupportedEncodingException, which the catch below maps to a RestException.
            request.append("success_url=").append(URLEncoder.encode(baseUrl + successPath, "UTF-8"));
            request.append("&cancel_url=").append(URLEncoder.encode(baseUrl + errorPath, "UTF-8"));
            request.append("&customer=").append(URLEncoder.encode(customerId, "UTF-8"));
            request.append("&mode=").append(subscription ? "subscription" : "payment");
            // Bracketed keys are the form syntax for nested parameters. These fixed keys contain
            // only safe characters, so they are appended without encoding.
            request.append("&customer_update[address]=auto");
            request.append("&customer_update[name]=auto");
            request.append("&billing_address_collection=required"); //the address must be entered
            request.append("&tax_id_collection[enabled]=true");
            request.append("&automatic_tax[enabled]=true");

            // Only payment mode asks for an invoice to be created. Subscription mode adds no
            // invoice option here.
            if (!subscription) {
                //auto-generate an invoice for one-time payments
                request.append("&invoice_creation[enabled]=true");
            }
            // Each item is written with its list index, starting at 0 with no gaps. An empty list
            // appends no line items.
            for (int a = 0; a < lineItemList.size(); a++) {
                request.append(lineItemList.get(a).toRequestString(a, true));
            }

        } catch (UnsupportedEncodingException e) {
            throw new RestException("Error when encoding request for Stripe API", 500, e);
        }
            
        // Errors are detected by the "error" member rather than by exception, because the send
        // helpers also parse and return the body of non-success HTTP responses.
        JsonObject response = StripeApi.sendPostRequest("/v1/checkout/sessions", stripeApiKey, request.toString());
        if (response.has("error")) {
            Logger.logError("Error when creating Stripe Checkout Session: " + response);
            throw new RestException("Error when creating Stripe Checkout Session", 500);
        }
        return response;
    }

    
    @NotNull
    public static JsonObject getCheckoutSession(@NotNull String checkoutsessionid, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(checkoutsessionid, "Can't get checkout session because checkoutSessionId is null");
        Objects.requireNonNull(orgId, "Can't get checkout session because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        // The expand parameters ask for the payment intent, its payment method and each line
        // item's product as full objects instead of IDs, so callers can read them from this one
        // response.
        JsonObject response = sendGetRequest("/v1/checkout/sessions/" + checkoutsessionid + "?expand[]=payment_intent&expand[]=payment_intent.payment_method&expand[]=line_items.data.price.product", stripeApiKey);
        if (response.has("error")) {
            Logger.logError("Error when receiving Stripe Checkout Session: " + response);
            throw new RestException("Error when receiving Stripe Checkout Session", 500);
        }
        return response;
    }
    
    @NotNull
    public static JsonObject getSubscription(@NotNull String subscriptionId, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(subscriptionId, "Can't get subscription because subscriptionId is null");
        Objects.requireNonNull(orgId, "Can't get subscription because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);

        // Expanding items.data.price.product is what lets addItemsToSubscription read each item's
        // product metadata. latest_invoice is expanded as well.
        JsonObject response = sendGetRequest("/v1/subscriptions/" + subscriptionId + "?expand[]=items.data.price.product&expand[]=latest_invoice", stripeApiKey);
        if (response.has("error")) {
            Logger.logError("Error when receiving Stripe Subscription: " + response);
            throw new RestException("Error when receiving Stripe Subscription", 500);
        }
        return response;
    }
    
    @NotNull
    public static JsonObject getPaymentMethod(@NotNull String paymentMethodId, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(paymentMethodId, "Can't get payment method because paymentMethodId is null");
        Objects.requireNonNull(orgId, "Can't get payment method because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        JsonObject response = sendGetRequest("/v1/payment_methods/" + paymentMethodId, stripeApiKey);
        if (response.has("error")) {
            Logger.logError("Error when receiving Stripe PaymentMethod: " + response);
            throw new RestException("Error when receiving Stripe PaymentMethod", 500);
        }
        return response;
    }

    @NotNull
    public static String createCustomer(@NotNull Long orgId, @Nullable String email) throws RestException {
        Objects.requireNonNull(orgId, "Can't create customer because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        StringBuilder request = new StringBuilder();
        try {
            if (email != null) {
                request.append("&email=").append(URLEncoder.encode(email, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RestException("Error when encoding request for Stripe API", 500, e);
        }
        JsonObject response = StripeApi.sendPostRequest("/v1/customers", stripeApiKey, request.toString());
        if (response.has("error")) {
            Logger.logError("Error when creating Stripe Customer: " + response);
            throw new RestException("Error when creating Stripe Customer", 500);
        }
        return response.getString("id");
    }

    @NotNull
    public static String createCustomerPortalUrl(@NotNull String customerId, @NotNull String returnUrl, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(customerId, "Can't create customer portal url because customerId is null");
        Objects.requireNonNull(returnUrl, "Can't create customer portal url because returnUrl is null");
        Objects.requireNonNull(orgId, "Can't create customer portal url because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        String request;
        try {
            request = "customer=" + URLEncoder.encode(customerId, "UTF-8")
                    + "&return_url=" + URLEncoder.encode(returnUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RestException("Error when encoding request for Stripe API", 500, e);
        }
        JsonObject response = sendPostRequest("/v1/billing_portal/sessions", stripeApiKey, request);
        if (response.has("error")) {
            Logger.logError("Error when creating Stripe Customer Portal Session URL: " + response);
            throw new RestException("Error when creating Stripe Customer portal URL", 500);
        }
        return response.getString("url");
    }

    
    
    
    @NotNull
    public static String formatPrice(int price, @NotNull String priceCurrency) {
        Objects.requireNonNull(priceCurrency, "Can't get price string because priceCurrency is null");
        
        return String.format("%d,%02d", price / 100, price % 100) + ' ' + priceCurrency.toUpperCase();
    }
    
    
    
    @NotNull
    private static JsonObject sendGetRequest(@NotNull String url, @NotNull String stripeApiKey) throws RestException {
        Objects.requireNonNull(url, "Can't send stripe api get request because path is null");
        Objects.requireNonNull(stripeApiKey, "Can't send stripe api get request because secret is null");

        RequestContext ctx = RequestContext.current();
        // Encoding the key followed by ':' sends the key as the Basic auth username with an empty
        // password.
        Map headerParams = Collections.singletonMap("Authorization", "Basic " + Base64Util.encode(stripeApiKey + ':'));
        
        HttpContent response;
        try {
            // Whether the JDK URL connection is used, the client config and the connect and read
            // timeouts all come from the current RequestContext.
            response = HttpRequest.request(ctx.getServerConfig().getStripeApiUrl() + url, "GET", headerParams, null, null, false, ctx.getServerConfig().isUseJdkUrlConnection(), ctx.getHttpClientConfig(), ctx.getServerConfig().getConnectTimeout(), ctx.getServerConfig().getReadTimeout(), null, false);
        } catch (HttpStatusException e) {
            Logger.logErrorWithCause("Can't get Stripe API: " + url, e);
            response = e.getResponse();
        } catch (IOException | ServiceException e) {
            throw new RestException("Can't get Stripe API: " + url, 500, e);
        }
        try {
            JsonObject json = JsonParser.parse(response.getBody());
            return json;
        } catch (JsonParseException e) {
            throw new RestException("Can't parse Stripe API response for " + url, 500, e);
        }
    }
    
    

    @NotNull
    private static JsonObject sendPostRequest(@NotNull String url, @NotNull String stripeApiKey, @NotNull String request) throws RestException {
        Objects.requireNonNull(url, "Can't send stripe api post request because path is null");
        Objects.requireNonNull(stripeApiKey, "Can't send stripe api post request because secret is null");
        Objects.requireNonNull(request, "Can't send stripe api post request because request is null");

        RequestContext ctx = RequestContext.current();
        Map headerParams = Collections.singletonMap("Authorization", "Basic " + Base64Util.encode(stripeApiKey + ':'));

        Logger.logSevere("Sending POST request to Stripe API " + url + " with request " + request);
        
        HttpContent response;
        try {
            response = HttpRequest.request(ctx.getServerConfig().getStripeApiUrl() + url, "POST", headerParams, request.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", false, ctx.getServerConfig().isUseJdkUrlConnection(), ctx.getHttpClientConfig(), ctx.getServerConfig().getConnectTimeout(), ctx.getServerConfig().getReadTimeout(), null, false);
        } catch (HttpStatusException e) {
            Logger.logErrorWithCause("Can't get Stripe API: " + url, e);
            response = e.getResponse();
        } catch (IOException | ServiceException e) {
            throw new RestException("Can't get Stripe API: " + url, 500, e);
        }
        try {
            JsonObject json = JsonParser.parse(response.getBody());
            return json;
        } catch (JsonParseException e) {
            throw new RestException("Can't parse Stripe API response for " + url, 500, e);
        }
    }
    
    @NotNull
    private static JsonObject sendDeleteRequest(@NotNull String url, @NotNull String stripeApiKey) throws RestException {
        Objects.requireNonNull(url, "Can't send stripe api delete request because path is null");
        Objects.requireNonNull(stripeApiKey, "Can't send stripe api delete request because secret is null");

        RequestContext ctx = RequestContext.current();
        Map headerParams = Collections.singletonMap("Authorization", "Basic " + Base64Util.encode(stripeApiKey + ':'));

        Logger.logSevere("Sending DELETE request to Stripe API " + url);

        HttpContent response;
        try {
            response = HttpRequest.request(ctx.getServerConfig().getStripeApiUrl() + url, "DELETE", headerParams, null, null, false, ctx.getServerConfig().isUseJdkUrlConnection(), ctx.getHttpClientConfig(), ctx.getServerConfig().getConnectTimeout(), ctx.getServerConfig().getReadTimeout(), null, false);
        } catch (HttpStatusException e) {
            Logger.logErrorWithCause("Can't get Stripe API: " + url, e);
            response = e.getResponse();
        } catch (IOException | ServiceException e) {
            throw new RestException("Can't get Stripe API: " + url, 500, e);
        }
        try {
            JsonObject json = JsonParser.parse(response.getBody());
            return json;
        } catch (JsonParseException e) {
            throw new RestException("Can't parse Stripe API response for " + url, 500, e);
        }
    }
    
    
    @Nullable
    private static String getApiKey(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot get Stripe API Key for an orgid because orgid is null!");
        try {
            StripeConfig stripeConfig = ServiceLocator.getInstance().getService(StripeConfigDao.class).getByOrgId(orgId);
            if (stripeConfig == null) {
                //no Stripe account hooked up
                return null;
            }
            Boolean stripeLive = stripeConfig.getLiveEnv();
            if (stripeLive == null) {
                return null;
            }
            String stripeApiKey;
            // The null case was handled above, so unboxing the Boolean here cannot throw.
            if (stripeLive == true) {
                stripeApiKey = stripeConfig.getStripeApiKeyLive();
            } else {
                stripeApiKey = stripeConfig.getStripeApiKeyTest();
            }
            
            return stripeApiKey;
        } catch (ServiceException | SQLException | RestException e) {
            Logger.logErrorWithCause("Can't get API Key", e);
            return null;
        }
    }

    /**
     * Merges templateList, given as template and requested quantity pairs, into the existing
     * subscription. A template that matches an existing item has its quantity raised by the
     * request when addToExistingQuantity is true, or set to the request when it is false. Other
     * existing items are kept in the first mode and sent with quantity 0 in the second. Templates
     * with no existing item get a new product and item. Matched entries are removed from
     * templateList itself, so the caller's list must be mutable and ends up holding only the
     * templates that were added as new items.
     */
    public static void addItemsToSubscription(@NotNull StripeSub stripeSub, @NotNull List<Pair<CntngntTemplate, Long>> templateList, @NotNull String customerId, boolean detailed, boolean addToExistingQuantity) throws RestException {
        Objects.requireNonNull(stripeSub, "Can't add items to sub because existingStripeSub is null");
        Objects.requireNonNull(templateList, "Can't add items to sub because templates is null");
        Objects.requireNonNull(customerId, "Can't add items to sub because customerId is null");

        Long orgId = stripeSub.getOrgId();
        
        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);

        // The subscription is fetched with product expansion, which the metadata lookup below
        // depends on.
        JsonObject existingSubscription = getSubscription(stripeSub.getSubscriptionId(), stripeSub.getOrgId());
        
        StringBuilder request = new StringBuilder();

        // One counter numbers the items[n] slots across existing and new items, so the indices in
        // the body stay consecutive from 0.
        int subItemIndex = 0;
        //update quantities of existing sub items 
        try {
            JsonArray items = existingSubscription.getJsonObject("items").getJsonArray("data");
            Logger.logInfo("The subscription " + stripeSub.getSubscriptionId() + " has " + items.size() + " items. addToItems:" + addToExistingQuantity);
            
            for (int e = 0; e < items.size(); e++) { //existing items
                //find matching subItem per template
                SubscriptionItem si = new SubscriptionItem();
                JsonObject subitem = items.getJsonObject(e);
                si.setId(subitem.getString("id"));
                si.setQuantity(Integer.valueOf(subitem.getString("quantity")));
                // Each product carries the template name under the metadata key TEMPLATE, which
                // createProduct writes. This is the only link between a subscription item and a
                // template.
                si.setTemplate(subitem.getJsonObject("price").getJsonObject("product").getJsonObject("metadata").getString("TEMPLATE"));
                Logger.logInfo("Existing SubItem " + si.getId() + " with quantity " + si.getQuantity() + " and template " + si.getTemplate());

                CntngntTemplate matchingTemplate = null;
                int newQuantity = 0;
                
                //find matching template
                for (int i = templateList.size() - 1; i >= 0; i--) {
                    Pair<CntngntTemplate, Long> ti = templateList.get(i);
                    if (ti.getFirst().getName().equals(si.getTemplate())) {
                        matchingTemplate = ti.getFirst();
                        newQuantity = ti.getSecond().intValue();
                        templateList.remove(i);
                    }
                }
                
                if (matchingTemplate != null) {
                    //update existing item
                    Logger.logInfo("The template is part of the new changes with new quantity " + newQuantity);
                    request.append("&items[").append(subItemIndex).append("][id]=").append(si.getId());

                    // Worked example with an existing quantity of 3 and a request of 5. When
                    // adding, the item becomes 8 and the setup fee covers 5. When setting, the
                    // item becomes 5 and the fee covers the difference of 2.
                    int setupFeeQuantity = newQuantity;
                    if (!addToExistingQuantity) {
                        //setup fee is only for the difference
                        setupFeeQuantity = newQuantity - si.getQuantity();
                    }
                    
                    if (addToExistingQuantity) {
                        Logger.logInfo("Increasing quantity by " + newQuantity);
                        si.setQuantity(si.getQuantity() + newQuantity);
                    } else {
                        Logger.logInfo("Setting quantity to " + newQuantity);
                        si.setQuantity(newQuantity);
                    }
                    
                    request.append("&items[").append(subItemIndex).append("][quantity]=").append(si.getQuantity());
                    subItemIndex++;

                    // The setup-fee invoice item is posted right away, inside the loop, before the
                    // subscription update at the end is sent. If a later step throws, the invoice
                    // items already posted stay in place.
                    sendSetupFeeInvoice(customerId, detailed, setupFeeQuantity, matchingTemplate, orgId);

                } else {
                    // An entry with only an id and no quantity leaves that item's quantity
                    // unchanged.
                    if (addToExistingQuantity) {
                        //keep existing item
                        request.append("&items[").append(subItemIndex).append("][id]=").append(si.getId());
                        Logger.logInfo("Keeping Item");
                        subItemIndex++;

                    } else {
                        //delete existing item
                        Logger.logInfo("Removing Item");
                        // Sending quantity 0 sets the item to zero in the update.
                        request.append("&items[").append(subItemIndex).append("][id]=").append(si.getId());
                        request.append("&items[").append(subItemIndex).append("][quantity]=").append(0);
                        subItemIndex++;
                    }
                }
            }
            
            //add new items
            for (Pair<CntngntTemplate, Long> ti : templateList) {
                CntngntTemplate template = ti.getFirst();
                Logger.logInfo("Adding item " + template.getName() + " with quantity " + ti.getSecond() + ".");
                // A new product is created for every added template, and its TEMPLATE metadata
                // lets a later call match it at the metadata lookup above.
                String productId = createProduct(UserContingentManager.getTitle(template, detailed), template.getName(), orgId);
                //product and price
                LineItemParam lineItemParam = new LineItemParam(productId).setUnitAmount(template.getPriceAmount()).setCurrency(template.getPriceCurrency()).setQuantity(ti.getSecond().intValue()).build();
                request.append(lineItemParam.toRequestString(subItemIndex, false));
                subItemIndex++;

                sendSetupFeeInvoice(customerId, detailed, ti.getSecond().intValue(), template, orgId);
            }

        } catch (JsonException | UnsupportedEncodingException e) {
            throw new RestException("Can't get sub items", 500, e);
        }
            
        // Every appended segment starts with "&", so prefixing proration_behavior gives a complete
        // body. If the subscription has no items and no templates were given, only the proration
        // option is sent.
        JsonObject response = StripeApi.sendPostRequest("/v1/subscriptions/" + stripeSub.getSubscriptionId(), stripeApiKey, "proration_behavior=create_prorations" + request);

        if (response.has("error")) {
            Logger.logError("Error when updating Stripe Subscription: " + response);
            throw new RestException("Error when updating Stripe Subscription", 500);
        }
    }

    /**
     * Posts a single invoice item for the customer when the template has a positive setup fee. The
     * amount is the fee multiplied by the quantity, in the template's price currency: a fee of
     * 1000 and a quantity of 3 give 3000. The description is the template title followed by "
     * Setup Fee".
     */
    private static void sendSetupFeeInvoice(@NotNull String customerId, boolean detailed, int newQuantity, @NotNull CntngntTemplate template, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(customerId, "Can't send invoice for setup fee because customerId is null");
        Objects.requireNonNull(template, "Can't send invoice for setup fee because template is null");
        Objects.requireNonNull(orgId, "Can't send invoice for setup fee because orgId is null");
        
        // A null or non-positive fee sends nothing and skips the key lookup as well.
        if (template.getSetupFeeAmount() != null && template.getSetupFeeAmount() > 0) {

            String stripeApiKey = getApiKey(orgId);
            Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);

            Logger.logInfo("Sending Stripe setup fee invoice item for Amount " + template.getSetupFeeAmount() + " for template " + template.getName() + " and quantity " + newQuantity + ".");

            StringBuilder request = new StringBuilder();
            try {
                request.append("customer=").append(customerId)
                    .append("&amount=").append(template.getSetupFeeAmount() * newQuantity)
                    .append("&currency=").append(template.getPriceCurrency())
                    .append("&description=").append(URLEncoder.encode(UserContingentManager.getTitle(template, detailed) + " " + "Setup Fee", StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            throw new RestException("Error when encoding request for Stripe API", 500, e);
        }
        JsonObject response = sendPostRequest("/v1/invoiceitems", stripeApiKey, request.toString());
        if (response.has("error")) {
            Logger.logError("Error when sending Stripe setup fee invoice item: " + response);
            throw new RestException("Error when sending Stripe setup fee invoice item", 500);
        }
    }
    }

    
    @NotNull
    private static String createProduct(@NotNull String productName, @NotNull String templateName, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(productName, "Can't create product because name is null");
        Objects.requireNonNull(templateName, "Can't create product because metadata is null");
        Objects.requireNonNull(orgId, "Can't create product because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        StringBuilder request = new StringBuilder();
        try {
            request.append("name=").append(URLEncoder.encode(productName, "UTF-8"))
                .append("&metadata[TEMPLATE]=").append(URLEncoder.encode(templateName, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new RestException("Error when encoding request for Stripe API", 500, e);
        }
        JsonObject response = StripeApi.sendPostRequest("/v1/products", stripeApiKey, request.toString());
        if (response.has("error")) {
            Logger.logError("Error when creating Stripe Customer: " + response);
            throw new RestException("Error when creating Stripe Customer", 500);
        }
        return response.getString("id");
    }


    
    @NotNull
    public static JsonObject getInvoices(@NotNull Date from, @NotNull Date to, @Nullable String startingAfter, boolean paidOnly, @Nullable String customerId, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(from, "Can't get invoices because from is null");
        Objects.requireNonNull(to, "Can't get invoices because to is null");
        Objects.requireNonNull(orgId, "Can't get invoices because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        String url = "/v1/invoices?created[gte]=" + from.getTime() / 1000 + "&created[lte]=" + to.getTime() / 1000 + "&expand[]=data.account_tax_ids";
        if (paidOnly) {
            // With paidOnly set, only invoices with status paid are requested. Otherwise no status
            // filter is sent.
            url += "&status=paid";
        }
        if (startingAfter != null) {
            url += "&starting_after=" + startingAfter;
        }
        if (customerId != null) {
            url += "&customer=" + customerId;
        }

        JsonObject response = sendGetRequest(url, stripeApiKey);
        if (response.has("error")) {
            Logger.logError("Error when receiving Stripe Invoices: " + response);
            throw new RestException("Error when receiving Stripe Invoices", 500);
        }
        return response;
    }
    
     
    @NotNull
    public static JsonObject getCharges(@NotNull Date from, @NotNull Date to, @Nullable String startingAfter, boolean paidOnly, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(from, "Can't get charges because from is null");
        Objects.requireNonNull(to, "Can't get charges because to is null");
        Objects.requireNonNull(orgId, "Can't get charges because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        String url = "/v1/charges?expand[]=data.balance_transaction&created[gte]=" + from.getTime() / 1000 + "&created[lte]=" + to.getTime() / 1000;
        if (paidOnly) {
            url += "&status=succeeded";
        }
        if (startingAfter != null) {
            url += "&starting_after=" + startingAfter;
        }

        JsonObject response = sendGetRequest(url, stripeApiKey);
        if (response.has("error")) {
            Logger.logError("Error when receiving Stripe Charges: " + response);
            throw new RestException("Error when receiving Stripe Charges", 500);
        }
        return response;
    }
    
    

    @NotNull
    public static JsonObject getBalanceTransactions(@NotNull Date from, @NotNull Date to, @Nullable String startingAfter, @Nullable String type, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(from, "Can't get balancetransactions because from is null");
        Objects.requireNonNull(to, "Can't get balancetransactions because to is null");
        Objects.requireNonNull(orgId, "Can't get balancetransactions because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        String url = "/v1/balance_transactions?created[gte]=" + from.getTime() / 1000 + "&created[lte]=" + to.getTime() / 1000;
        if (type != null) {
            url += "&type=" + type;
        }
        if (startingAfter != null) {
            url += "&starting_after=" + startingAfter;
        }

        JsonObject response = sendGetRequest(url, stripeApiKey);
        if (response.has("error")) {
            Logger.logError("Error when receiving Stripe Balance Transactions: " + response);
            throw new RestException("Error when receiving Stripe Balance Transactions", 500);
        }
        return response;
    }

    @NotNull
    public static JsonObject cancelSubscription(@NotNull String subscriptionId, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(subscriptionId, "Can't cancel sub because subscriptionId is null");
        Objects.requireNonNull(orgId, "Can't cancel sub because orgId is null");

        String stripeApiKey = getApiKey(orgId);
        Objects.requireNonNull(stripeApiKey, () -> "Can't get Stripe API key for orgId " + orgId);
        
        JsonObject response = sendDeleteRequest("/v1/subscriptions/" + subscriptionId, stripeApiKey);
        if (response.has("error")) {
            Logger.logError("Error when deleting Stripe Subscription: " + response);
            throw new RestException("Error when deleting Stripe Subscription", 500);
        }
        return response;
    }


}

package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * One item of a payment-provider request, written as form fields with an inline price
 * (price_data). In a Checkout Session (line_items) the product is created from its name and
 * metadata; as a new item of an existing subscription (items) the product is an existing product
 * id, and the price is always recurring.
 */
public class LineItemParam {

    /** Interval of a recurring price. */
    private static final String RECURRING_INTERVAL = "month";

    /** The product: its display name in a Checkout Session, its id as a subscription item. */
    private final String product;

    private Long unitAmount;

    private String currency;

    private int quantity = 1;

    private boolean recurring;

    private final Map<String, String> metadata = new LinkedHashMap<>();

    public LineItemParam(@NotNull String product) {
        this.product = Objects.requireNonNull(product, "Can't create line item because product is null");
    }

    /** The price of one unit in minor units (cents). */
    public LineItemParam setUnitAmount(long unitAmount) {
        this.unitAmount = unitAmount;
        return this;
    }

    public LineItemParam setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public LineItemParam setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    /** Marks the price as recurring (a subscription item). */
    public LineItemParam setRecurring() {
        this.recurring = true;
        return this;
    }

    /** Adds product metadata, e.g. TEMPLATE: the template name the fulfilment reads back. */
    public LineItemParam putMetadata(@NotNull String key, String value) {
        metadata.put(Objects.requireNonNull(key, "Can't add metadata because key is null"), value);
        return this;
    }

    /**
     * Checks that the item is complete.
     *
     * @throws IllegalStateException if amount or currency is missing or the quantity is negative
     */
    public LineItemParam build() {
        if (unitAmount == null || unitAmount < 0) {
            throw new IllegalStateException("Line item " + product + " has no valid unit amount: " + unitAmount);
        }
        if (currency == null || currency.isEmpty()) {
            throw new IllegalStateException("Line item " + product + " has no currency");
        }
        if (quantity < 0) {
            throw new IllegalStateException("Line item " + product + " has a negative quantity: " + quantity);
        }
        return this;
    }

    /**
     * Returns the form fields of the item at index, each starting with '&amp;'.
     *
     * @param index the position of the item in the request
     * @param checkoutSession true for line_items of a Checkout Session (product by name and
     *        metadata), false for items of a subscription update (product by id, recurring)
     */
    @NotNull
    public String toRequestString(int index, boolean checkoutSession) throws UnsupportedEncodingException {
        build();
        final String prefix = (checkoutSession ? "&line_items[" : "&items[") + index + "]";
        final StringBuilder sb = new StringBuilder();
        sb.append(prefix).append("[price_data][currency]=").append(URLEncoder.encode(currency.toLowerCase(), "UTF-8"));
        sb.append(prefix).append("[price_data][unit_amount]=").append(unitAmount);
        if (checkoutSession) {
            sb.append(prefix).append("[price_data][product_data][name]=").append(URLEncoder.encode(product, "UTF-8"));
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                sb.append(prefix).append("[price_data][product_data][metadata][").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("]=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } else {
            sb.append(prefix).append("[price_data][product]=").append(URLEncoder.encode(product, "UTF-8"));
        }
        if (recurring || !checkoutSession) {
            sb.append(prefix).append("[price_data][recurring][interval]=").append(RECURRING_INTERVAL);
        }
        sb.append(prefix).append("[quantity]=").append(quantity);
        return sb.toString();
    }
}

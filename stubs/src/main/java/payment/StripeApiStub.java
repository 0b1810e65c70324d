/*
 * Stand-in for the payment provider (the Stripe REST API) that StripeApi talks to. It listens on a
 * loopback port (the server's stripeApiUrl points at it), checks the secret key of HTTP Basic auth,
 * reads form-encoded bodies with Stripe's bracket keys and keeps every object it creates in memory.
 * It answers only the calls StripeApi makes:
 *  - POST /v1/customers, /v1/products, /v1/invoiceitems, /v1/checkout/sessions,
 *    /v1/billing_portal/sessions create the object;
 *  - GET /v1/checkout/sessions/{id}, /v1/subscriptions/{id}, /v1/payment_methods/{id} return a
 *    stored object, POST /v1/subscriptions/{id} changes its items, DELETE cancels it;
 *  - GET /v1/invoices, /v1/charges, /v1/balance_transactions list stored objects by created range,
 *    newest first, with starting_after paging and the status, customer and type filters.
 * expand[] paths replace stored ids by the objects they name. No payment can be made here: every
 * checkout session stays open and unpaid, so no subscription, invoice or charge ever comes out of
 * one. Errors are answered as Stripe does, with an "error" object. The method and path of every
 * authorised request are kept for inspection.
 */
package payment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import welroren.secsignerext.JsonWriter;

/**
 * Stub for the Stripe REST API. Unlike Stripe, which answers an unknown parameter with a 400
 * error, this stub never rejects a parameter it does not read and simply ignores it.
 */
public class StripeApiStub implements AutoCloseable {

	/** An answer with its HTTP status. */
	private static final class Reply extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final Map<String, Object> body;

		Reply(int status, Map<String, Object> body) {
			this.status = status;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final String apiKey;
	private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
	private final AtomicLong counter = new AtomicLong();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public StripeApiStub(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	/** Base URL to configure as stripeApiUrl. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** "METHOD /path" of every authorised request so far, oldest first. */
	public List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	/** The stored object with this id, as kept in the store (not a copy), or null. */
	public Map<String, Object> getObject(String id) {
		return objects.get(id);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, Object> answer;
		int status = 200;
		try {
			// Only HTTP Basic auth with the key as user name and an empty password passes this
			// check. Stripe also accepts the secret key as a Bearer token, which this stub answers
			// with 401.
			String expectedAuth = "Basic " + Base64.getEncoder().encodeToString((apiKey + ':').getBytes(StandardCharsets.UTF_8));
			if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				throw error(401, null, "Invalid API Key provided");
			}
			String[] path = ex.getRequestURI().getPath().substring("/v1/".length()).split("/");
			String method = ex.getRequestMethod();
			requests.add(method + ' ' + ex.getRequestURI().getPath());
			Map<String, Object> query = parseForm(ex.getRequestURI().getRawQuery());
			Map<String, Object> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer = route(method, path, "GET".equals(method) ? query : form);
			for (Object expand : list(("GET".equals(method) ? query : form).get("expand"))) {
				expand(answer, List.of(((String) expand).split("\\.")));
			}
		} catch (Reply r) {
			status = r.status;
			answer = r.body;
		}
		byte[] bytes = JsonWriter.write(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Map<String, Object> route(String method, String[] path, Map<String, Object> params) throws Reply {
		String resource = path[0];
		if (path.length == 1 && "POST".equals(method)) {
			switch (resource) {
			case "customers":
				return createCustomer(params);
			case "products":
				return createProduct(params);
			case "invoiceitems":
				return createInvoiceItem(params);
			default:
			}
		}
		if (path.length == 1 && "GET".equals(method)) {
			switch (resource) {
			case "invoices":
				return list("invoice", params);
			case "charges":
				return list("charge", params);
			case "balance_transactions":
				return list("balance_transaction", params);
			default:
			}
		}
		if (path.length == 2 && "POST".equals(method) && "sessions".equals(path[1])) {
			if ("checkout".equals(resource)) {
				return createCheckoutSession(params);
			}
			if ("billing_portal".equals(resource)) {
				return createPortalSession(params);
			}
		}
		if (path.length == 3 && "checkout".equals(resource) && "sessions".equals(path[1]) && "GET".equals(method)) {
			Map<String, Object> session = copy(find(path[2], "checkout.session"));
			// line items come only when asked for
			if (list(params.get("expand")).stream().noneMatch(e -> ((String) e).startsWith("line_items"))) {
				session.remove("line_items");
			}
			return session;
		}
		if (path.length == 2 && "subscriptions".equals(resource)) {
			Map<String, Object> subscription = find(path[1], "subscription");
			if ("POST".equals(method)) {
				updateSubscription(subscription, params);
			} else if ("DELETE".equals(method)) {
				long now = now();
				subscription.put("status", "canceled");
				subscription.put("canceled_at", now);
				subscription.put("ended_at", now);
			}
			return copy(subscription);
		}
		if (path.length == 2 && "payment_methods".equals(resource) && "GET".equals(method)) {
			return copy(find(path[1], "payment_method"));
		}
		throw error(404, null, "Unrecognized request URL (" + method + ": /v1/" + String.join("/", path) + ")");
	}

	private Map<String, Object> createCustomer(Map<String, Object> params) {
		Map<String, Object> customer = newObject("cus", "customer");
		customer.put("email", params.get("email"));
		customer.put("name", params.get("name"));
		// The address is always stored as null and an address parameter is ignored, whereas Stripe
		// stores the address given at creation.
		customer.put("address", null);
		customer.put("metadata", map(params.get("metadata")));
		return copy(customer);
	}

	private Map<String, Object> createProduct(Map<String, Object> params) throws Reply {
		return copy(product(required(params, "name"), map(params.get("metadata"))));
	}

	private Map<String, Object> product(String name, Map<String, Object> metadata) {
		Map<String, Object> product = newObject("prod", "product");
		product.put("name", name);
		product.put("active", true);
		product.put("metadata", metadata);
		return product;
	}

	private Map<String, Object> createInvoiceItem(Map<String, Object> params) throws Reply {
		Map<String, Object> customer = find(required(params, "customer"), "customer");
		long amount = number(required(params, "amount"), "amount");
		String currency = required(params, "currency");
		Map<String, Object> item = newObject("ii", "invoiceitem");
		item.put("customer", customer.get("id"));
		item.put("amount", amount);
		item.put("currency", currency);
		item.put("description", params.get("description"));
		item.put("date", item.get("created"));
		item.put("quantity", 1L);
		item.put("invoice", null);
		return copy(item);
	}

	/** A price from price_data: a product of its own from product_data, or the given product. */
	private Map<String, Object> price(Map<String, Object> priceData, String param) throws Reply {
		String currency = required(priceData, "currency");
		long unitAmount = number(required(priceData, "unit_amount"), param + "[unit_amount]");
		String productId;
		if (priceData.get("product") != null) {
			productId = (String) find((String) priceData.get("product"), "product").get("id");
		} else {
			Map<String, Object> productData = map(priceData.get("product_data"));
			productId = (String) product(required(productData, "name"), map(productData.get("metadata"))).get("id");
		}
		Map<String, Object> price = newObject("price", "price");
		price.put("currency", currency);
		price.put("unit_amount", unitAmount);
		price.put("product", productId);
		Map<String, Object> recurring = priceData.get("recurring") == null ? null : map(priceData.get("recurring"));
		price.put("recurring", recurring);
		price.put("type", recurring == null ? "one_time" : "recurring");
		return price;
	}

	private Map<String, Object> createCheckoutSession(Map<String, Object> params) throws Reply {
		String mode = required(params, "mode");
		// Setup mode is rejected here although the error text lists it; Stripe accepts mode=setup.
		if (!"payment".equals(mode) && !"subscription".equals(mode)) {
			throw error(400, "mode", "Invalid mode: must be one of payment, setup or subscription");
		}
		String successUrl = required(params, "success_url");
		// A customer is required here, whereas Stripe creates a checkout session without one.
		Map<String, Object> customer = find(required(params, "customer"), "customer");
		List<Object> lineItemParams = list(params.get("line_items"));
		if (lineItemParams.isEmpty()) {
			throw error(400, "line_items", "line_items is required in " + mode + " mode");
		}
		List<Object> lineItems = new ArrayList<>();
		long total = 0;
		String currency = null;
		boolean anyRecurring = false;
		for (int i = 0; i < lineItemParams.size(); i++) {
			Map<String, Object> itemParams = map(lineItemParams.get(i));
			// Only price_data is read. Stripe also accepts line_items[i][price] with an existing
			// price id; here such a line item has no price_data and fails with "Missing required
			// param: currency".
			Map<String, Object> price = price(map(itemParams.get("price_data")), "line_items[" + i + "][price_data]");
			boolean recurring = price.get("recurring") != null;
			if (recurring && "payment".equals(mode)) {
				throw error(400, "line_items", "You must be in subscription mode to specify a recurring price");
			}
			anyRecurring |= recurring;
			long quantity = itemParams.get("quantity") == null ? 1 : number((String) itemParams.get("quantity"), "line_items[" + i + "][quantity]");
			long amount = quantity * (Long) price.get("unit_amount");
			total += amount;
			currency = (String) price.get("currency");
			Map<String, Object> lineItem = new LinkedHashMap<>();
			lineItem.put("id", nextId("li"));
			lineItem.put("object", "item");
			lineItem.put("quantity", quantity);
			lineItem.put("amount_subtotal", amount);
			lineItem.put("amount_total", amount);
			lineItem.put("currency", currency);
			lineItem.put("description", objects.get((String) price.get("product")).get("name"));
			lineItem.put("price", price.get("id"));
			lineItems.add(lineItem);
		}
		if ("subscription".equals(mode) && !anyRecurring) {
			throw error(400, "line_items", "You must provide at least one recurring price in subscription mode");
		}
		Map<String, Object> session = newObject("cs_test", "checkout.session");
		session.put("mode", mode);
		session.put("status", "open");
		session.put("payment_status", "unpaid");
		session.put("customer", customer.get("id"));
		session.put("success_url", successUrl);
		session.put("cancel_url", params.get("cancel_url"));
		session.put("url", getUrl() + "/c/pay/" + session.get("id"));
		session.put("amount_subtotal", total);
		session.put("amount_total", total);
		session.put("currency", currency);
		session.put("expires_at", (Long) session.get("created") + 24 * 3600);
		session.put("billing_address_collection", params.get("billing_address_collection"));
		session.put("customer_update", map(params.get("customer_update")));
		session.put("tax_id_collection", map(params.get("tax_id_collection")));
		session.put("automatic_tax", map(params.get("automatic_tax")));
		session.put("invoice_creation", map(params.get("invoice_creation")));
		session.put("metadata", map(params.get("metadata")));
		session.put("payment_intent", null);
		session.put("subscription", null);
		session.put("invoice", null);
		Map<String, Object> items = new LinkedHashMap<>();
		items.put("object", "list");
		items.put("data", lineItems);
		items.put("has_more", false);
		items.put("url", "/v1/checkout/sessions/" + session.get("id") + "/line_items");
		session.put("line_items", items);
		Map<String, Object> answer = copy(session);
		answer.remove("line_items");
		return answer;
	}

	private Map<String, Object> createPortalSession(Map<String, Object> params) throws Reply {
		Map<String, Object> customer = find(required(params, "customer"), "customer");
		Map<String, Object> session = newObject("bps", "billing_portal.session");
		session.put("customer", customer.get("id"));
		session.put("return_url", params.get("return_url"));
		session.put("url", getUrl() + "/p/session/" + session.get("id"));
		return copy(session);
	}

	/** items[i][id] with an optional quantity changes an item, items[i][price_data] adds one. */
	@SuppressWarnings("unchecked")
	private void updateSubscription(Map<String, Object> subscription, Map<String, Object> params) throws Reply {
		if ("canceled".equals(subscription.get("status"))) {
			throw error(400, null, "A canceled subscription can only update its cancellation_details and metadata.");
		}
		List<Object> items = (List<Object>) map(subscription.get("items")).get("data");
		List<Object> itemParams = list(params.get("items"));
		for (int i = 0; i < itemParams.size(); i++) {
			Map<String, Object> p = map(itemParams.get(i));
			if (p.get("id") != null) {
				Map<String, Object> item = items.stream().map(StripeApiStub::map).filter(it -> p.get("id").equals(it.get("id"))).findFirst()
						.orElseThrow(() -> error(400, "items[" + p.get("id") + "]", "No such subscription item: '" + p.get("id") + "'"));
				if (p.get("quantity") != null) {
					item.put("quantity", number((String) p.get("quantity"), "items[quantity]"));
				}
			} else {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("id", nextId("si"));
				item.put("object", "subscription_item");
				item.put("created", now());
				item.put("quantity", p.get("quantity") == null ? 1L : number((String) p.get("quantity"), "items[quantity]"));
				// New items can only come from price_data. An items[i][price] id without
				// price_data fails on the missing currency, and items[i][deleted] is ignored for
				// existing items, whereas Stripe uses both.
				item.put("price", price(map(p.get("price_data")), "items[" + i + "][price_data]").get("id"));
				item.put("current_period_start", subscription.get("current_period_start"));
				item.put("current_period_end", subscription.get("current_period_end"));
				item.put("subscription", subscription.get("id"));
				items.add(item);
			}
		}
	}

	/** Stored objects of the type in the created range, newest first, a page after starting_after. */
	private Map<String, Object> list(String type, Map<String, Object> params) throws Reply {
		Map<String, Object> created = map(params.get("created"));
		Long gte = created.get("gte") == null ? null : number((String) created.get("gte"), "created[gte]");
		Long lte = created.get("lte") == null ? null : number((String) created.get("lte"), "created[lte]");
		// The limit has no bounds here: 0 or a negative value gives an empty page. Stripe accepts
		// only 1 to 100 and rejects other values.
		long limit = params.get("limit") == null ? 10 : number((String) params.get("limit"), "limit");
		List<Map<String, Object>> all = objects.values().stream()
				.filter(o -> type.equals(o.get("object")))
				.filter(o -> gte == null || (Long) o.get("created") >= gte)
				.filter(o -> lte == null || (Long) o.get("created") <= lte)
				.filter(o -> params.get("status") == null || params.get("status").equals(o.get("status")))
				.filter(o -> params.get("customer") == null || params.get("customer").equals(o.get("customer")))
				.filter(o -> params.get("type") == null || params.get("type").equals(o.get("type")))
				.sorted(Comparator.comparing((Map<String, Object> o) -> (Long) o.get("created")).reversed()
						.thenComparing(o -> (String) o.get("id"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		int from = 0;
		if (params.get("starting_after") != null) {
			find((String) params.get("starting_after"), type);
			while (from < all.size() && !params.get("starting_after").equals(all.get(from).get("id"))) {
				from++;
			}
			from++;
		}
		List<Object> page = new ArrayList<>();
		for (int i = from; i < all.size() && page.size() < limit; i++) {
			page.add(copy(all.get(i)));
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("object", "list");
		answer.put("data", page);
		answer.put("has_more", from + page.size() < all.size());
		answer.put("url", "/v1/" + type + "s");
		return answer;
	}

	/** Replaces the stored ids along the path by copies of their objects. */
	private void expand(Object node, List<String> path) {
		if (path.isEmpty() || node == null) {
			return;
		}
		if (node instanceof List) {
			for (Object element : (List<?>) node) {
				expand(element, path);
			}
			return;
		}
		if (!(node instanceof Map)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) node;
		Object value = map.get(path.get(0));
		if (value instanceof String && objects.containsKey(value)) {
			value = copy(objects.get(value));
			map.put(path.get(0), value);
		} else if (value instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> values = (List<Object>) value;
			values.replaceAll(v -> v instanceof String && objects.containsKey(v) ? copy(objects.get(v)) : v);
		}
		expand(value, path.subList(1, path.size()));
	}

	private Map<String, Object> newObject(String prefix, String type) {
		Map<String, Object> object = new LinkedHashMap<>();
		object.put("id", nextId(prefix));
		object.put("object", type);
		object.put("created", now());
		object.put("livemode", false);
		objects.put((String) object.get("id"), object);
		return object;
	}

	private String nextId(String prefix) {
		return prefix + '_' + Long.toString(System.nanoTime(), 36) + counter.incrementAndGet();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private Map<String, Object> find(String id, String type) throws Reply {
		Map<String, Object> object = objects.get(id);
		if (object == null || !type.equals(object.get("object"))) {
			throw error(404, "id", "No such " + type + ": '" + id + "'", "resource_missing");
		}
		return object;
	}

	private static String required(Map<String, Object> params, String name) throws Reply {
		Object value = params.get(name);
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			throw error(400, name, "Missing required param: " + name + ".", "parameter_missing");
		}
		return (String) value;
	}

	private static long number(String value, String param) throws Reply {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw error(400, param, "Invalid integer: " + value);
		}
	}

	private static Reply error(int status, String param, String message) {
		return error(status, param, message, null);
	}

	private static Reply error(int status, String param, String message, String code) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("type", "invalid_request_error");
		error.put("message", message);
		if (param != null) {
			error.put("param", param);
		}
		if (code != null) {
			error.put("code", code);
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("error", error);
		return new Reply(status, body);
	}

	/**
	 * Decodes a form or query string with Stripe's keys: a[b][c]=v nests maps, a[]=v appends to a
	 * list, and maps whose keys are all indexes become lists in index order.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parseForm(String form) {
		Map<String, Object> root = new LinkedHashMap<>();
		if (form == null || form.isEmpty()) {
			return root;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			List<String> segments = new ArrayList<>();
			int bracket = key.indexOf('[');
			segments.add(bracket < 0 ? key : key.substring(0, bracket));
			while (bracket >= 0) {
				int close = key.indexOf(']', bracket);
				if (close < 0) {
					break;
				}
				segments.add(key.substring(bracket + 1, close));
				bracket = key.indexOf('[', close);
			}
			Map<String, Object> node = root;
			int last = segments.size() - 1;
			if (last > 0 && segments.get(last).isEmpty()) {
				for (int i = 0; i < last - 1; i++) {
					node = (Map<String, Object>) node.computeIfAbsent(segments.get(i), k -> new LinkedHashMap<String, Object>());
				}
				((List<Object>) node.computeIfAbsent(segments.get(last - 1), k -> new ArrayList<Object>())).add(value);
				continue;
			}
			for (int i = 0; i < last; i++) {
				node = (Map<String, Object>) node.computeIfAbsent(segments.get(i), k -> new LinkedHashMap<String, Object>());
			}
			node.put(segments.get(last), value);
		}
		return (Map<String, Object>) toLists(root);
	}

	@SuppressWarnings("unchecked")
	private static Object toLists(Object node) {
		if (!(node instanceof Map)) {
			return node;
		}
		Map<String, Object> map = (Map<String, Object>) node;
		map.replaceAll((k, v) -> toLists(v));
		if (!map.isEmpty() && map.keySet().stream().allMatch(k -> k.matches("\\d+"))) {
			return map.entrySet().stream().sorted(Comparator.comparing(e -> Integer.parseInt(e.getKey())))
					.map(Map.Entry::getValue).collect(Collectors.toCollection(ArrayList::new));
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	private static <T> T copy(T value) {
		if (value instanceof Map) {
			Map<String, Object> copy = new LinkedHashMap<>();
			((Map<String, Object>) value).forEach((k, v) -> copy.put(k, copy(v)));
			return (T) copy;
		}
		if (value instanceof List) {
			return (T) ((List<Object>) value).stream().map(StripeApiStub::copy).collect(Collectors.toCollection(ArrayList::new));
		}
		return value;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the stand-in on the given port (default 8090) until the process ends. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		String key = System.getProperty("stripeApiKey", "sk_test_stand_in");
		System.out.println("Payment provider stand-in at " + new StripeApiStub(port, key).getUrl());
	}
}

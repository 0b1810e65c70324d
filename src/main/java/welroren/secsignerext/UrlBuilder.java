package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds absolute URLs from a base URL (usually the base URL of an organization), path segments
 * and URL-encoded query parameters.
 */
public class UrlBuilder {

    private final StringBuilder path = new StringBuilder();
    private final List<String> params = new ArrayList<>();
    private String query;

    private UrlBuilder(String baseUrl) {
        path.append(StringUtil.removeTrailing(StringUtil.nullToEmpty(baseUrl), "/"));
    }

    /** A builder on the base URL of the organization. */
    public static UrlBuilder forOrg(Long orgId) {
        return new UrlBuilder(AppUrls.getBaseUrlByOrgId(orgId));
    }

    public static UrlBuilder of(Long orgId) {
        return forOrg(orgId);
    }

    public static UrlBuilder of(String baseUrl) {
        return new UrlBuilder(baseUrl);
    }

    public static UrlBuilder create(String baseUrl) {
        return new UrlBuilder(baseUrl);
    }

    /** The URL of the path (relative to the base URL) for the organization. */
    public static String buildUrl(Long orgId, String path) {
        return forOrg(orgId).appendPath(path).build();
    }

    public static String buildOrgUrl(Long orgId, String path) {
        return buildUrl(orgId, path);
    }

    /** Joins two URL parts with exactly one slash between them. */
    public static String join(@NotNull String first, String second) {
        if (StringUtil.isEmpty(second)) {
            return first;
        }
        return StringUtil.removeTrailing(first, "/") + "/" + (second.startsWith("/") ? second.substring(1) : second);
    }

    /** The path with the query appended after a '?' (the path alone if there is no query). */
    public static String joinPathAndQuery(@NotNull String path, String query) {
        return StringUtil.isEmpty(query) ? path : path + "?" + query;
    }

    /** Appends a path segment (or several segments separated by '/'); slashes at its ends are ignored. */
    public UrlBuilder appendPath(String segment) {
        String s = StringUtil.nullToEmpty(segment);
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        s = StringUtil.removeTrailing(s, "/");
        if (!s.isEmpty()) {
            path.append('/').append(s);
        }
        return this;
    }

    public UrlBuilder path(String segment) {
        return appendPath(segment);
    }

    public UrlBuilder withPath(String segment) {
        return appendPath(segment);
    }

    public UrlBuilder append(String segment) {
        return appendPath(segment);
    }

    public UrlBuilder appendNumber(Number number) {
        return appendPath(String.valueOf(number));
    }

    /** Adds a URL-encoded query parameter; a null value is sent as an empty value. */
    public UrlBuilder addParam(String name, Object value) {
        params.add(StringUtil.urlEncode(name) + "=" + StringUtil.urlEncode(value == null ? "" : value.toString()));
        return this;
    }

    public UrlBuilder param(String name, Object value) {
        return addParam(name, value);
    }

    public UrlBuilder withParam(String name, Object value) {
        return addParam(name, value);
    }

    /** Adds parameters given as name, value, name, value, ... */
    public UrlBuilder addParams(String[] namesAndValues) {
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            addParam(namesAndValues[i], namesAndValues[i + 1]);
        }
        return this;
    }

    /** Adds each entry of the map as a query parameter. */
    public UrlBuilder addParams(java.util.Map<String, ?> namesToValues) {
        namesToValues.forEach(this::addParam);
        return this;
    }

    /** Sets a raw (already encoded) query; the parameters added are appended after it. */
    public UrlBuilder setQuery(String rawQuery) {
        this.query = rawQuery;
        return this;
    }

    public String build() {
        String url = HttpUrl.append(path.toString(), query);
        return HttpUrl.append(url, String.join("&", params));
    }

    @Override
    public String toString() {
        return build();
    }
}

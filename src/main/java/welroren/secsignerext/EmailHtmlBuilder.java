/*
 * Builds an HTML email body from classpath templates kept in one growing StringBuilder. The
 * constructor seeds it with the beginning template, with %title% filled in. The append methods
 * fill a template copy with StringUtil.replacePatternsFlagged and add it to the end. applyStyles
 * and decorateLinks then rewrite the whole accumulated text. The closing template is added exactly
 * once, either by close or, without changing state, by toString.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EmailHtmlBuilder {

	/**
	 * Used as the logo.height replacement in appendLogo.
	 */
	static final Integer logoHeight = 50;
	@NotNull
	private final StringBuilder content;
	@NotNull
	private final String rowTemplate;
	@NotNull
	private final String logoTemplate;
	@NotNull
	private final String summaryTemplate;
	@NotNull
	private final String footerTemplate;
	@NotNull
	private final String closingTemplate;
	@NotNull
	private final String linkTemplate;
	@NotNull
	private final String linkFooterTemplate;
	@NotNull
	private final String summaryButtonTemplate;
	/**
	 * Set by close so the closing template is never appended twice; toString checks it to decide
	 * whether to add the closing template itself.
	 */
	private boolean closed;
	@NotNull
	private static final Pattern httpPattern = Pattern.compile("http(s)?:\\/\\/");
	@NotNull
	private static final Pattern emailPattern = Pattern.compile("([a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9_-]+)");

	/**
	 * All templates load eagerly, so any missing resource makes construction fail with
	 * IOException. The theme string only fills %title%.
	 */
	public EmailHtmlBuilder(final String theme) throws IOException {
		closed = false;
		content = new StringBuilder();
		content.append(loadTemplate("/email/email-pattern-beginning.html"));
		// Only the beginning template gets %title%. The other templates are kept raw and filled
		// per section.
		StringUtil.replacePatternsFlagged(content, Collections.singletonMap("%title%", theme), false);
		rowTemplate = loadTemplate("/email/email-pattern-row.html");
		logoTemplate = loadTemplate("/email/email-pattern-logo.html");
		summaryTemplate = loadTemplate("/email/email-pattern-summary.html");
		footerTemplate = loadTemplate("/email/email-pattern-footer.html");
		closingTemplate = loadTemplate("/email/email-pattern-closing.html");
		linkTemplate = loadTemplate("/email/email-pattern-link.html");
		linkFooterTemplate = loadTemplate("/email/email-pattern-link-footer.html");
		summaryButtonTemplate = loadTemplate("/email/email-pattern-summary-button.html");
	}

	@NotNull
	private static String loadTemplate(@NotNull final String resource) throws IOException {
		// Resource bytes are decoded as UTF-8.
		final byte[] bytes = FileUtil.readResource(resource, null);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public void close() {
		if (closed) {
			return;
		}

		closed = true;
		content.append(closingTemplate);
	}

	@Override
	public String toString() {
		if (closed) {
			return content.toString();
		}
		// Without close, the output gets the closing template but the builder stays open, so later
		// appends still land before it.
		return content.toString() + closingTemplate;
	}

	private static String escape(final String text) {
		return StringUtil.escapeXmlUmlauts(text);
	}

	/**
	 * Does nothing when there is no logo or the logo has no kid. The kid, passed through
	 * stripBoundaries with '<' and '>', becomes a cid: reference. The nullable theme id picks the
	 * alignment.
	 */
	final void appendLogo(@Nullable final Long theme, @Nullable final SigningInput logo) {
		if (logo == null || logo.getKid() == null) {
			return;
		}

		final Map<String, Object> replacements = new HashMap<>();
		replacements.put("logo.src", "cid:" + StringUtil.stripBoundaries(logo.getKid(), '<', '>'));
		replacements.put("logo.alignment", MimeTypes.alignmentFor(theme));
		replacements.put("logo.alt", logo.getName());
		replacements.put("logo.height", logoHeight);

		final StringBuilder builder = new StringBuilder(logoTemplate);
		StringUtil.replacePatternsFlagged(builder, MapUtils.wrapKeys(replacements), false);
		content.append(builder);
	}

	final void appendSummary(final String text, final String ctaText, final String ctaUrl) {
		final Map<String, Object> replacements = new HashMap<>();
		replacements.put("summary.subject", text);
		// The summary body text is always empty; only the subject and button vary.
		replacements.put("summary.text", "");
		replacements.put("summary.ctabutton", buildButton(ctaText, ctaUrl));

		final StringBuilder builder = new StringBuilder(summaryTemplate);
		StringUtil.replacePatternsFlagged(builder, MapUtils.wrapKeys(replacements), false);
		content.append(builder);
	}

	final void appendSupport(final EMailTheme theme) {
		final Map<String, Object> replacements = new HashMap<>();
		replacements.put("support.phrase", theme.getSupportPhrase());
		replacements.put("support.link", buildLink(theme.getSupportLinkLabel(), theme.getSupportLink(), true));
		replacements.put("support.email", buildLink(theme.getSupportEmailLabel(), theme.getSupportEmail(), true));
		// The phone number is sent as a label with a null url, so buildLink gives it the "#" url.
		replacements.put("support.phonenumber", buildLink(theme.getSupportPhoneNr(), null, true));

		final StringBuilder builder = new StringBuilder(footerTemplate);
		StringUtil.replacePatternsFlagged(builder, MapUtils.wrapKeys(replacements), false);
		content.append(builder);
	}

	private final String buildLink(final String text, final String url, final boolean highlight) {
		if (text == null && url == null) {
			return "";
		}

		final boolean isEmail = url != null && url.indexOf('@') > 0;
		String modifiedUrl = StringUtil.defaultIfNull(url, "#");
		if (isEmail) {
			modifiedUrl = StringUtil.ensurePrefix(modifiedUrl, "mailto:");
		}

		final Map<String, Object> replacements = new HashMap<>();
		replacements.put("link.url", modifiedUrl);
		replacements.put("link.label", StringUtil.defaultIfNull(text, url));

		final StringBuilder builder = new StringBuilder(highlight ? linkFooterTemplate : linkTemplate);
		StringUtil.replacePatternsFlagged(builder, MapUtils.wrapKeys(replacements), false);
		return builder.toString();
	}

	/**
	 * Same null handling as buildLink, but with no mailto: detection, and it uses the summary
	 * button template.
	 */
	private final String buildButton(final String text, final String url) {
		if (text == null && url == null) {
			return "";
		}

		final Map<String, Object> replacements = new HashMap<>();
		replacements.put("link.url", StringUtil.defaultIfNull(url, "#"));
		replacements.put("link.label", StringUtil.defaultIfNull(text, url));

		final StringBuilder builder = new StringBuilder(summaryButtonTemplate);
		StringUtil.replacePatternsFlagged(builder, MapUtils.wrapKeys(replacements), false);
		return builder.toString();
	}

	final void appendRow(@NotNull final Supplier<String> row) {
		final StringBuilder builder = new StringBuilder(rowTemplate);
		// Row text is escaped with escapeXmlUmlauts before insertion, unlike appendRawRow.
		StringUtil.replacePatternsFlagged(builder, Collections.singletonMap("%row-content%", escape(row.get())), false);
		content.append(builder);
	}

	public void appendRawRow(@NotNull final Supplier<String> row) {
		final StringBuilder builder = new StringBuilder(rowTemplate);
		// Inserted unescaped, so callers pass ready HTML such as a built link.
		StringUtil.replacePatternsFlagged(builder, Collections.singletonMap("%row-content%", row.get()), false);
		content.append(builder);
	}

	final void appendLinkRow(final String text, final String label, final String url) {
		if (StringUtil.hasText(text)) {
			appendRow(() -> text);
		}
		// The optional text row is escaped. The link row is raw, since buildLink already returns
		// markup.
		appendRawRow(() -> buildLink(label, url, false));
	}

	/**
	 * Substitutes across all content appended so far, so sections appended after this call keep
	 * their style placeholders. Missing CSS variables are put as null values, except the font
	 * definition, which defaults to "", and the font family.
	 */
	final void applyStyles(@NotNull final EMailTheme theme) throws RestException {
		final Map<String, Object> cssVars = ServiceLocator.getInstance().getService(EMailThemeCss.class).getCssVariables(theme);
		final Map<String, Object> replacements = new HashMap<>();

		replacements.put("email-font-definition", Objects.toString(cssVars.get("--email-fontfaces"), ""));
		replacements.put("email-font-family", fontFamily(cssVars));
		replacements.put("email-font-color", cssVars.get("--email-fontcolor"));
		replacements.put("email-font-size", cssVars.get("--email-fontsize"));
		replacements.put("email-alignment", cssVars.get("--email-alignment"));
		replacements.put("email-bg", cssVars.get("--email-bg"));
		replacements.put("email-link-color", cssVars.get("--email-link-fontcolor"));

		replacements.put("email-summary-fontcolor", cssVars.get("--email-summary-fontcolor"));
		replacements.put("email-summary-fontsize", cssVars.get("--email-summary-fontsize"));
		// Summary alignment reuses the general --email-alignment variable.
		replacements.put("email-summary-alignment", cssVars.get("--email-alignment"));
		replacements.put("email-summary-bg", cssVars.get("--email-summary-bg"));

		replacements.put("email-footer-fontcolor", cssVars.get("--email-footer-fontcolor"));
		replacements.put("email-footer-fontsize", cssVars.get("--email-footer-fontsize"));
		replacements.put("email-footer-alignment", cssVars.get("--email-footer-alignment"));

		// Border and button values come from the organization theme of the email theme's org, not
		// from the email CSS variables.
		final OrgTheme orgTheme = ServiceLocator.getInstance().getService(OrgThemeService.class).getThemeOf(theme.getOrgId());
		replacements.put("border-radius", orgTheme.getColor("--border-radius"));
		replacements.put("border", orgTheme.getColor("--border"));
		replacements.put("button-primary", orgTheme.getColor("--button-primary"));
		replacements.put("button-primary-text", orgTheme.getColor("--button-primary-text"));

		StringUtil.replacePatternsFlagged(content, MapUtils.wrapKeys(replacements), false);
	}

	private final String fontFamily(final Map<String, Object> cssVars) {
		// With no variable set, this yields "'Montserrat', Helvetica, sans-serif" after
		// ensureSuffix.
		final String fontFamily = Objects.toString(cssVars.get("--email-font-family"), "'Montserrat'");
		return StringUtil.ensureSuffix(fontFamily, ", Helvetica, sans-serif");
	}

	final void decorateLinks() {
		try {
			final HtmlDecorator decorator = new HtmlDecorator(content.toString());
			// http(s):// matches and email matches are each rendered with the plain link template,
			// with the matched text used as both label and url.
			decorator.decorate(httpPattern, false, txt -> this.buildLink(txt, txt, false));
			decorator.decorate(emailPattern, true, (val) -> this.buildLink(val, val, false));
			final String decorated = decorator.render();
			// The content is replaced only after render succeeds. If an IOException is thrown, it
			// is logged and the content stays unchanged.
			content.setLength(0);
			content.append(decorated);
		} catch (final IOException e) {
			Logger.logStackTraceWithMessage(e, "Cannot decorate text data in html email");
		}
	}
}

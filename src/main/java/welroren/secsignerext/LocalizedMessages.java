package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's texts by message id (eight digits, e.g. "50011174") and language. The built-in
 * texts are the class path files www/secsignid/messages_&lt;lang&gt;.properties (UTF-8, message id =
 * text); a custom layout may bring files of the same name, whose texts win over the built-in ones.
 * With debugEnabled the files are read again at most every RELOAD_MILLIS, so edited texts show up
 * without a restart.
 */
public final class LocalizedMessages {

	/** The languages that have built-in texts; English is the fallback. */
	private static final List<String> LANGUAGES = List.of("en", "de");

	private static final String FALLBACK_LANGUAGE = "en";

	private static final String BUILT_IN_FOLDER = "www/secsignid/";

	private static final long RELOAD_MILLIS = 10_000L;

	/** A message tag: eight digits that are not part of a longer number or word. */
	private static final Pattern TAG = Pattern.compile("(?<![\\w])(\\d{8})(?![\\w])");

	private static final Map<String, Map<String, String>> builtIn = new ConcurrentHashMap<>();

	private static volatile long lastReloadCheck = System.currentTimeMillis();

	private LocalizedMessages() {
	}

	/** The name of the bundle file of a language. */
	static String bundleName(String lang) {
		return "messages_" + lang + ".properties";
	}

	public static boolean isSupportedLanguage(String lang) {
		return lang != null && LANGUAGES.contains(baseLanguage(lang));
	}

	/**
	 * True when the texts are to be read again (debugEnabled and RELOAD_MILLIS passed since the
	 * last time this said so). The built-in texts are dropped then; callers reload their own
	 * bundles.
	 */
	public static boolean isReloadDue() {
		boolean debug;
		try {
			debug = RequestContext.current().getServerConfig().isDebugEnabled();
		} catch (RuntimeException e) {
			debug = false;
		}
		long now = System.currentTimeMillis();
		if (!debug || now - lastReloadCheck < RELOAD_MILLIS) {
			return false;
		}
		lastReloadCheck = now;
		builtIn.clear();
		return true;
	}

	/**
	 * Reads the bundles of all languages through the loader (a file name gives its content or
	 * null). The result maps language to message id to text; languages without a file are absent.
	 */
	public static Map<String, Map<String, String>> loadBundles(Function<String, HttpContent> loader) {
		Map<String, Map<String, String>> bundles = new HashMap<>();
		for (String lang : LANGUAGES) {
			HttpContent content = loader.apply(bundleName(lang));
			if (content != null && content.getData() != null) {
				try {
					bundles.put(lang, parse(new ByteArrayInputStream(content.getData())));
				} catch (IOException e) {
					Logger.logWarning("Cannot read the messages " + bundleName(lang) + " of a custom layout: " + e.getMessage());
				}
			}
		}
		return bundles;
	}

	/** The texts of one message id in the given bundles, by language. */
	public static Map<String, String> filterByMessageId(String messageId, Map<String, Map<String, String>> bundles) {
		Map<String, String> result = new HashMap<>();
		if (bundles != null) {
			for (Map.Entry<String, Map<String, String>> bundle : bundles.entrySet()) {
				String text = bundle.getValue().get(messageId);
				if (text != null) {
					result.put(bundle.getKey(), text);
				}
			}
		}
		return result;
	}

	/** The built-in texts of one message id, by language. */
	public static Map<String, String> getMessagesById(String messageId) {
		Map<String, Map<String, String>> bundles = new HashMap<>();
		for (String lang : LANGUAGES) {
			bundles.put(lang, getBuiltIn(lang));
		}
		return filterByMessageId(messageId, bundles);
	}

	/**
	 * The text of a message id in a language: from the layout bundle, else the built-in text of
	 * the language, else the English one; an unknown id stays as it is (and is logged). The
	 * variables replace their keys (e.g. "%docname%") in the text. Without keepFormatting, HTML
	 * markup is removed (a line break becomes a new line).
	 */
	public static String getLocalizedMessage(String messageId, Map<String, String> variables, String lang,
			boolean keepFormatting, Map<String, String> layoutBundle) {
		String text = lookup(messageId, lang, layoutBundle);
		if (text == null) {
			Logger.logWarning("No text for message id '" + messageId + "' in language '" + lang + "'.");
			text = messageId;
		}
		if (variables != null && !variables.isEmpty()) {
			text = StringUtil.replacePatterns(new StringBuilder(text), variables).toString();
		}
		if (!keepFormatting) {
			text = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
		}
		return text;
	}

	/**
	 * Replaces each message tag of the text whose id is known (layout bundle, then built-in texts
	 * of the language, then English) by its text; other digits stay.
	 */
	public static StringBuilder expandTags(CharSequence text, String lang, Map<String, String> layoutBundle) {
		StringBuilder out = new StringBuilder(text.length());
		Matcher m = TAG.matcher(text);
		int last = 0;
		while (m.find()) {
			String replacement = lookup(m.group(1), lang, layoutBundle);
			out.append(text, last, m.start());
			out.append(replacement != null ? replacement : m.group(1));
			last = m.end();
		}
		out.append(text, last, text.length());
		return out;
	}

	private static String lookup(String messageId, String lang, Map<String, String> layoutBundle) {
		if (messageId == null) {
			return null;
		}
		if (layoutBundle != null && layoutBundle.get(messageId) != null) {
			return layoutBundle.get(messageId);
		}
		String code = lang == null ? FALLBACK_LANGUAGE : baseLanguage(lang);
		String text = getBuiltIn(code).get(messageId);
		return text != null ? text : getBuiltIn(FALLBACK_LANGUAGE).get(messageId);
	}

	/** "de-DE" and "DE" give "de". */
	private static String baseLanguage(String lang) {
		String code = lang.length() > 2 ? lang.substring(0, 2) : lang;
		return code.toLowerCase(java.util.Locale.ROOT);
	}

	private static Map<String, String> getBuiltIn(String lang) {
		if (!LANGUAGES.contains(lang)) {
			return Collections.emptyMap();
		}
		return builtIn.computeIfAbsent(lang, l -> {
			try (InputStream in = LocalizedMessages.class.getClassLoader().getResourceAsStream(BUILT_IN_FOLDER + bundleName(l))) {
				if (in == null) {
					Logger.logWarning("No built-in messages " + BUILT_IN_FOLDER + bundleName(l) + " on the class path.");
					return Collections.emptyMap();
				}
				return parse(in);
			} catch (IOException e) {
				Logger.logWarning("Cannot read the built-in messages " + bundleName(l) + ": " + e.getMessage());
				return Collections.emptyMap();
			}
		});
	}

	private static Map<String, String> parse(InputStream in) throws IOException {
		Properties props = new Properties();
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		Map<String, String> texts = new HashMap<>();
		for (String key : props.stringPropertyNames()) {
			texts.put(key, props.getProperty(key));
		}
		return texts;
	}
}

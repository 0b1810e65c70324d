package welroren.secsignerext;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether a sign or encryption condition of the SMTP gateway (EmailSignCon/EmailEncrCon
 * description) applies to a MIME part of a mail. A condition is terms joined by "&&" (all hold)
 * and "||" (one side holds; binds looser). A term is "field op value": field subject, from, to
 * (one recipient suffices), type (content type) or filename; op "=" (equal, case-insensitive),
 * "~" (contains, case-insensitive) or "=~" (regular expression, whole value). "*" matches all.
 */
public final class ConditionEvaluator {

	private static final Pattern TERM = Pattern.compile("(\\w+)\\s*(=~|=|~)(.*)");

	private ConditionEvaluator() {
	}

	/**
	 * @throws IllegalArgumentException when a term cannot be read.
	 */
	public static boolean matches(String condition, MimePart part, String subject, String sender, String[] recipients) {
		for (String alternative : condition.split("\\|\\|")) {
			boolean all = true;
			for (String term : alternative.split("&&")) {
				all &= matchesTerm(term.trim(), part, subject, sender, recipients);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesTerm(String term, MimePart part, String subject, String sender, String[] recipients) {
		if ("*".equals(term)) {
			return true;
		}
		final Matcher m = TERM.matcher(term);
		if (!m.matches()) {
			throw new IllegalArgumentException("Condition term cannot be read: " + term);
		}
		final String field = m.group(1).toLowerCase(Locale.ROOT);
		final String operator = m.group(2);
		final String value = m.group(3).trim();
		switch (field) {
			case "subject": return test(subject, operator, value);
			case "from": return test(sender, operator, value);
			case "type": return test(part.getContentType(), operator, value);
			case "filename": return test(null != part.getFilename() ? part.getFilename() : part.getName(), operator, value);
			case "to":
				for (String recipient : recipients) {
					if (test(recipient, operator, value)) {
						return true;
					}
				}
				return false;
			default:
				throw new IllegalArgumentException("Unknown field in condition term: " + term);
		}
	}

	private static boolean test(String actual, String operator, String value) {
		if (null == actual) {
			return false;
		}
		switch (operator) {
			case "=": return actual.equalsIgnoreCase(value);
			case "~": return actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
			default: return Pattern.compile(value, Pattern.CASE_INSENSITIVE).matcher(actual).matches();
		}
	}
}

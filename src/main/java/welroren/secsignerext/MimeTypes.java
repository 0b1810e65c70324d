package welroren.secsignerext;

import java.net.URLConnection;
import java.util.Locale;

/**
 * Content types of stored images, and the placement of the logo in mails. The logo placement is
 * kept in the e-mail group as two codes: horizontal alignment (0 left, 1 center, 2 right) and
 * vertical position (0 top, 1 bottom); the theme writes it as text "alignment,position".
 */
public final class MimeTypes {

	public static final long LEFT = 0L;
	public static final long CENTER = 1L;
	public static final long RIGHT = 2L;
	public static final long TOP = 0L;
	public static final long BOTTOM = 1L;

	private MimeTypes() {
	}

	/**
	 * The content type for a stored image type: a content type is kept, a file extension ("png",
	 * ".svg") is looked up; unknown types give application/octet-stream.
	 */
	public static String getMimeType(String type) {
		if (type == null || type.isBlank()) {
			return "application/octet-stream";
		}
		String t = type.trim().toLowerCase(Locale.ROOT);
		if (t.indexOf('/') > 0) {
			return t;
		}
		if (t.startsWith(".")) {
			t = t.substring(1);
		}
		if ("svg".equals(t)) {
			return "image/svg+xml";
		}
		if ("ico".equals(t)) {
			return "image/x-icon";
		}
		if ("woff2".equals(t)) {
			return "font/woff2";
		}
		String guessed = URLConnection.guessContentTypeFromName("file." + t);
		return guessed != null ? guessed : "application/octet-stream";
	}

	/** "left", "center" (also for null and unknown codes) or "right", as HTML align value. */
	public static String alignmentFor(Long alignment) {
		if (alignment != null && alignment == LEFT) {
			return "left";
		}
		if (alignment != null && alignment == RIGHT) {
			return "right";
		}
		return "center";
	}

	public static boolean isTop(Long position) {
		return position == null || position == TOP;
	}

	public static boolean isBottom(Long position) {
		return position != null && position == BOTTOM;
	}

	/** The code of "left", "center" or "right"; anything else is center. */
	public static Long parseAlignment(String alignment) {
		String a = alignment == null ? "" : alignment.trim().toLowerCase(Locale.ROOT);
		return "left".equals(a) ? LEFT : "right".equals(a) ? RIGHT : CENTER;
	}

	/** The code of "top" or "bottom"; anything else is top. */
	public static Long parsePosition(String position) {
		return position != null && "bottom".equalsIgnoreCase(position.trim()) ? BOTTOM : TOP;
	}

	/** The theme's text form, e.g. "center,top". */
	public static String toLogoPosition(Long alignment, Long position) {
		return alignmentFor(alignment) + "," + (isBottom(position) ? "bottom" : "top");
	}
}

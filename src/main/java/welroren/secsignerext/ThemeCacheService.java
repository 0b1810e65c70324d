/*
 * Keeps named theme maps in a session-scoped cache, which CacheManager looks up on each call
 * through the injected session context, so themes persist across requests of the same session.
 * putTheme silently ignores a null name or map. getColors reads the theme stored under "colors".
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ThemeCacheService {

	@Injected
	private SessionContext cacheProvider;

	private final Cache<String, ThemeMap> themeCache() {
		return CacheManager.getInstance()
				.getOrCreateSessionCache(cacheProvider, String.class, ThemeMap.class);
	}

	public void putTheme(String themeName, Map<String, ?> theme) {
		if (themeName == null || theme == null) {
			return;
		}
		// Stores a shallow copy, so later changes to the caller's map do not reach the cache.
		themeCache().put(themeName, new ThemeMap(theme));
	}

	public boolean hasTheme(String themeName) {
		return themeCache().containsKey(themeName);
	}

	public Map<String, ?> getTheme(String themeName) {
		return themeCache().get(themeName);
	}

	public Map<String, String> getColors() {
		// Unchecked cast: the values are not verified to be strings.
		return (Map<String, String>) getTheme("colors");
	}

	public void removeTheme(String themeName) {
		themeCache().remove(themeName);
	}

	/**
	 * Internal class that acts as a Map for the dashboard theme.
	 */
	private static class ThemeMap extends HashMap<String, Object> {

		private static final long serialVersionUID = 5687056247221919714L;

		public ThemeMap(@NotNull final Map<String, ?> values) {
			super();
			Objects.requireNonNull(values, "Cannot create theme map. Given map with values is null.");
			this.putAll(values);
		}
	}
}

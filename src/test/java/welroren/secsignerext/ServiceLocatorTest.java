/*
 * Checks that services resolved through ServiceLocator are scoped per request and bound to the
 * registered SessionContext. Within one scope, getService returns the same instance. After a reset
 * with another session id it returns a new instance that lacks the first session's data. Returning
 * to the first session id finds that data again. Without a registered session, resolution fails
 * with a RestException whose message names SessionContext.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceLocatorTest {

	/**
	 * Only the session id and org id vary; user 7, the login "alice" and session type 0 are the
	 * same in every session this builds.
	 */
	private static SessionContext session(String sessionId, Long orgId) {
		return new SessionContext() {
			@Override
			public String getSessionId() {
				return sessionId;
			}

			@Override
			public Long getOrgId() {
				return orgId;
			}

			@Override
			public Long getUserId() {
				return 7L;
			}

			@Override
			public String getLoginIdentifier() {
				return "alice";
			}

			@Override
			public String getUserName() {
				return "alice";
			}

			@Override
			public int getSessionType() {
				return 0;
			}
		};
	}

	@AfterEach
	void endRequest() {
		// Ends the request scope so the singleton starts empty in the next test.
		ServiceLocator.getInstance().reset();
	}

	@Test
	void resolvesAServiceWithItsInjectedSessionPerRequest() throws Exception {
		// As a request does: start with an empty scope, then register the request's session.
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.reset();
		locator.register(SessionContext.class, session("session-1", 1L));
		ThemeCacheService themes = locator.getService(ThemeCacheService.class);
		themes.putTheme("colors", Map.of("primary", "#0a0b0c"));
		// A second lookup in the same scope gives back the cached instance, not a new one.
		assertSame(themes, locator.getService(ThemeCacheService.class));
		// RequestContext is not built per scope: the locator hands out the process's current
		// context.
		assertSame(RequestContext.current(), locator.getService(RequestContext.class));
		assertEquals("#0a0b0c", themes.getColors().get("primary"));

		locator.reset();
		locator.register(SessionContext.class, session("session-2", 1L));
		ThemeCacheService next = locator.getService(ThemeCacheService.class);
		// Session-2 belongs to the same org 1, yet it gets its own instance, and the theme put
		// through session-1 is not visible there.
		assertNotSame(themes, next);
		assertFalse(next.hasTheme("colors"), "the theme cache belongs to the first session");

		locator.reset();
		locator.register(SessionContext.class, session("session-1", 1L));
		// After two resets the theme put under session-1 is found again, so the cached data stays
		// with that session id and does not live in the scope.
		assertTrue(locator.getService(ThemeCacheService.class).hasTheme("colors"));
	}

	@Test
	void aServiceNeedsTheSessionOfItsRequest() {
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.reset();
		RestException error = assertThrows(RestException.class, () -> locator.getService(ThemeCacheService.class));
		// The message must name the missing SessionContext, so a caller can tell which
		// registration was left out.
		assertTrue(error.getMessage().contains("SessionContext"), error.getMessage());
	}
}

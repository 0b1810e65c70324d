/*
 * Tests static helpers of AuthService: PIN generation against a PinTanAdmin policy, refusal of a
 * contradictory policy, the form check of email addresses, and a digest of a key set that is
 * independent of order.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.pintan.bo.PinTanAdmin;

class AuthServiceTest {

	/**
	 * Counts the characters of text that appear in chars, used to count each character class of a
	 * PIN.
	 */
	private static long count(String text, String chars) {
		return text.chars().filter(c -> chars.indexOf(c) >= 0).count();
	}

	@Test
	void aGeneratedPinMeetsItsPolicy() {
		PinTanAdmin policy = new PinTanAdmin();
		policy.setMinPinLength(14);
		policy.setAllowSpecialChars(false);
		policy.setMinNumDigits(2);
		policy.setMinNumLowerCase(2);
		policy.setMinNumUpperCase(2);
		policy.setForbiddenChars("0Ol1");

		// Generation is random, so it is repeated 50 times to make a rule that holds only by
		// chance likely to fail.
		for (int i = 0; i < 50; i++) {
			String pin = AuthService.generatePin(policy);
			assertEquals(14, pin.length());
			// The class strings omit 0, 1, O and l, so each minimum is counted only from allowed
			// characters.
			assertTrue(count(pin, "23456789") >= 2, pin);
			assertTrue(count(pin, "abcdefghijkmnopqrstuvwxyz") >= 2, pin);
			assertTrue(count(pin, "ABCDEFGHIJKLMNPQRSTUVWXYZ") >= 2, pin);
			// With special characters switched off, the PIN may hold only letters and digits.
			assertTrue(pin.matches("[A-Za-z0-9]+"), pin);
			assertEquals(0, count(pin, "0Ol1"), pin);
		}
		// The int overload takes only a length and yields digits alone.
		assertTrue(AuthService.generatePin(6).matches("[0-9]{6}"));
	}

	@Test
	void aPolicyThatRequiresWhatItForbidsIsRefused() {
		PinTanAdmin policy = new PinTanAdmin();
		policy.setAllowDigits(false);
		policy.setMinNumDigits(1);
		assertThrows(IllegalArgumentException.class, () -> AuthService.generatePin(policy));
	}

	@Test
	void emailAddressesAreCheckedForTheirForm() {
		assertTrue(AuthService.isValidEmailAddress("anna.berg+sign@mail.example.org", false, true));
		// With the third argument true localhost is refused, and with false the same address
		// passes.
		assertFalse(AuthService.isValidEmailAddress("anna@localhost", false, true));
		assertTrue(AuthService.isValidEmailAddress("anna@localhost", false, false));
		assertFalse(AuthService.isValidEmailAddress("anna@@example.org", false, true));
		assertFalse(AuthService.isValidEmailAddress("anna@-example.org", false, true));
		assertFalse(AuthService.isValidEmailAddress(null, false, true));
	}

	@Test
	void theDigestOfKeysIgnoresTheirOrder() {
		// Set.of has no fixed iteration order, so equal digests for the same keys listed in
		// another order show the order does not count; 32 is the length of the returned string.
		String digest = AuthService.digest(Set.of("a", "b", "c"), 32);
		assertEquals(32, digest.length());
		assertEquals(digest, AuthService.digest(Set.of("c", "a", "b"), 32));
		assertNotEquals(digest, AuthService.digest(Set.of("a", "b"), 32));
	}
}

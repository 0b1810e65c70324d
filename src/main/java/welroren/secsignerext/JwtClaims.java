package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the claims of a Json Web Token (JWT). The claims are a map of Strings and Objects. The class
 * allows setting and getting of the claims. The claims can be converted to a json.
 */
public class JwtClaims {

	/**
	 * The claims of this JWT as a map of keys (Strings) and values (Objects). The values of the claims need not
	 * necessarily be Strings but can be any JSON types.
	 */
	private final HashMap<String, Object> claimMap = new HashMap<>();

	/**
	 * Returns a copy of this JWT claims object. The claim values themselves are not copied.
	 *
	 * @return The copy.
	 */
	public final JwtClaims copy() {
		// Shallow copy: the map is new, but mutable values such as a JsonObject are shared with
		// this instance.
		JwtClaims copy = new JwtClaims();
		copy.claimMap.putAll(claimMap);
		return copy;
	}

	/**
	 * Compares this JWT claims set with another JWT claims set. Returns true if the two sets are equal, which means
	 * they both have claims with the same names and the claim values of the corresponding claims are equal.
	 *
	 * @param a_obj The other object to compare with.
	 * @return True if both objects are equal, else false.
	 */
	@Override
	public boolean equals(Object a_obj) {
		/* Surely, must be instance of JwtClaims. */
		if (!(a_obj instanceof JwtClaims)) {
			return false;
		}
		// null compares the values of all claims.
		return claimsMatch((JwtClaims) a_obj, null);
	}

	/**
	 * Returns a hash code that is consistent with {@link #equals(Object)}.
	 *
	 * @return The hash code of the claims.
	 */
	@Override
	public int hashCode() {
		return claimMap.hashCode();
	}

	/**
	 * Compares this JWT claims set with another JWT claims set. Returns true if both sets have claims with the same
	 * names and the values of the given claims are equal.
	 *
	 * @param a_jwtClaims        The other object to compare with.
	 * @param a_ignoredPropNames The names of the claims whose values are compared, or null to compare all claims.
	 * @return True if both objects are equal, else false.
	 */
	public boolean claimsMatch(JwtClaims a_jwtClaims, String[] a_ignoredPropNames) {
		/* Check whether size and keys of these claims sets match. */
		if (a_jwtClaims.claimMap.size() != claimMap.size()) {
			return false;
		}
		// The key sets must match even when only some values are compared.
		if (!a_jwtClaims.claimMap.keySet().equals(claimMap.keySet())) {
			return false;
		}
		/* If no property names were specified, compare all claims. */
		if (null == a_ignoredPropNames) {
			// null means every value is compared, using this map's keys.
			a_ignoredPropNames = claimMap.keySet().toArray(new String[] {});
		}
		/* Compare the claim values for each of the specified property names. */
		for (String fPropName : a_ignoredPropNames) {
			/* Surely, the property name must be included in both claim sets. */
			if (!claimMap.containsKey(fPropName)) {
				// A listed name missing from this map makes the sets unequal even though the key
				// sets match.
				return false;
			}
			// A null value matches only null. Since the key sets are equal, the other get returns
			// null only for a stored null.
			if (null == claimMap.get(fPropName)) {
				if (null != a_jwtClaims.claimMap.get(fPropName)) {
					return false;
				}
			} else if (!claimMap.get(fPropName).equals(a_jwtClaims.claimMap.get(fPropName))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the claim issuer.
	 *
	 * @param a_issuer The issuer.
	 */
	public void setIssuer(String a_issuer) {
		claimMap.put("iss", a_issuer);
	}

	/**
	 * Sets the claim subject.
	 *
	 * @param a_subj The subject.
	 */
	public void setSubject(String a_subj) {
		claimMap.put("sub", a_subj);
	}

	/**
	 * Sets the claim audience.
	 *
	 * @param a_aud The audience.
	 */
	public void setAudience(String a_aud) {
		claimMap.put("aud", a_aud);
	}

	/**
	 * Sets the claim expiration.
	 *
	 * @param a_exp The expiration.
	 */
	public void setExpiration(Long a_exp) {
		// IdToken reads exp as seconds since the epoch.
		claimMap.put("exp", a_exp);
	}

	/**
	 * Sets the claim not before.
	 *
	 * @param a_notBefore The not before.
	 */
	public void setNotBefore(Long a_notBefore) {
		claimMap.put("nbf", a_notBefore);
	}

	/**
	 * Sets the claim issued at.
	 *
	 * @param a_iat The issued at.
	 */
	public void setIssuedAt(Long a_iat) {
		claimMap.put("iat", a_iat);
	}

	/**
	 * Sets any claims.
	 *
	 * @param a_claimName  The name of the claim.
	 * @param a_claimValue The value of the claim, typically a String or a JsonObject.
	 */
	public void setClaim(String a_claimName, Object a_claimValue) {
		claimMap.put(a_claimName, a_claimValue);
	}

	/**
	 * Gets the content of this object as a new map.
	 *
	 * @return The content as a map.
	 */
	public Map<String, Object> toMap() {
		// A new map, so the caller's changes do not reach these claims; the values themselves are
		// shared.
		return new HashMap<>(claimMap);
	}

	/**
	 * Gets the value of the claim with the given claim name.
	 *
	 * @param a_claimName The name of the claim.
	 * @return The value of the claim, or null.
	 */
	public Object getClaim(String a_claimName) {
		return claimMap.get(a_claimName);
	}

	/**
	 * Returns the claims as a JSON String.
	 *
	 * @return The claims as a JSON String.
	 */
	@Override
	public String toString() {
		return JsonWriter.write(claimMap);
	}

}

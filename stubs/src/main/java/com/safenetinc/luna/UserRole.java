/*
 * Stand-in for the user roles of the SafeNet Luna HSM client library (com.safenetinc.luna),
 * which no package registry serves.
 */
package com.safenetinc.luna;

public enum UserRole {
	CRYPTO_OFFICER,
	CRYPTO_USER
}

/*
 * Stand-in for the PKCS#11 error of the SafeNet Luna HSM client library (com.safenetinc.luna),
 * which no package registry serves: a failure with its PKCS#11 return value (CKR).
 */
package com.safenetinc.luna.exception;

public class LunaCryptokiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final long ckr;

	public LunaCryptokiException(String message, long ckr, Throwable cause) {
		super(message, cause);
		this.ckr = ckr;
	}

	public long GetCKRValue() {
		return ckr;
	}
}

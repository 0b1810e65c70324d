package welroren.secsignerext;

import java.util.Locale;

/**
 * The kind of signature a signing operation makes. AUTO chooses it by the document: a PDF gets a
 * PAdES signature, an XML document an enveloped XAdES signature, any other document a CMS envelope.
 * <p>
 * The format codes are those of DocumentSig's signature format type: 0 detached CMS, 1 CMS
 * envelope (PKCS#7), 3 PDF, 4 XML, 5 detached JSON (JAdES). Formats 0 and 5 leave the document as
 * it is, so the signed file keeps its name and gets the format's extension.
 *
 * @see SignatureFileType
 */
public enum SignatureType {

	AUTO(-1, SignatureFileType.AUTO),
	PADES(3, SignatureFileType.PDF),
	XADES(4, SignatureFileType.XML),
	JADES(5, SignatureFileType.JSON),
	CADES_DETACHED(0, SignatureFileType.P7S),
	ENVELOPE_CADES(1, SignatureFileType.P7M);

	private final int formatCode;
	private final SignatureFileType fileType;

	SignatureType(int formatCode, SignatureFileType fileType) {
		this.formatCode = formatCode;
		this.fileType = fileType;
	}

	/**
	 * The signature type a parameter value names: the type whose name the value starts with, in
	 * any letter case and with '-' for '_' (e.g. "pades", "envelope-cades-pkcs7"). Null or empty
	 * gives AUTO.
	 *
	 * @throws IllegalArgumentException for a value naming no type.
	 */
	public static SignatureType parse(String value) {
		final String name = normalize(value);
		if (name.isEmpty()) {
			return AUTO;
		}
		SignatureType found = null;
		for (SignatureType type : values()) {
			if ((name.equals(type.name()) || name.startsWith(type.name() + "_"))
					&& (null == found || type.name().length() > found.name().length())) {
				found = type;
			}
		}
		if (null == found) {
			throw new IllegalArgumentException("Unknown signature type '" + value + "'");
		}
		return found;
	}

	/**
	 * The file type a parameter value names: a file type the value ends with (e.g.
	 * "envelope-cades-pkcs7" gives PKCS7), else the file type of the signature type it names.
	 *
	 * @throws IllegalArgumentException for a value naming no signature type.
	 */
	public static SignatureFileType fileTypeOf(String value) {
		final SignatureType type = parse(value);
		final String name = normalize(value);
		for (SignatureFileType fileType : SignatureFileType.values()) {
			if (fileType != SignatureFileType.AUTO && name.endsWith("_" + fileType.name())) {
				return fileType;
			}
		}
		return type.fileType;
	}

	/** The given type, or AUTO for null. */
	public static SignatureType orAuto(SignatureType type) {
		return null == type ? AUTO : type;
	}

	/** Whether a PDF document gets a PDF signature with this type. */
	public boolean isPdf() {
		return this == AUTO || this == PADES;
	}

	/** Whether an XML document gets an enveloped XML signature with this type. */
	public boolean isXml() {
		return this == AUTO || this == XADES;
	}

	/**
	 * The signature format code for the document: for AUTO by the document's content (PDF 3, XML 4,
	 * other 1), else the type's own code.
	 */
	public int formatCodeFor(byte[] document) {
		if (this != AUTO) {
			return formatCode;
		}
		if (null != document && StringUtil.isPdf(document)) {
			return PADES.formatCode;
		}
		if (null != document && StringUtil.isXml(document, null)) {
			return XADES.formatCode;
		}
		return ENVELOPE_CADES.formatCode;
	}

	private static String normalize(String value) {
		return null == value ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
	}
}

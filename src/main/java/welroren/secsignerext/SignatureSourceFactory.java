package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * Opens signature data as the container its format calls for: a signed PDF, an XML document with
 * signatures or a CMS signed data.
 */
public final class SignatureSourceFactory {

	private SignatureSourceFactory() {
	}

	private static int bomLength(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF)
			return 3;
		if (data.length >= 2 && (((data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
				|| ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)))
			return 2;
		return 0;
	}

	/**
	 * @param signatureNodeset the XPath selecting the signatures of an XML document, null for all.
	 * @param singleSignature whether the data must hold exactly one signature.
	 */
	public static SignatureSource create(byte[] data, String signatureNodeset, boolean singleSignature)
			throws ParseException, IOException, PdfSignatureException {
		SignatureSource source;
		if (StringUtil.isPdf(data))
			source = new PdfDssEditor(data);
		else if (new String(data, bomLength(data), Math.min(data.length - bomLength(data), 64), java.nio.charset.StandardCharsets.ISO_8859_1).trim().startsWith("<"))
			source = new XmlSignatureContainer(XmlParser.parse(data), signatureNodeset);
		else
			source = new AtsSignedData(data);
		if (singleSignature && source.getSignerInfoCount() != 1)
			throw new ParseException("Exactly one signature is expected, not " + source.getSignerInfoCount() + ".", 0);
		return source;
	}
}

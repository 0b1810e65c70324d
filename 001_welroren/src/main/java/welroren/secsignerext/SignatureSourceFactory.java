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

	/**
	 * @param signatureNodeset the XPath selecting the signatures of an XML document, null for all.
	 * @param singleSignature whether the data must hold exactly one signature.
	 */
	public static SignatureSource create(byte[] data, String signatureNodeset, boolean singleSignature)
			throws ParseException, IOException, PdfSignatureException {
		SignatureSource source;
		if (StringUtil.isPdf(data))
			source = new PdfDssEditor(data);
		else if (new String(data, 0, Math.min(data.length, 64), java.nio.charset.StandardCharsets.ISO_8859_1).trim().startsWith("<"))
			source = new XmlSignatureContainer(XmlParser.parse(data), signatureNodeset);
		else
			source = new AtsSignedData(data);
		if (singleSignature && source.getSignerInfoCount() != 1)
			throw new ParseException("Exactly one signature is expected, not " + source.getSignerInfoCount() + ".", 0);
		return source;
	}
}

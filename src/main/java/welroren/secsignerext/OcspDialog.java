package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the OCSP information on the signer's certificate of the verified document.
 */
public class OcspDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
		buildStep(textArea(describeDocument(), 60, 10));
	}

	/**
	 * The OCSP responses on the signer's certificate the document holds, in the signature and in its
	 * document security store.
	 */
	@Override
	protected void describeSignature(PdfDssEditor pdf, int i, StringBuilder sb) throws ParseException {
		final List<OcspResponse> responses = new ArrayList<>();
		for (byte[] bytes : pdf.getContentHashes(i)) {
			responses.add(new OcspResponse(bytes));
		}
		if (null != pdf.getDocument().getDssOcsps()) {
			responses.addAll(Arrays.asList(pdf.getDocument().getDssOcsps()));
		}
		final BigInteger serial = pdf.getSignerCertificate(i).getSerialNumber();
		int found = 0;
		for (OcspResponse response : responses) {
			for (OcspResponse.SingleResponse single : response.getSingleResponses()) {
				if (serial.equals(single.getCertId().getSerialNumber())) {
					sb.append("  OCSP-Antwort vom ").append(response.getProducedAt()).append('\n');
					found++;
				}
			}
		}
		if (0 == found) {
			sb.append("  Keine OCSP-Antwort zum Zertifikat im Dokument.\n");
		}
	}
}

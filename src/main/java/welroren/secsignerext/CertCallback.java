package welroren.secsignerext;

import java.util.List;

import welroren.secsignersigg.SignatureRecord;

/**
 * Is told the outcome of the certificate selection: canceled, or the keys that can be used.
 */
public interface CertCallback {

	void onCertCanceled();

	void onCertResult(List<SignatureRecord> applicableKeys);
}

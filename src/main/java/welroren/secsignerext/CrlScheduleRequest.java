package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;

/**
 * Starts the periodic CRL download of trusted CAs; for each CA an entry of downloadCrls says
 * whether a CRL is fetched right away as well.
 */
public class CrlScheduleRequest extends SecPKIRequest {
	private static final long serialVersionUID = 1L;
	private Integer[] trustedCAIds;
	private Boolean[] downloadCrls;

	@Override
	public String getRequestName() {
		return "StartCrlSchedules";
	}

	public Integer[] getTrustedCAIds() {
		return trustedCAIds;
	}

	public void setTrustedCAIds(Integer[] trustedCAIds) {
		this.trustedCAIds = trustedCAIds;
	}

	public Boolean[] getDownloadCrls() {
		return downloadCrls;
	}

	public void setDownloadCrls(Boolean[] downloadCrls) {
		this.downloadCrls = downloadCrls;
	}
}

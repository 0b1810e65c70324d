package welroren.secsignerext;

import java.util.List;

/**
 * The To, Cc and Bcc addresses of a mail header; a list is null when its header is absent.
 */
public class Recipients {
	private final List<String> to;
	private final List<String> cc;
	private final List<String> bcc;

	public Recipients(List<String> to, List<String> cc, List<String> bcc) {
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
	}

	public List<String> getTo() {
		return to;
	}

	public List<String> getCc() {
		return cc;
	}

	public List<String> getBcc() {
		return bcc;
	}
}

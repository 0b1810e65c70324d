package welroren.secsignerext;

/**
 * A sender as configured for the mail gateway, "Display Name <address>" or a bare address, split
 * into display name (personal) and address.
 */
public class SenderAddress {

	private final String personal;
	private final String address;

	public SenderAddress(String sender) {
		String s = sender == null ? "" : sender.trim();
		int lt = s.lastIndexOf('<');
		int gt = s.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			String name = s.substring(0, lt).trim();
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			this.personal = name.isEmpty() ? null : name;
			this.address = s.substring(lt + 1, gt).trim();
		} else {
			this.personal = null;
			this.address = s;
		}
	}

	public String getAddress() {
		return address;
	}

	public String getPersonal() {
		return personal;
	}

	/**
	 * The From header value: the display name, as an encoded word in the charset when it is not
	 * plain ASCII (quoted otherwise), followed by the address in angle brackets; without a display
	 * name just the address.
	 */
	public String encodePersonal(String charset) {
		if (personal == null) {
			return address;
		}
		String encoded = Sanitizer.encodeHeaderValue(personal, charset);
		String name = encoded.equals(personal) ? '"' + personal + '"' : encoded;
		return name + " <" + address + ">";
	}
}

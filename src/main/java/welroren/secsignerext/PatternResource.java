package welroren.secsignerext;

/**
 * One default e-mail pattern file read from the resources ("/emailpattern/<name>"): its name and
 * its bytes.
 */
class PatternResource {

	private final byte[] content;
	private final String name;

	PatternResource(byte[] content, String name) {
		this.content = content;
		this.name = name;
	}

	public byte[] getContent() {
		return content;
	}
}

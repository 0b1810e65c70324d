/*
 * Parses raw mail bytes into a ParsedMail through MimePart2, rethrowing read failures as a
 * ServiceException.
 */
package welroren.secsignerext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@ServiceComponent(
		type = ApplicationType.IDSERVER,
		scope = ServiceScope.REQUEST,
		async = true
)
public class MailParser {
	public MailParser() {
	}

	@NotNull
	public ParsedMail parseMail(byte[] mailData) throws ServiceException {
		try {
			return new ParsedMail(MimePart2.parseBytes(null, mailData));
		} catch (IOException e) {
			throw new ServiceException("Error while trying to parse mail", e);
		}
	}
}

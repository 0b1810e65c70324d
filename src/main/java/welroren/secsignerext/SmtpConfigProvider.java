package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.MailAdminConfig;

/**
 * The operator mail settings (admin relay, sender and recipient of alert mails), read from the
 * mail admin configuration of the first organisation.
 */
public class SmtpConfigProvider {

	private final RequestContext context;

	public SmtpConfigProvider(RequestContext context) {
		this.context = context;
	}

	/**
	 * The settings, or null when no mail admin configuration is stored. mailHost holds the
	 * address alert mails go to.
	 */
	public SmtpConfigTO getSmtpConfig() throws ServiceException, SQLException {
		Connection connection = context.acquireConnection();
		try {
			MailAdminConfig filter = new MailAdminConfig();
			filter.setOrgId(context.getFirstOrgId(connection));
			MailAdminConfig config = new MailAdminConfigMapper(context, DaoConfig.getInstance())
					.findFirstMatching(filter, connection);
			return config == null ? null : toSmtpConfig(config);
		} finally {
			context.release(connection);
		}
	}

	static SmtpConfigTO toSmtpConfig(MailAdminConfig config) {
		SmtpConfigTO to = new SmtpConfigTO();
		to.setMailHost(config.getToAddress());
		to.setSenderEmail(config.getFromAddress());
		to.setReplyTo(config.getReplyToAddress());
		to.setPort(config.getPrvPort());
		to.setUsername(config.getPrvAuthUser());
		to.setPassword(config.getPrvAuthPwd());
		to.setOauthId(config.getOAuthId());
		to.setUseSsl(config.getPrvTls());
		to.setStartTls(config.getPrvStartTls());
		to.setSendEnabled(Boolean.TRUE.equals(config.getSendErrorMail()));
		if (StringUtil.hasText(config.getProvider())) {
			to.setSmtpHostPort(new SmtpHostPort(config.getProvider(), config.getPrvPort(), config.getPrvAuthUser(),
					config.getPrvAuthPwd(), config.getOAuthId(), config.getPrvTls(), config.getPrvStartTls(),
					config.getPrvPlaintext()));
		}
		to.updateAuthType();
		return to;
	}
}

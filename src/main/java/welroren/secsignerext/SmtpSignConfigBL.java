/*
 * Reads and writes the one SMTP signing config each org may have, and can also build one from
 * server properties without touching the database. Both lookups treat more than one config for an
 * org as an error, so duplicates surface as a ServiceException on read. The update method finds
 * the stored row by orgId and first makes the sendto fields match whether the org may use sendto.
 * It then empties the credential fields that belong to the other auth types, writes by row id and
 * requires exactly one row to change.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignConfig;

/**
 * Each database method takes the Connection from its caller and passes it on to the BaseDao
 * methods.
 */
public class SmtpSignConfigBL extends BaseDao<SmtpSignConfig> {

	public SmtpSignConfigBL(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}
	
	@Override
	protected SmtpSignConfig newEntity() {
		return new SmtpSignConfig();
	}

	/**
	 * Returns null when no config matches. More than one match throws instead of picking one. The
	 * trace line runs before the null check, so a null orgId is logged as "null" and then raises a
	 * NullPointerException.
	 */
	@Nullable
	public SmtpSignConfig getByOrgId(@NotNull Long orgId, Connection conn)
			throws SQLException, ServiceException {
		Logger.logTrace("Get SmtpSignConfig for orgId " + orgId);
		Objects.requireNonNull(orgId,
				"Cannot get SmtpSignConfig: orgId is null");
		// An example entity with only orgId set is the match criterion handed to findMatching.
		SmtpSignConfig entry = new SmtpSignConfig();
		entry.setOrgId(orgId);
		List<SmtpSignConfig> entries = findMatching(entry, conn);
		if (entries.size() > 1) {
			throw new ServiceException(
					"Expected exactly one SmtpSignConfig for orgId " + orgId
							+ ", but found " + entries.size());
		}
		return entries.isEmpty() ? null : entries.get(0);
	}

	/**
	 * No rows gives an empty list, logged as severe. Otherwise every orgId must occur once: for
	 * orgIds 1, 2, 1 the second add of 1 returns false and throws, so nothing is returned.
	 */
	public List<SmtpSignConfig> getAll(
			Connection conn) throws SQLException, ServiceException {
		Logger.logTrace("Get SmtpSignConfigs for all orgs");
		List<SmtpSignConfig> entries = findAll(conn);
		if (entries.isEmpty()) {
			Logger.logSevere("Found no SmtpSignConfigs in the database");
			return Collections.emptyList();
		}
		Set<Long> orgs = new HashSet<>();
		for (SmtpSignConfig o : entries) {
			// HashSet accepts null, so two rows with a null orgId also count as a duplicate.
			if (!orgs.add(o.getOrgId())) {
				throw new ServiceException(
						"Expected exactly one SmtpSignConfig for orgId "
								+ o.getOrgId());
			}
		}
		return entries;
	}

	/**
	 * Creates an empty SmtpSignConfig for the orgId and inserts it into the database.
	 *
	 * Whether there is exactly one SmtpSignConfigs with orgId equal to the
	 * parameter orgId, is not checked here. This should be checked when
	 * creating an instance.
	 *
	 * @return the SmtpSignConfigs
	 */
	@NotNull
	public SmtpSignConfig createEmpty(@NotNull Long orgId, Connection conn)
			throws DatabaseException, SQLException, ServiceException {
		// Starts from the values an empty SmtpSignConfigTo converts to and changes only the orgId
		// before inserting.
		SmtpSignConfig emptyConfig = new SmtpSignConfigTo().toSmtpSignConfig();
		emptyConfig.setOrgId(orgId);
		insert(emptyConfig, conn);
		return emptyConfig;
	}

	/**
	 * Copies each SMTP sign setting from the current request's ServerConfig. The result has no id
	 * and is not stored.
	 */
	public SmtpSignConfig readFromProperties(Long orgId) {
		Logger.logSevere("Read SmtpSignConfig from properties file");
		ServerConfig config = RequestContext.current().getServerConfig();
		SmtpSignConfig smtpSignConfig = new SmtpSignConfig();
		smtpSignConfig.setOrgId(orgId);
		smtpSignConfig.setSendtoPort(config.getSmtpSignSendtoPort());
		smtpSignConfig.setSendtoHost(config.getSmtpSignSendtoHost());
		smtpSignConfig.setSendtoTlsMode(config.getSmtpSignSendtoTlsMode());
		smtpSignConfig.setSendtoSender(config.getSmtpSignSendtoSender());
		smtpSignConfig.setListenPort(config.getSmtpSignListenPort());
		smtpSignConfig.setListenHost(config.getSmtpSignListenHost());
		smtpSignConfig.setKeystorePath(config.getSmtpSignKeystorePath());
		smtpSignConfig.setKeyAlias(config.getSmtpSignKeyAlias());
		smtpSignConfig.setSignEnabled(config.isSmtpSignSignEnabled());
		smtpSignConfig.setSignerName(config.getSmtpSignSignerName());
		smtpSignConfig.setSignatureFormat(config.getSmtpSignSignatureFormat());
		smtpSignConfig.setEncryptEnabled(config.isSmtpSignEncryptEnabled());
		smtpSignConfig.setTimestampEnabled(config.isSmtpSignTimestampEnabled());
		smtpSignConfig.setSignAttachments(config.isSmtpSignSignAttachments());
		smtpSignConfig.setTimestampUrl(config.getSmtpSignTimestampUrl());
		smtpSignConfig.setCheckRevocation(config.isSmtpSignCheckRevocation());
		smtpSignConfig.setSignBody(config.isSmtpSignSignBody());
		smtpSignConfig.setKeepOriginal(config.isSmtpSignKeepOriginal());
		smtpSignConfig.setErrorRecipient(config.getSmtpSignErrorRecipient());
		smtpSignConfig.setNotifyOnError(config.isSmtpSignNotifyOnError());
		smtpSignConfig.setSubjectPrefix(config.getSmtpSignSubjectPrefix());
		smtpSignConfig.setMaxMessageSize(config.getSmtpSignMaxMessageSize());
		smtpSignConfig.setConnectionTimeout(config.getSmtpSignConnectionTimeout());
		smtpSignConfig.setReadTimeout(config.getSmtpSignReadTimeout());
		smtpSignConfig.setMaxConnections(config.getSmtpSignMaxConnections());
		
		smtpSignConfig.setUseStartTls(config.isSmtpSignUseStartTls());
		// The three algorithms are not read from the properties; they always take the
		// SmtpSignConfig defaults.
		smtpSignConfig.setHashAlgorithm(SmtpSignConfig.DEFAULT_HASH_ALGORITHM);
		smtpSignConfig.setSignatureAlgorithm(SmtpSignConfig.DEFAULT_SIGNATURE_ALGORITHM);
		smtpSignConfig.setEncryptionAlgorithm(SmtpSignConfig.DEFAULT_ENCRYPTION_ALGORITHM);
		return smtpSignConfig;
	}

	/**
	 * Returns the id of the existing row, not of a new one. getByOrgId already throws on duplicate
	 * configs, and a missing config is reported here as a ServiceException.
	 */
	public Long update(
			@NotNull SmtpSignConfig newConfig,
					@NotNull AuthType newAuthType,
					Connection conn)
			throws ServiceException, SQLException {
		Logger.logTrace("Update SmtpSignConfig");
		Objects.requireNonNull(newConfig,
				"Cannot update SmtpSignConfig: config is null");
		Objects.requireNonNull(newConfig.getOrgId(),
				"Cannot update smtp sign config for an orgId, "
						+ "because orgId is null.");
		Objects.requireNonNull(newAuthType,
				"SmtpSignConfigBL.update: smtpAuthType must not be null");
		SmtpSignConfig oldConfig = getByOrgId(newConfig.getOrgId(), conn);
		if (oldConfig == null) {
			throw new ServiceException(
					"Cannot update SmtpSignConfig: config for orgId "
							+ newConfig.getOrgId() + " not in database");
		}
		Long id = oldConfig.getId();
		Objects.requireNonNull(id,
				"Cannot update SmtpSignConfig: toUpdateId is null");
		// Runs before the write, so the stored sendto fields follow the org's sendto permission
		// whatever the caller sent. It changes the caller's newConfig in place.
		adjustSendtoSettings(newConfig, conn);
		SmtpSignConfig condition = new SmtpSignConfig();
		// The write matches on the primary id found above, not on orgId.
		condition.setId(id);
		// dateCreated and createdBy are always listed, but the config has no such attributes, so
		// they are skipped. USERNAME_PASSWORD adds the OAuth id, OAUTH adds the username and
		// password, and any other type adds all three: the credentials of the other types are
		// written empty.
		List<String> attributesToEmpty = new ArrayList<>(
				Arrays.asList("dateCreated", "createdBy"));
		switch (newAuthType) {
		case USERNAME_PASSWORD:
			attributesToEmpty.add("oAuthId");
			break;
		case OAUTH:
			attributesToEmpty.add("userName");
			attributesToEmpty.add("password");
			break;
		default:
			attributesToEmpty.addAll(Arrays.asList("userName", "password", "oAuthId"));
			break;
		}
		long updated;
		try {
			Logger.logSevere("Update SmtpSignConfig in the database for orgId "
					+ newConfig.getOrgId());
			clearFields(newConfig, attributesToEmpty);
			// This changes the caller's newConfig object as well.
			newConfig.setSelectedAttributes(attributesToEmpty.toArray(new String[0]));
			updated = updateMatching(newConfig, condition, conn);
		} catch (DatabaseException ex) {
			throw new ServiceException(
					"Cannot update smtp sign config: " + ex.getMessage(), ex);
		}
		// Any count other than one throws, for example 0 if the row is gone between the lookup and
		// the write.
		if (updated != 1L) {
			throw new ServiceException("Updated " + updated
					+ " SmtpSignConfigs. Must be exactly 1!");
		}
		return id;
	}

	/**
	 * Fills in default sendto settings if the org may use them, otherwise clears them.
	 */
	private final void adjustSendtoSettings(@NotNull SmtpSignConfig config,
			Connection conn) {
		if (PropertiesHolder.isSendtoEnabled(config.getOrgId(), conn)) {
			if (config.getSendtoPort() == null) {
				config.setSendtoPort(ServerConfig.DEFAULT_SENDTO_PORT);
			}
			if (config.getSendtoHost() == null) {
				config.setSendtoHost(ServerConfig.DEFAULT_SENDTO_HOST);
			}
		} else {
			config.setSendtoPort((Integer)null);
			config.setSendtoTlsMode((Integer)null);
			config.setSendtoSender((String)null);
			config.setSendtoHost((String)null);
		}
	}

}

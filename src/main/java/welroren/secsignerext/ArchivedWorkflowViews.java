/*
 * Builds the data behind the signature portal's archive views: the filter option lists, the paged
 * list of archived workflows and the details of one archived portfolio. Each result is a plain map
 * keyed by the names the client reads, with list entries produced by `QueryDisplayPair`,
 * `ItemDescriptor` or transfer-object `toMap` conversions. Starters and revokers share one lookup
 * chain: user-id details and user name first, then a profile or person record chosen by the
 * user-id type. Lookup failures there are logged and turn into absent entries instead of failing
 * the whole response.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchFilter;
import welroren.archive.bo.ArchMetadata;
import welroren.archive.bo.ArchPortfolio;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = true)
public class ArchivedWorkflowViews {

	/**
	 * The three states offered as Status filter options, in this order.
	 */
	private static final List<PortfolioState> finishedOrInvalidStatuses = Arrays.asList(
			PortfolioState.PORTFOLIO_FINISHED,
			PortfolioState.TEMPORARILY_INVALIDATED,
			PortfolioState.PERMANENTLY_INVALIDATED);

	@Injected
	ArchiveService portfolioService;

	@Injected
	ArchFilterRepository filterService;

	@Injected
	ArchMetadataService documentLookupService;

	@Injected
	ArchiveRevocationService documentService;

	@Injected
	PortfolioDataBuilder stepService;

	@Injected
	WorkflowConfigService configService;

	@Injected
	Connection connection;

	/**
	 * Assembles five option lists keyed "WorkflowStarter", "Participant", "Status", "Template" and
	 * "Filename"; the starter, participant, template and file-name lists are each capped at ten
	 * entries, while Status always has three. Only DAO failures while reading stored filters
	 * propagate, wrapped in `ServiceException`; user lookup failures just drop that starter.
	 */
	public Map<String, Object> buildArchiveFilters(
			@NotNull Long orgId,
			@NotNull Locale locale,
			@NotNull RequestContext requestContext,
			Connection connection) throws ServiceException {
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(locale, "locale must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");

		List<ArchPortfolio> archivedWorkflows = portfolioService.getLastArchivedPortfolios(orgId);
		OrgTheme orgTheme = OrgThemeService.getOrgTheme(orgId);
		// Template names are trimmed before de-duplication, so " Offer" and "Offer" count as one;
		// blank or null names are skipped, and the name serves as both query value and label.
		List<Map<String, Object>> templateDisplayNames = archivedWorkflows.stream()
			.map(ArchPortfolio::getTemplateName)
			.filter(Objects::nonNull)
			.map(String::trim)
			.filter(n -> !n.isEmpty())
			.distinct()
			.limit(10)
			.map(n -> new QueryDisplayPair(n, n).toMap())
			.collect(Collectors.toList());

		// The `limit` sits after resolution and the per-entity filter, so up to ten different
		// starters are kept even if the first portfolios repeat the same starter; ids that cannot
		// be resolved are skipped rather than counted.
		List<Map<String, Object>> starters = archivedWorkflows.stream()
				.map(ArchPortfolio::getWorkflowStarterId)
				.filter(Objects::nonNull)
				.map(i -> resolveUserSignerInfo(orgId, i, requestContext, connection))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.filter(ObjectUtils.distinctByKey(ItemDescriptor::getEntityId))
				.map(ItemDescriptor::buildDescriptor)
				.map(QueryDisplayPair::toMap)
				.limit(10)
				.collect(Collectors.toList());

		List<ArchFilter> participantFilters;
		try {
			participantFilters = filterService.findFiltersByOrganization(
					orgId, ArchFilterType.SIGNER);
		} catch (DaoException daoException) {
			throw new ServiceException("Retrieving participants filter failed.", daoException);
		}

		// Stored signer filter values are JSON; entries whose `fromJson` yields empty are dropped,
		// and repeated user ids keep only their first occurrence.
		List<Map<String, Object>> participants = participantFilters.stream()
				.map(ArchFilter::getFilterValue)
				.map(SignerDto::fromJson)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.filter(ObjectUtils.distinctByKey(SignerDto::getUserId))
				.map(SignerDto::toDisplayItem)
				.map(QueryDisplayPair::toMap)
				.limit(10)
				.collect(Collectors.toList());

		List<ArchFilter> documentNameFilters;
		try {
			documentNameFilters = filterService.findFiltersByOrganization(orgId, ArchFilterType.DOCUMENT_NAME);
		} catch (DaoException de) {
			throw new ServiceException("Retrieving document name filters failed. ", de);
		}

		// Unlike template names, file-name filter values are not trimmed or checked for blanks
		// before the distinct and limit steps.
		List<Map<String, Object>> documentNames = documentNameFilters.stream()
				.map(ArchFilter::getFilterValue)
				.distinct()
				.limit(10)
				.map(n -> new QueryDisplayPair(n, n).toMap())
				.collect(Collectors.toList());

		// The query value is the state's numeric id as a string, and the label is the state's name
		// key translated with the org theme for the requested locale.
		List<Map<String, Object>> statuses = finishedOrInvalidStatuses.stream()
				.map(ps -> new QueryDisplayPair(ps.getId() + "",
						orgTheme.translate(ps.getNameKey(), locale)).toMap())
				.collect(Collectors.toList());

		Map<String, Object> result = new HashMap<>();

		result.put("WorkflowStarter", starters);
		result.put("Participant", participants);
		result.put("Status", statuses);
		result.put("Template", templateDisplayNames);
		result.put("Filename", documentNames);

		return result;
	}

	/**
	 * Returns "steps" for the live workflow portfolio linked to the archive entry and "documents"
	 * for the archived documents, each document carrying revocation data and action URLs.
	 */
	public Map<String, Object> getPortfolioDetails(
			@NotNull Long archPortfolioId,
			@NotNull Long orgId,
			@NotNull Locale locale,
			@NotNull RequestContext requestContext) throws SQLException, ServiceException {
		Objects.requireNonNull(archPortfolioId, "archPortfolioId must not be null");
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(locale, "locale must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");

		ArchPortfolio archPortfolio = portfolioService.getArchivedPortfolio(archPortfolioId);
		// The archived portfolio's version number is read as a `PortfolioState` id, and that state
		// is handed to the step builder together with the workflow portfolio id.
		PortfolioState finishState = PortfolioState.fromValue(archPortfolio.getVersion().intValue());
		List<Object> steps = stepService.getPortfolioSteps(archPortfolio.getWorkflPortfolioId(), finishState).stream()
			.map(s -> s.toMap(locale, OrgThemeService.getOrgTheme(orgId)))
			.collect(Collectors.toList());

		Map<String, Object> result = new HashMap<>();
		result.put("steps", steps);
		result.put("documents", documentService.getArchDocumentsByPortfolio(archPortfolioId).stream()
			.map(d -> buildDocumentEntry(d, archPortfolio.getWorkflPortfolioId(), orgId, requestContext))
			.collect(Collectors.toList()));

		return result;
	}

	/**
	 * Resolves a user id (the parameter `fetchCount`) into a display descriptor, or empty when the
	 * user-id record, its type or the profile cannot be found or loading fails. Both lookups use
	 * the connection passed in, not the injected field.
	 */
	private final Optional<ItemDescriptor> resolveUserSignerInfo(
			@NotNull Long orgId,
			@NotNull Long fetchCount,
			@NotNull RequestContext requestContext,
			Connection connection) {
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(fetchCount, "userId must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");

		final UserId id;
		final String secSignIdBy;
		try {
			id = DaoFactory.getDao(UserIdManager.class)
					.getUserIdWithDetails(fetchCount, connection);
			secSignIdBy = DaoFactory.getDao(PasswordService.class)
					.findById(fetchCount, connection).getUserName();
		} catch (SQLException | ServiceException se) {
			Logger.logStackTrace(se);
			return Optional.empty();
		}

		// A missing record or type gives empty here, before the type dispatch below.
		if (id == null || id.getUserIdTypeId() == null) {
			return Optional.empty();
		}

		try {
			// Type 17 is resolved through the id profile keyed by the same user id, type 1 through
			// the linked person record; any other type falls through to empty.
			if (id.getUserIdTypeId() == 17) {
				return buildUserProfile(fetchCount, secSignIdBy, connection);
			} else if (id.getUserIdTypeId() == 1) {
				return buildPersonProfile(id, secSignIdBy, connection);
			}
		} catch (SQLException | ServiceException se) {
			Logger.logStackTrace(se);
		}

		return Optional.empty();
	}

	/**
	 * Descriptor whose entity id is the given user id, with the user name, plus e-mail and full
	 * name from the `IdProfile` found for that id.
	 */
	private final Optional<ItemDescriptor> buildUserProfile(
			@NotNull Long userProfileRef,
			@NotNull String displayName,
			Connection connection) throws ServiceException, SQLException {

		Objects.requireNonNull(userProfileRef, "userId is null.");
		Objects.requireNonNull(displayName, "username is null.");

		final IdProfile idProfile =
				DaoFactory.getDao(IdProfileDao.class)
						.findByUserId(userProfileRef, connection);

		return Optional.of(
				new ItemDescriptor(userProfileRef, displayName,
						idProfile.getEmailAddress(), idProfile.getFullName()));
	}

	/**
	 * Descriptor built from the person linked by `user.getPersonId()`; the entity id stays the
	 * user-id record's own id, and a missing person yields empty.
	 */
	private final Optional<ItemDescriptor> buildPersonProfile(
			@NotNull UserId user,
			@NotNull String displayName,
			Connection connection) throws SQLException, ServiceException {

		Objects.requireNonNull(user, "user is null.");
		Objects.requireNonNull(displayName, "username is null.");

		final Person person =
				DaoFactory.getDao(PersonMapper.class)
						.getPersonWithDetails(connection, user.getPersonId(), false);

		if (person == null) {
			return Optional.empty();
		}

		return Optional.of(
				new ItemDescriptor(user.getId(), displayName,
						person.getEmail(), person.getFullName()));
	}

	/**
	 * Flattens one archived document into the map shown in portfolio details: revocation fields
	 * are null when the document has no revocation data, and the action URLs are built from ids.
	 */
	private final Map<String, Object> buildDocumentEntry(
			@NotNull ArchDocument document,
			@NotNull Long workflPortfolioId,
			@NotNull Long orgId,
			@NotNull RequestContext secService) {

		Map <String, Object> documentDetailsMap = new HashMap<>();

		documentDetailsMap.put("workflowDocumentId", document.getWorkflDocumentId());
		documentDetailsMap.put("name", document.getDocumentName());

		// if document is revoked
		documentDetailsMap.put("revokedAt", document.getRevokedAt());
		// The revoker is resolved through the same chain as workflow starters, but with the
		// injected connection field, because this method receives none; an unresolvable revoker
		// ends up as null "revokedBy".
		Optional<ItemDescriptor> revokedBy = Optional.ofNullable(document.getRevokedBy())
				.flatMap(rev -> resolveUserSignerInfo(orgId, rev, secService, connection));
		Optional<RevocationType> revocationType = Optional.ofNullable(document.getRevocationType())
				.map(RevocationType::fromDbId);
		documentDetailsMap.put("revokedBy", revokedBy.map(ItemDescriptor::getDetailText).orElse(null));
		documentDetailsMap.put("revocationType", revocationType.map(RevocationType::getLabel).orElse(null));
		documentDetailsMap.put("revocationReason", document.getRevocationReason());

		// Revoke and undo-revoke address the workflow portfolio id, while the download URL below
		// uses the archived document's own id.
		documentDetailsMap.put("revokeUrl", String.format(
				"/rest/signatureportal/v1/SPPortfolio/%s/Revoke", workflPortfolioId));
		documentDetailsMap.put("downloadUrl", String.format(
				"/rest/signatureportal/v1/SPArchiveDocument/Download/Document/%s" +
						"?updateFetchCount=false&alwaysAllowDownload=true", document.getId()));
		documentDetailsMap.put("undoRevokeUrl", String.format(
				"/rest/signatureportal/v1/SPPortfolio/%s/UndoRevoke", workflPortfolioId));

		return documentDetailsMap;
	}

	/**
	 * Runs the filtered archive query, fills in expiry dates from the org's retention setting and
	 * attaches each portfolio's archived metadata before converting to transfer maps under
	 * "workflows". Parsing, encoding, database and DAO failures are all rethrown as one
	 * `ServiceException`.
	 */
	public Map<String, Object> getArchivedWorkflows(
			@NotNull Map<String, Object> queryParams,
			@NotNull Long orgId,
			@NotNull Locale locale,
			@NotNull RequestContext requestContext,
			Connection connection) throws ServiceException {

		Objects.requireNonNull(queryParams, "queryParams must not be null");
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(locale, "locale must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");

		try {
			List<ArchPortfolio> pagedResults =
					portfolioService.findByQueryParams(
							orgId, FilterRequestParser.parseRequest(queryParams));

			// Expiry follows the org's archive retention (see ArchivePortfolioManager.deleteExpiredPortfolios).
			Integer maxAgeDays = configService.getConfig(orgId).getArchiveMaxAgeDays();
			// Expiry is only derived for a positive retention; for example a creation date of the
			// 1st with 30 days gives an expiry on the 31st. Portfolios without a creation date
			// keep whatever expiry they had.
			if (maxAgeDays != null && maxAgeDays > 0) {
				pagedResults.stream().filter(p -> p.getDateCreated() != null)
					.forEach(p -> p.setDateExpires(DateUtils.addDays(p.getDateCreated(), maxAgeDays)));
			}

			// These are the portfolios' own ids; their metadata is fetched in one call and grouped
			// per portfolio id.
			Set<Long> docIds = pagedResults.stream()
					.map(BusinessObject::getId)
					.collect(Collectors.toSet());

			Map<Long, List<ArchMetadata>> groupedDocuments =
					documentLookupService.findByIdsGroupedByOrg(orgId, docIds);

			Map<String, Object> resultsForDto = new HashMap<>();
			// Portfolios with no metadata entry in the grouped map get an empty list instead of
			// null.
			resultsForDto.put("workflows", pagedResults.stream()
				.map(p -> ArchPortfolioMapper.buildArchPortfolioView(p,
						Optional.ofNullable(groupedDocuments.get(p.getId()))
								.orElse(Collections.emptyList()),
						OrgThemeService.getOrgTheme(orgId), locale))
				.map(BaseTransferObject::toMap)
				.collect(Collectors.toList()));
			return resultsForDto;
		} catch (DatabaseException | UnsupportedEncodingException |
				ParseException | DaoException e) {
			throw new ServiceException("Archived workflows could not be retrieved.", e);
		}
	}
}

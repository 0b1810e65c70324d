/*
 * Resolves the portfolio steps and step signers of a workflow portfolio, decides which step the
 * session user may act on, and builds the map-shaped step reports that callers return. Portfolio
 * steps and template steps are loaded through DAOs and kept in a local cache keyed by ID. Action
 * type lookups, per-user signer checks and each user's current step go into session caches bound
 * to the current session. Signer matching depends on the session: an external session is matched
 * by email, and a user session is matched by user ID, user group, contact directory group or
 * external directory group. resolveStep, getStepByOrder and getStepForPortfolio use canActOnStep
 * and getSignerForStep to choose a step, and checkPortfolioAccess compares that step with earlier
 * processed steps and their documents. Every DAO call shares the one injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

@ServiceComponent( type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false )
public class WorkflowPortfolioStepServiceImpl implements WorkflowPortfolioStepService
{
	@Injected
	private RequestContext configProvider;

	@Injected
	private Connection connection;

	/**
	 * Session of the caller. Whether it is an ExternalSignatureSession decides how signers are
	 * matched, and it is the owner of every session cache this class uses.
	 */
	@Injected
	private SessionContext currentUser;

	@Injected
	private ClientInfo userDirectory;

	@Injected
	private IdProfileStore userNameResolver;

	@Injected
	private IdProfileService idProfileService;

	@Injected
	private SecSignIdProvider secSignIdService;

	@Injected
	private WorkflPfStepService portfolioStepService;

	@Injected
	private WflPfStepSignerRepository stepSignerService;

	@Injected
	private StepSignerRepository workflowStepSignerService;

	@Injected
	private WorkflowStepSignerService portfolioSignerService;
	
	@Injected
	private ContactDirectoryGroupService contactDirGroupService;
	
	@Injected
	private ExternalUserService externalSignerService;
	
	@Injected
	private UserGroupService userGroupService;
	
	@Injected
	private ExternalUserGroupFinder userGroupMemberService;

	@Injected
	private WorkflowConfigService portfolioPermissionService;

	/**
	 * Session cache with String keys and Boolean values, bound to the current session.
	 * canActOnStep stores its per-user signer decisions here.
	 */
	@NotNull
	private final Cache<String, Boolean> getCache()
	{
		return CacheManager.getInstance().getOrCreateSessionCacheFor( WorkflowPortfolioStepService.class, this.currentUser, String.class,
				Boolean.class );
	}

	/**
	 * Loads the step through the local cache and checks that it belongs to the given portfolio
	 * before returning it.
	 */
	@Override
	public WorkflPfStep getPortfolioStep( @NotNull Long portfolioId, @NotNull Long portfolioStepId ) throws SQLException, RestException
	{
		WorkflPfStep portfolioStep = this.findPortfolioStep( portfolioStepId );
		// A step ID that belongs to another portfolio is rejected with status 403 instead of being
		// returned.
		if( !portfolioId.equals( portfolioStep.getWorkflPortfolioId() ) )
			throw new RestException(
					"The workflow step with ID '" + portfolioStepId + "' does not belong to the portfolio with ID '" + portfolioId + "'.", 403 );
		return portfolioStep;
	}

	/**
	 * Cached lookup. It is the same as loadPortfolioStep with useCache set to true.
	 */
	@Override
	public WorkflPfStep findPortfolioStep( @NotNull Long portfolioStepId ) throws RestException
	{
		/*Check if we have already loaded this step. -> Use Cache */
		return this.loadPortfolioStep( portfolioStepId, true );
	}

	/**
	 * Returns a portfolio step by ID, from the class-wide local cache when allowed, else from the
	 * step service, and then stores it in that cache.
	 */
	@Override
	public WorkflPfStep loadPortfolioStep( @NotNull Long portfolioStepId, boolean useCache ) throws RestException
	{
		Objects.requireNonNull( portfolioStepId, "Cannot get workflow portfolio step. Workflow portfolio step ID is null." );

		// The cache is keyed by this class, so findPortfolioStep, hasSignerRoleInStep and every
		// other step lookup here share one map of step ID to step.
		Cache<Long, WorkflPfStep> cache = CacheManager.getInstance().getOrCreateLocalCache( this.getClass(), Long.class, WorkflPfStep.class );
		// With useCache false the cached entry is not read, but the freshly loaded step still
		// replaces it at the put below.
		if( useCache )
		{
			if( cache.get( portfolioStepId ) != null )
			{
				return cache.get( portfolioStepId );
			}
		}
		WorkflPfStep portfolioStep;
		try
		{
			portfolioStep = this.portfolioStepService.findById( portfolioStepId );
		}
		catch( DaoException e )
		{
			// A DAO failure and a missing row produce the same message. Only the first keeps the
			// cause.
			throw new RestException( "Workflow portfolio step with ID '" + portfolioStepId + "' could not be found.", e );
		}

		if( portfolioStep == null )
			throw new RestException( "Workflow portfolio step with ID '" + portfolioStepId + "' could not be found." );
		// Only found steps are cached. A missing ID is looked up again on every call.
		cache.put( portfolioStepId, portfolioStep );

		return portfolioStep;
	}

	/**
	 * Template step lookup with the same cache-then-DAO pattern, in a separate local cache whose
	 * values are WorkflowStep.
	 */
	@Override
	public WorkflowStep getWorkflowStep( @NotNull Long stepId ) throws SQLException, RestException
	{
		Objects.requireNonNull( stepId, "Cannot get workflow step. Workflow Step ID is null." );
		Cache<Long, WorkflowStep> cache = CacheManager.getInstance().getOrCreateLocalCache( this.getClass(), Long.class, WorkflowStep.class );
		if( cache.get( stepId ) != null )
		{
			return cache.get( stepId );
		}
		WorkflowStep workflowStep;
		try
		{
			workflowStep = DaoFactory.getDao( WorkflowStepDao.class ).findById( stepId, this.connection );
		}
		catch( SQLException e )
		{
			throw new RestException( "Workflow step with ID '" + stepId + "' could not be found.", e );
		}

		if( workflowStep == null )
			throw new RestException( "Workflow step with ID '" + stepId + "' could not be found." );
		cache.put( stepId, workflowStep );
		return workflowStep;
	}

	@Override
	public boolean isStepFinished( WorkflPfStep portfolioStep ) throws ServiceException, SQLException
	{
		Long portfolioId = portfolioStep.getWorkflPortfolioId();
		// The given step counts as finished when it has the highest ID of all steps in its
		// portfolio. For steps 10, 12 and 11, only step 12 returns true. An empty list makes
		// get(0) throw IndexOutOfBoundsException.
		List<WorkflPfStep> allPortfolioSteps = DaoFactory.getDao( WorkflPfStepMapper.class ).findByPortfolio( portfolioId, this.connection );
		WorkflPfStep lastPortfolioStep = allPortfolioSteps.get( 0 );
		for( WorkflPfStep stepInListOfAllSteps : allPortfolioSteps )
		{
			if( stepInListOfAllSteps.getId() > lastPortfolioStep.getId() )
				lastPortfolioStep = stepInListOfAllSteps;
		}
		// Compares primitive longs so that equal IDs outside the Long cache still match.
		return portfolioStep.getId().longValue() == lastPortfolioStep.getId().longValue();
	}

	/**
	 * Finds the signer entry of the step that stands for the session user. It prefers a primary
	 * entry and can fall back to the first signer when nonStrict is set.
	 */
	@Override
	public WflPfStepSigner getCurrentSigner( WorkflPortfolio portfolio, WorkflPfStep unsignedPortfolioStep, boolean nonStrict )
			throws RestException, ServiceException, SQLException
	{
		List<WflPfStepSigner> stepSigners;
		try
		{
			stepSigners = this.stepSignerService.getAllWorkflowPortfolioStepSignerForPortfolioId( unsignedPortfolioStep.getId(), portfolio.getId() );
		}
		catch( DaoException e1 )
		{
			throw new RestException(
					"Error while getting step signer for portfolio step " + unsignedPortfolioStep + " Reason: " + e1.getLocalizedMessage(), e1 );
		}
		// No signers at all gives 404, even when nonStrict is set.
		if( stepSigners.isEmpty() )
		{
			throw new RestException( "Found no signer in database for workflow portfolio step with ID '" + unsignedPortfolioStep.getId()
					+ "' in portfolio with ID '" + portfolio.getId() + "'.", 404 );
		}
		WflPfStepSigner foundStepSigner = null;
		// An external session is matched against external-type signers by email. Other sessions go
		// through the user, group and directory checks below.
		if( ServerSession.isExternalSession( this.currentUser ) )
		{
			/* External user */
			String senderEmail = ( (ExternalSignatureSession) this.currentUser ).getSignerEmail();
			for( WflPfStepSigner candidate : stepSigners )
			{
				// The email comparison ignores case. A non-primary match is remembered while the
				// loop keeps looking, so a later primary match wins. Without one, the last
				// non-primary match is returned.
				if( new SignerType2( candidate.getSignerTypeId().intValue() ).isExternal() && candidate.getEmailAddress() != null )
				{
					if( candidate.getEmailAddress().equalsIgnoreCase( senderEmail ) )
					{
						foundStepSigner = candidate;
						if( candidate.isPrimary() )
						{
							break;
						}
					}
					else
					{
						// A different email on an external signer is only logged. The loop goes on
						// with the next candidate.
						Logger.logWarning( "Found external signer in workflow step with ID '" + unsignedPortfolioStep.getId()
								+ "' but it does not match the email address from external session '" + senderEmail + "'." );
					}
				}
			}
		}
		else
		{
			/* User */
			Long userId = this.currentUser.getUserId();
			// The user's group IDs are loaded lazily, once, when the first group candidate is
			// reached.
			Set<Long> userGroupIdSet = null;

			for( WflPfStepSigner candidate : stepSigners )
			{
				// Each candidate is tested in one branch only, picked by the first non-null field
				// in this order: user ID, user group, contact directory group, external group.
				if( candidate.getUserIdId() != null && candidate.getUserIdId().equals( userId ) )
				{
					foundStepSigner = candidate;
					if( candidate.isPrimary() )
					{
						break;
					}
				}

				else if( candidate.getUserGroupId() != null )
				{
					if( userGroupIdSet == null )
					{
						userGroupIdSet = DaoFactory.getDao( UserGroupDao.class ).getGroupIdsOfUser( userId, this.connection );
					}

					if( userGroupIdSet.contains( candidate.getUserGroupId() ) )
					{
						foundStepSigner = candidate;

						if( candidate.isPrimary() )
						{
							break;
						}
					}

				}
				else if( candidate.getContactDirGroupId() != null )
				{
					if( this.contactDirGroupService.isMemberOfGroup( this.currentUser.getOrgId(), userId,
							candidate.getContactDirGroupId() ) )
					{
						foundStepSigner = candidate;
						if( candidate.isPrimary() )
						{
							break;
						}
					}
				}
				else if( candidate.getExternalGroupId() != null)
				{ //check ldap, azure groups for signer
					// Loads the user's groups from LDAP and Azure AD directories. This query runs
					// again for each external-group candidate. A match needs one group whose
					// generic ID is present and equal to the candidate's external group ID.
					List<DirectoryGroup> userGroups = DirectoryServices.create( this.currentUser, this.userDirectory, this.currentUser.getOrgId() )
							.filterByType( DirectoryType.LDAP, Integer.valueOf( 14 ) )
							.filterByType( DirectoryType.AZUREAD )
							.findGroupsForUserId( userId, this.connection, false );
					if( !CollectionUtils.isEmpty( userGroups ) && userGroups.stream()
																	.map( DirectoryGroup::getGenericId )
																	.filter( Optional::isPresent )
																	.map( Optional::get )
																	.anyMatch( candidate.getExternalGroupId()::equals ) )
					{
						foundStepSigner = candidate;
						if( candidate.isPrimary() )
							break;
					}
				}

			}
		}
		// With no match, nonStrict returns the first signer from the DAO list whoever it belongs
		// to. Otherwise the error names the user by email or by user identifier.
		if( foundStepSigner == null )
		{
			if( nonStrict )
			{
				/* Just return the first signer that we found */
				return stepSigners.get( 0 );
			}

			String userLabel;
			if( this.currentUser instanceof ExternalSignatureSession )
			{
				userLabel = ( (ExternalSignatureSession) this.currentUser ).getSignerEmail();
			}
			else
			{
				userLabel = this.userNameResolver.getUserIdentifier( this.currentUser.getUserId() );
			}

			throw new RestException( "Found no signer workflow step with ID '" + unsignedPortfolioStep.getId() + "' in portfolio with ID '"
					+ portfolio.getId() + "' for user '" + userLabel + "'. The user is not a signer of the step in this portfolio.", 404 );
		}
		return foundStepSigner;
	}

	/**
	 * Returns the first signer of the step whose signed flag is Boolean.TRUE, in DAO order. A null
	 * flag counts as not signed, and null is returned when none has signed.
	 */
	@Override
	public WflPfStepSigner getFirstSigner( WorkflPfStep portfolioStep ) throws SQLException, ServiceException
	{
		List<WflPfStepSigner> stepSigners = this.getSignersForStep( portfolioStep, portfolioStep.getWorkflPortfolioId() );
		return stepSigners.stream().filter( signer -> Boolean.TRUE.equals( signer.getSigned() ) ).findFirst().orElse( null );
	}

	/**
	 * get current signer for step of find next signer/ step not closed yet and engaged users signer for step, else NULL
	 *
	 * @throws ServiceException
	 */

	@Override
	public WflPfStepSigner getSignerForStep( WorkflPortfolio portfolio, WorkflPfStep step, Long userId )
			throws SQLException, ServiceException, RestException
	{
		// The lookup runs only with a portfolio, and for an ordered portfolio only when a step is
		// given. Otherwise the method falls through to null.
		if( portfolio != null && ( !ObjectUtils.isTrue( portfolio.isOrdered() ) || step != null ) )
		{
			/* get current signer for step of find next signer/ step not closed yet and engaged users signer for step, else NULL */
			List<WflPfStepSigner> signers;
			// With the ordered flag false and no step, the signers of every step of the portfolio
			// are searched. This is how resolveStep finds the step of an unordered portfolio.
			if( ObjectUtils.isFalse( portfolio.isOrdered() ) && step == null )
				signers = this.portfolioSignerService.getAllStepSigners( portfolio.getId() );
			else
				signers = DaoFactory.getDao( PortfolioStepSignerDao.class ).getStepSigners( step.getId(), portfolio.getId(), this.connection );

			if( signers.isEmpty() )
				return null;

			Set<Long> resignedStepSigners = new HashSet<>();
			for( int i = 0; i < signers.size(); i++ )
			{
				WflPfStepSigner signer = signers.get( i );
				SignerType2 signerType = new SignerType2( signer.getSignerTypeId().intValue() );
				// Placeholder signers never match.
				if( signerType.isPlaceholder() )
					continue;
				Long signeeId = signer.getWorkflPfStepId();

				// A user or LDAP remote user signer matches by user ID. Failing that, it matches
				// when the user's SecSignID name for the portfolio's workflow config equals the
				// signer's SecSignID name, ignoring case.
				if( signerType.isUser() || signerType.isLdapRemoteUser() )
				{
					Long signerId = signer.getUserIdId();
					if( signerId != null && signerId.equals( userId ) )
					{
						if( !resignedStepSigners.contains( signeeId ) )
						{
							return signer;
						}
					}
					else if( !StringUtil.isNullOrEmpty( signer.getSecSignIdName() ) )
					{
						// A null userId skips the SecSignID lookup, so only a user-ID match can
						// apply.
						SecSignID secSignId = userId != null ? this.secSignIdService.getSecSignIdForUser( userId, portfolio.getWorkflowConfigId() ) : null;

						if( secSignId != null && secSignId.getUserName().equalsIgnoreCase( signer.getSecSignIdName() ) && !resignedStepSigners.contains( signeeId ) )
						{
							return signer;
						}
					}
				}
				else if( signerType.isExternal() )
				{
					// External signers match only in an external session, by case-insensitive
					// email.
					if( this.currentUser instanceof ExternalSignatureSession )
					{
						String signerEmail = ( (ExternalSignatureSession) this.currentUser ).getSignerEmail();

						if( signer.getEmailAddress().equalsIgnoreCase( signerEmail ) && !resignedStepSigners.contains( signeeId ) )
						{
							return signer;
						}
					}
				}
				else if( signerType.isGroup() || signerType.isLdapRemoteUserGroup() || signerType.isContactDirectoryGroup() )
				{
					// User-group signers match when userId is among the group's member IDs. A null
					// member array means no match.
					if( signer.getUserGroupId() != null )
					{
						Long[] signerGroupUserIds = DaoFactory.getDao( UserGroupDao.class ).getUserIdsOfGroup( signer.getUserGroupId(), connection );
						if( signerGroupUserIds != null )
						{
							for( Long signerUserId : signerGroupUserIds )
							{
								if( signerUserId.equals( userId ) && !resignedStepSigners.contains( signeeId ) )
								{
									return signer;
								}
							}
						}
					}
					else if( signer.getExternalGroupId() != null )
					{
						Set<Long> userGroupIds;
						try
						{
							// Without a user ID no SecSignID can be resolved, so this signer is
							// skipped and the loop continues.
							if( userId == null )
							{
								continue;
							}
							SecSignID secSignId = this.secSignIdService.getSecSignIdForUser( userId, portfolio.getWorkflowConfigId() );
							// External group membership comes from the external user IDs resolved
							// for the user's SecSignID.
							userGroupIds = this.userGroupMemberService.getExternalUserIds( secSignId );
						}
						catch( ServiceException e )
						{
							throw new ServiceException( "Could not resolve dependency for class GenericUserGroupService: ", e );
						}
						if( CollectionUtils.isNotEmpty( userGroupIds ) )
						{
							Long groupId = signer.getExternalGroupId();
							if( userGroupIds.contains( groupId ) )
								return signer;
						}
					}
					else if( signer.getContactDirGroupId() != null )
					{
						try
						{
							if( this.contactDirGroupService.isMemberOfGroup( this.currentUser.getOrgId(),
									userId, signer.getContactDirGroupId() ) )
							{
								return signer;
							}
						}
						catch( RestException e )
						{
							// A RestException from the membership check is rethrown as a
							// ServiceException with the user and group IDs.
							throw new ServiceException( "Could not check if userIdId " + userId + " is member of contact directory group "
									+ signer.getContactDirGroupId(), e );
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * True when the step belongs to the portfolio and one of its external-type signers has this
	 * email, ignoring case. A step from another portfolio is logged and gives false.
	 */
	@Override
	public boolean hasSignerRoleInStep( @NotNull String mail, @NotNull Long portfolioId, @NotNull Long portfolioStepId ) throws RestException
	{
		Objects.requireNonNull( mail,
				"Cannot check if mail belongs to external signer for given portfolio and step. Given mail must not be null." );
		Objects.requireNonNull( portfolioId,
				"Cannot check if mail belongs to external signer for given portfolio and step. Given portfolioID must not be null." );
		Objects.requireNonNull( portfolioStepId,
				"Cannot check if mail belongs to external signer for given portfolio and step. Given stepID must not be null." );
		WorkflPfStep portfolioStep = this.loadPortfolioStep( portfolioStepId, true );
		if( !portfolioId.equals( portfolioStep.getWorkflPortfolioId() ) )
		{
			Logger.logSevere( "Step with ID '" + portfolioStepId + "' does not belong to portfolio with ID '" + portfolioId
					+ "'. Mail cannot belong to external signer for portfolioID and step." );
			return false;
		}
		try
		{
			List<WflPfStepSigner> signers = this.getSignersForStep( portfolioStep, portfolioId );
			for( WflPfStepSigner signer : signers )
			{
				if( new SignerType2( signer.getSignerTypeId().intValue() ).isExternal() && signer.getEmailAddress().equalsIgnoreCase( mail ) )
				{
					Logger.logSevere(
							"Mail '" + mail + "' belongs to external signer for portfolioID '" + portfolioId + "' and stepID '" + portfolioStepId + "'." );
					return true;
				}
			}
			return false;
		}
		catch( SQLException | ServiceException e )
		{
			// SQL and service failures are wrapped in a RestException that names the mail,
			// portfolio and step.
			throw new RestException( "Could not check if mail '" + mail + "' belongs to external signer for portfolioID '" + portfolioId
					+ "' and stepID '" + portfolioStepId + "'. Reason: " + e.getLocalizedMessage(), e );
		}
	}

	/**
	 * Same email test as hasSignerRoleInStep, run over every step of the portfolio. It stops at
	 * the first match.
	 */
	@Override
	public boolean hasSignerRole( @NotNull String mail, @NotNull Long portfolioId ) throws RestException
	{
		Objects.requireNonNull( mail,
				"Cannot check if mail belongs to an external signer for given portfolio. Given mail must not be null." );
		Objects.requireNonNull( portfolioId,
				"Cannot check if mail belongs to an external signer in given portfolio. Given portfolioID must not be null." );

		try
		{
			List<WorkflPfStep> steps = this.getPortfolioSteps( portfolioId );
			for( WorkflPfStep step : steps )
			{
				List<WflPfStepSigner> signers = this.getSignersForStep( step, portfolioId );

				for( WflPfStepSigner signer : signers )
				{
					if( new SignerType2( signer.getSignerTypeId().intValue() ).isExternal() && signer.getEmailAddress().equalsIgnoreCase( mail ) )
					{
						Logger.logSevere( "Mail '" + mail + "' belongs to external signer for portfolioID '" + portfolioId + "'." );
						return true;
					}
				}
			}
			return false;
		}
		catch( SQLException | ServiceException e )
		{
			throw new RestException( "Could not check if mail '" + mail + "' belongs to external signer for portfolioID '" + portfolioId
					+ "'. Reason: " + e.getLocalizedMessage(), e );
		}
	}

	/**
	 * Decides whether the user, or an external session when no user ID is given, may act on the
	 * step. The result for users is memoized per session.
	 */
	@Override
	public boolean canActOnStep( WorkflPortfolio portfolio, Long currentUserId, WorkflPfStep step )
			throws SQLException, ServiceException, RestException
	{
		if( portfolio != null && step != null )
		{
			// A step from another portfolio is refused before any signer lookup.
			if( !Objects.equals( step.getWorkflPortfolioId(), portfolio.getId() ) )
				return false;

			if( currentUserId == null )
			{
				// A session without a user ID can act only as an external session. Its step ID
				// must equal this step, and its portfolio ID must equal the portfolio ID.
				if( this.currentUser instanceof ExternalSignatureSession )
				{
					Long externalSessionStepId = ( (ExternalSignatureSession) this.currentUser ).getStepId();
					Long externalSessionSubPortfolioId = ( (ExternalSignatureSession) this.currentUser ).getPortfolioId();

					// An external session may act only on the step and portfolio it was opened
					// for. For example, a session for step 9 of portfolio 5 gets true only for
					// that pair.
					if( step.getId().equals( externalSessionStepId ) )
						return portfolio.getId().equals( externalSessionSubPortfolioId );
					else
						return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The key joins portfolio, user and step IDs, for example
				// isUserSignerInPortfolio::5::userIdId::7::workflowPortfolioStep::9. Signer
				// changes made later in the same session are not seen for a cached key.
				String key = "isUserSignerInPortfolio::" + portfolio.getId() + "::userIdId::" + currentUserId + "::workflowPortfolioStep::"
						+ step.getId();
				// Cache the result, so getSignerForStep is called only once for the given parameters
				Cache<String, Boolean> cache = this.getCache();
				if( cache.containsKey( key ) )
					return cache.get( key );
				else
					return cache.put( key, this.getSignerForStep( portfolio, step, currentUserId ) != null );
			}
		}
		return false;
	}

	/**
	 * True when the given step is the one resolveStep picks for the user. A null from either side
	 * gives false.
	 */
	@Override
	public boolean isCurrentProcessStep( WorkflPortfolio portfolio, Long userId, WorkflPfStep step )
			throws SQLException, ServiceException, RestException
	{
		// A closed portfolio, or one where the user is no signer, has no current step.
		WorkflPfStep currentStep = this.resolveStep( portfolio, userId, false );
		return currentStep != null && step != null && Objects.equals( currentStep.getId(), step.getId() );
	}

	/**
	 * Chooses the step the user can work on. A terminated portfolio has none. An ordered portfolio
	 * uses its current step, and an unordered one uses the step of the user's first matching
	 * signer. mustFindSigner turns the no-step cases into exceptions.
	 */
	@Override
	public WorkflPfStep resolveStep( WorkflPortfolio portfolio, Long userId, boolean mustFindSigner )
			throws SQLException, ServiceException, RestException
	{
		// For a finished or canceled portfolio, mustFindSigner gives 403. Without it the method
		// logs and returns null.
		if( WorkflPfStatusDao.isTerminated( portfolio.getStatus().intValue() ) )
		{
			if( mustFindSigner )
				throw new RestException( "The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled.", 403 );
			Logger.logSevere( "The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled. No current processed workflow step." );
			return null;
		}

		// A portfolio that is in progress but has no current step ID yields null, even when
		// mustFindSigner is set.
		if( ObjectUtils.isTrue( portfolio.isInProgress() ) && portfolio.getCurrentStepId() == null )
			return null;

		if( portfolio.isOrdered() )
		{
			Logger.logSevere( "Get current processed workflow step from portfolio as workflow portfolio '" + portfolio.getId() + "' is ordered." );
			WorkflPfStep currentPortfolioStep = this.findPortfolioStep( portfolio.getCurrentStepId() );
			// In an ordered portfolio only the current step counts. If the user cannot act on it,
			// no other step is tried.
			if( this.canActOnStep( portfolio, userId, currentPortfolioStep ) )
				return currentPortfolioStep;
			else if( mustFindSigner )
				throw new RestException( "The user is not a signer for portfolio with ID '" + portfolio.getId() + " of the workflow with ID '"
						+ portfolio.getWorkflowTemplateId() + "'  and step with ID '" + currentPortfolioStep + "'.", 403 );
			else
				Logger.logSevere( "The user is not a signer for the portfolio with ID '" + portfolio.getId() + " of workflow with ID '" + portfolio.getWorkflowTemplateId()
						+ "' and step with ID '" + currentPortfolioStep + "'." );
			return null;

		}
		Logger.logSevere(
				"Get current processed workflow step from list of workflow portfolio steps where the useridid '" + userId + "' is signer as workflow portfolio '"
						+ portfolio.getId() + "' is not ordered." );
		// A null step makes getSignerForStep search the signers of all steps of the portfolio.
		WflPfStepSigner signer = this.getSignerForStep( portfolio, null, userId );
		if( signer == null )
		{
			// This case answers with status 500, while the ordered case above answers 403.
			if( mustFindSigner )
				throw new RestException( "The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '"
						+ portfolio.getWorkflowTemplateId() + "'.", 500 );
			else
				Logger.logSevere( "The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of workflow with ID '" + portfolio.getWorkflowTemplateId()
						+ "'." );
			return null;
		}
		// The signer row carries the portfolio step ID, which is loaded through the step cache.
		return this.findPortfolioStep( signer.getWorkflPfStepId() );
	}

	/**
	 * Returns false only when the config forbids the same signer for the current step's action
	 * type and one of the user's processed steps with that action type shares a filtered document
	 * with the current step. For example, if the user signed step 3 with the same action type and
	 * document 42 is visible to both steps, access is refused.
	 */
	@Override
	public boolean checkPortfolioAccess( WorkflPortfolio portfolio, Long currentUserId )
			throws ServiceException, SQLException, RestException
	{
		/*
		 * Get unsigned step for user -> next step -> next action(step-request)-> signers(AnyUser->At least one step must not be the same
		 * signer).
		 */
		WorkflPfStep currentStep = this.getStepForPortfolio( currentUserId, portfolio );
		// getNextStepId maps the step's action ID to an action type ID through
		// WorkflowActionDao.getActionTypeId. That type ID is both the config lookup key and the
		// comparison value below.
		Long requestedNextStepActionId =	this.getNextStepId( currentStep.getWorkflowActionId());

		boolean isSameSignerForbidden = this.portfolioPermissionService.isSameSignerForbidden( portfolio.getWorkflowConfigId(),requestedNextStepActionId.intValue());
		if(!isSameSignerForbidden)
			return true;
		// Steps processed by the user, not deleted, in workflowIndex order. With none there is
		// nothing to compare.
		List<WorkflPfStep> pdkSigningSteps = this.getStepsForSigner( portfolio.getId(), currentUserId );
		if( CollectionUtils.isEmpty( pdkSigningSteps ) )
			return true;
		/*
		 * Keep only the signed steps with the same requested action as the current step
		 */
		List<WorkflPfStep> sameActionSteps = new ArrayList<>();
		for( WorkflPfStep pfStep : pdkSigningSteps )
		{
			// Each earlier step is reduced to its action type ID the same way as the current step.
			if( this.getNextStepId( pfStep.getWorkflowActionId() ).equals( requestedNextStepActionId ) )
				sameActionSteps.add( pfStep );
		}
		pdkSigningSteps = sameActionSteps;
		if(pdkSigningSteps.isEmpty())
			return true;

		// The portfolio's documents are loaded once with the flag false and reused for every
		// pairwise comparison below.
		List<? extends SignDocument> uncertifiedDocs = DaoFactory.getDao( WorkflDocumentMapper.class ).findByPortfolioId(portfolio.getId(),false, connection);

		for( WorkflPfStep pdkSigningStep : pdkSigningSteps )
		{
			// A non-empty overlap of documents visible to both steps is enough to refuse access.
			List<? extends SignDocument> intersect = this.mergeStepSigners( portfolio, uncertifiedDocs, currentStep, pdkSigningStep );
			if( intersect.isEmpty() )
			{
				continue;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * An explicit step ID wins. Otherwise a completed portfolio gives its last step, and any other
	 * portfolio is resolved by getStepByOrder.
	 */
	@Override
	public WorkflPfStep findStepByIds( WorkflPortfolio portfolio, Long stepId, Long userId ) throws SQLException, RestException, ServiceException
	{
		if( stepId != null )
		{
			return this.findPortfolioStep( stepId );
		}
		else
		{
			if( PortfolioMapper.isCompleted( portfolio ) )
				return DaoFactory.getDao( WorkflPfStepMapper.class ).findLastStep( portfolio.getId(), this.connection );
			else
				return this.getStepByOrder( portfolio, userId );
		}
	}

	@Override
	public WorkflPfStep getStepByOrder( WorkflPortfolio portfolio, Long userId ) throws RestException, ServiceException, SQLException
	{
		// A session without a user ID can only be matched by email. In an external session the
		// first step, in findByPortfolio order, with an external signer of the session's email is
		// returned.
		if( userId == null )
		{
			/* special treatment of external session */
			if( this.currentUser instanceof ExternalSignatureSession )
			{
				List<WorkflPfStep> steps = this.getPortfolioSteps( portfolio.getId() );

				// Check if one step contains external signer with current mail
				for( WorkflPfStep step : steps )
				{
					List<WflPfStepSigner> signers = this.getSignersForStep( step, portfolio.getId() );
					for( WflPfStepSigner signer : signers )
					{
						if( new SignerType2( signer.getSignerTypeId().intValue() ).isExternal() )
						{
							String lower = ( (ExternalSignatureSession) this.currentUser ).getSignerEmail();
							if( signer.getEmailAddress().equalsIgnoreCase( lower ) )
								return step;
						}
					}
				}
			}
		}

		// Only when no current step is found and the portfolio is explicitly not in progress,
		// ObjectUtils.isFalse, does the method fall back to the latest step the user can act on.
		WorkflPfStep unSignedStep = this.resolveStep( portfolio, userId, false );
		if( unSignedStep == null && ObjectUtils.isFalse( portfolio.isInProgress() ) )
			/* get the last step the user can act on */
			unSignedStep = this.getStepOrCreate( portfolio, userId, false );

		return unSignedStep;
	}

	/**
	 * Scans the ordered steps from last to first and returns the first one canActOnStep accepts.
	 * For steps A, B and C where the user may act on A and B, B is returned. No step gives an
	 * exception with mustFindSigner, else a logged null.
	 */
	@Override
	public WorkflPfStep getStepOrCreate( WorkflPortfolio portfolio, Long userId, boolean mustFindSigner )
			throws SQLException, RestException, ServiceException
	{
		List<WorkflPfStep> steps = DaoFactory.getDao( WorkflPfStepMapper.class ).findByPortfolioOrdered( portfolio.getId(), this.connection );

		int lastStepIndex = steps.size() - 1;

		for( int i = lastStepIndex; i >= 0; i-- )
		{
			WorkflPfStep currentStep = steps.get( i );
			if( this.canActOnStep( portfolio, userId, currentStep ) )
				return currentStep;
		}
		if( mustFindSigner )
			throw new RestException(
					"The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '" + portfolio.getWorkflowTemplateId() + "'." );
		Logger.logSevere(
				"The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '" + portfolio.getWorkflowTemplateId() + "'." );
		return null;

	}

	/**
	 * Full report with every optional section switched on.
	 */
	@Override
	public Map<String, Object> getStepSummary( final WorkflPfStep portfolioStep, WorkflPortfolio portfolio )
			throws RestException, SQLException, ServiceException
	{
		return this.buildStepReport( portfolioStep, portfolio, true, true, true, true, true );
	}

	/**
	 * Starts from the step's own fields as a map. It adds action types and the processed-by name,
	 * then the sections chosen by the flags, and finally document IDs when the portfolio has a
	 * document to sign.
	 */
	@Override
	public Map<String, Object> buildStepReport(
			final WorkflPfStep portfolioStep,
			WorkflPortfolio portfolio,
			boolean renderSigners, // signers
			boolean renderFormAndDocCheck, // form, checkdocuments
			boolean renderAuth, // auth, sigapproval
			boolean renderSigPos, // sigpos
			boolean renderWflpfMessages // workflpfmessages
	)
			throws RestException, SQLException, ServiceException
	{
		Long portfolioId = portfolio.getId();

		Map<String, Object> data = BaseDao.toMap( portfolioStep );

		// getSignerIds is passed the step's action ID and returns its action type IDs. The first
		// is reported as the action, and more than one is also listed as text. For [3, 5] the
		// action is 3 and actionalternatives is "3, 5". An empty list throws at get(0).
		List<Long> actionTypes = this.getSignerIds( portfolioStep.getWorkflowActionId());
		data.put( "action", actionTypes.get( 0 ) );
		data.put( "wflactiontypeid", actionTypes.get(0) );
		if( actionTypes.size() > 1 )
		{
			data.put( "actionalternatives", actionTypes.stream().map( Object::toString ).collect( Collectors.joining( ", " ) ) );
		}

		Long processedById = portfolioStep.getProcessedBy();
		if( processedById != null )
		{
			data.put( "processedbyusername", this.userNameResolver.getUserIdentifier( processedById ) );

			// A negative processed-by ID is treated as an external signer. The resolved name is
			// then replaced by that signer's email when the signer is found.
			if( processedById < 0 )
			{
				// external signer, maybe missing data
				WflPfStepSigner signingSigner = DaoFactory.getDao( PortfolioStepSignerDao.class ).getExternalSigner( portfolioStep.getId(), portfolioId, this.connection );

				if( signingSigner != null )
					data.put( "processedbyusername", signingSigner.getEmailAddress() );
			}
		}
		else
		{
			data.put( "processedbyusername", null );
		}

		if( renderAuth )
		{
			/* auth methods */
			List<Long> accessTypeIds = DaoFactory.getDao( WorkflowActionDao.class ).getAccessTypeIds( portfolioStep.getWorkflowActionId(), this.connection );
			// A list holding only type 1 yields a null auth. Otherwise auth describes the first
			// type and lists every type's key when there are several. An empty list reaches get(0)
			// here and throws.
			if( accessTypeIds.size() == 1 && accessTypeIds.get( 0 ).intValue() == 1 )
			{
				data.put( "auth", null );
			}
			else
			{
				Map<String, Object> auth = new HashMap<>();
				auth.put( "deprecated", Boolean.TRUE );
				auth.put( "accesstype", accessTypeIds.get( 0 ) );
				auth.put( "access", Boolean.TRUE );
				auth.put( "method", WorkflAccessTypeDao.typeToKey( accessTypeIds.get( 0 ).intValue() ) );
				if( accessTypeIds.size() > 1 )
				{
					List<String> methodAlternatives = accessTypeIds.stream()
							.map( accessType -> WorkflAccessTypeDao.typeToKey( accessType.intValue() ) )
							.collect( Collectors.toList() );
					auth.put( "methodaccessalternatives", methodAlternatives );
				}
				data.put( "auth", auth );
			}

			/* sigapproval methods */
			List<Long> confirmationAccessTypeIds = DaoFactory.getDao( WorkflowActionDao.class ).getSignApprovalTypeIds( portfolioStep.getWorkflowActionId(), this.connection );
			// Sign approval follows the same rule as auth, using the sign approval type IDs of the
			// action.
			if( confirmationAccessTypeIds.size() == 1 && confirmationAccessTypeIds.get( 0 ).intValue() == 1 )
			{
				data.put( "sigapproval", null );
			}
			else
			{
				Map<String, Object> sigapproval = new HashMap<>();
				sigapproval.put( "deprecated", Boolean.TRUE );
				sigapproval.put( "accesstype", confirmationAccessTypeIds.get( 0 ) );
				sigapproval.put( "method", WorkflAccessTypeDao.typeToKey( confirmationAccessTypeIds.get( 0 ).intValue() ) );
				sigapproval.put( "methodconfirm", WorkflAccessTypeDao.typeToKey( confirmationAccessTypeIds.get( 0 ).intValue() ) );
				sigapproval.put( "confirm", Boolean.TRUE );
				if( confirmationAccessTypeIds.size() > 1 )
				{
					List<String> confirmationMethodAlternatives = confirmationAccessTypeIds.stream()
							.map( accessType -> WorkflAccessTypeDao.typeToKey( accessType.intValue() ) )
							.collect( Collectors.toList() );
					sigapproval.put( "methodconfirmalternatives", confirmationMethodAlternatives );
				}
				data.put( "sigapproval", sigapproval );
			}

			// When there is no auth but there is a sign approval, auth refers to the same
			// sigapproval map object. When both exist, the auth submap gets confirm set to TRUE.
			if( data.get( "auth" ) == null && data.get( "sigapproval" ) != null )
			{
				data.put( "auth", data.get( "sigapproval" ) ); /* use sigapproval as auth */
			}
			else if( data.get( "auth" ) != null && data.get( "sigapproval" ) != null )
			{
				Map<String, Object> authMap = MapUtils.getSubMap( data, new String[] { "auth" } );
				authMap.put( "confirm", Boolean.TRUE );
			}
		}

		if( renderSigPos )
		{
			List<Map<String, Object>> positions = new ArrayList<>();

			// The map is keyed by step ID, as built by groupAnnotations. All annotation lists are
			// flattened into one positions list, and an empty result is reported as null.
			Map<Long, List<WflPfDocSigAnnot>> annotMap = this.getDocAnnotationsByStep( portfolio, portfolioStep );

			if( annotMap != null )
			{
				for( Iterator<Map.Entry<Long, List<WflPfDocSigAnnot>>> entryIterator = annotMap.entrySet().iterator(); entryIterator.hasNext(); )
				{
					Map.Entry<Long, List<WflPfDocSigAnnot>> annotByDocument = entryIterator.next();
					List<WflPfDocSigAnnot> annotsForDocument = annotByDocument.getValue();

					for( WflPfDocSigAnnot annotation : annotsForDocument )
					{
						Map<String, Object> annotationMap = PortfolioSigAnnotDao.toDocumentAnnotMap( annotation );
						positions.add( annotationMap );
					}
				}
			}

			if( CollectionUtils.isEmpty( positions ) )
				data.put( "sigpos", null );
			else
				data.put( "sigpos", positions );
		}

		if( renderSigners )
		{
			// The value is null when the step has no signers.
			data.put( "signers", this.getStepSignerInfos( portfolioStep, portfolio ) );
		}

		if( renderFormAndDocCheck )
		{
			// Form
			FormWorkflPfStepMapper formDao = DaoFactory.getDao( FormWorkflPfStepMapper.class );
			Map<String, Object> formData = formDao.getFormData( portfolioId, portfolioStep.getId(), this.connection );
			data.put( "form", formData );

			// Document checkboxes
			List<Map<String, Object>> checkdocuments = new ArrayList<>();

			// Query by example: only the step ID and portfolio ID are set, so every document check
			// of this step in this portfolio is found. Each is reduced to a map holding just the
			// documentid.
			WorkflPfDocCheck workflPfDocCheck = new WorkflPfDocCheck();
			workflPfDocCheck.setWorkflPfStepId( portfolioStep.getId() );
			workflPfDocCheck.setWorkflPfId( portfolioId );
			List<WorkflPfDocCheck> stepDocChecks = DaoFactory.getDao( DocCheckDao.class ).findByExample( workflPfDocCheck, this.connection );

			for( WorkflPfDocCheck stepDocCheck : stepDocChecks )
			{
				Map<String, Object> documentCheckData = Collections.singletonMap( "documentid", stepDocCheck.getDocumentId() );
				checkdocuments.add( documentCheckData );
			}

			data.put( "checkdocuments", checkdocuments );
		}

		if( renderWflpfMessages )
		{
			List<WorkflPfMessage> messages = DaoFactory.getDao( PfMessageService.class ).getMessages( portfolioId, portfolioStep.getId(), this.connection );
			// With no messages the workflpfmessages key is left out, not set to null.
			if( !messages.isEmpty() )
			{
				List<Map<String, Object>> messageData = new ArrayList<>();
				for( WorkflPfMessage message : messages )
				{
					Map<String, Object> msg = WorkflowPortfolioProcessor.messageToMap( message, this.configProvider, this.connection );
					messageData.add( msg );
				}
				data.put( "workflpfmessages", messageData );
			}
		}

		if( portfolio.getDocumentToSign() != null )
			data.put( "documenttosign", this.getStepIds( portfolioStep.getId() ) );
		return data;
	}

	/**
	 * Builds one map per signer of the step. The name comes from the SecSignID for users, the
	 * group name for user groups and contact directory groups, and the stored signer name
	 * otherwise. Null is returned when the step has no signers.
	 */
	@Override
	public List<Map<String, Object>> getStepSignerInfos( WorkflPfStep portfolioStep, WorkflPortfolio portfolio )
			throws RestException, SQLException, ServiceException
	{
		List<WflPfStepSigner> signers = this.getSignersForStep( portfolioStep, portfolio.getId() );
		if( signers.isEmpty() )
			return null;

		List<Map<String, Object>> result = new ArrayList<>( signers.size() );
		for( WflPfStepSigner signer : signers )
		{
			String signerSecretWithPrefix = null;
			if( SignerType2.isExternalSigner( signer ) )
			{
				// Only external signers carry a prefixed secret. For every other signer the key is
				// present with a null value.
				signerSecretWithPrefix = ExternalSignatureSession.getExternalSecret( signer );
			}

			Map<String, Object> signerData = toSignerMap( signer );
			signerData.put( "extsignersecretwithprefix", signerSecretWithPrefix );

			String entityName;
			if( signer.getUserIdId() != null )
			{
				// A user signer without a SecSignID for the workflow config fails the whole list
				// with status 500. Otherwise title, first name and last name come from the cached
				// ID profile.
				SecSignID secSignId = this.secSignIdService.getSecSignIdForUser( signer.getUserIdId(), portfolio.getWorkflowConfigId() );
				if( secSignId == null )
					throw new RestException(
							"Could not find workflow step signer for useridid '" + signer.getUserIdId() + "' for workflow template '" + portfolioStep.getWorkflowStepId() + "'",
							500 );
				entityName = secSignId.getUserName();
				IdProfile idProfile = this.idProfileService.getCachedIdProfile( secSignId.getUserName(), portfolio.getWorkflowConfigId(), true );
				signerData.put( "title", idProfile.getTitle() );
				signerData.put( "firstname", idProfile.getFirstName() );
				signerData.put( "lastname", idProfile.getLastName() );
			}
			else if( signer.getUserGroupId() != null )
			{
				// User groups are looked up in the organization of the current session.
				UserGroup userGroup = this.userGroupService.getUserGroup( signer.getUserGroupId(), this.currentUser.getOrgId() );
				if( userGroup == null )
					throw new RestException( "Could not find workflow step signer group for group id '" + signer.getUserGroupId() + "' for workflow template '"
							+ portfolioStep.getWorkflowStepId() + "'", 500 );
				entityName = userGroup.getName();
			}
			else if( signer.getContactDirGroupId() != null ){
				ContactDirGroup contactDirGroup = this.contactDirGroupService.getContactDirGroup( signer.getContactDirGroupId() );
				if( contactDirGroup == null )
					throw new RestException( "Could not find contact directory group for group id '" + signer.getContactDirGroupId() + "' for workflow template '"
							+ portfolioStep.getWorkflowStepId() + "'", 500 );
				entityName = contactDirGroup.getName();
			}
			else
			{
				entityName = signer.getSignerName();
				if( SignerType2.isExternalSigner( signer ) )
				{
					// An external signer's email is resolved to a target ID. When both the target
					// ID and the person details are found, the person is added as idprofile.
					// Otherwise that key is simply left out.
					TargetIdTO mailWithUserId = this.externalSignerService.getUserIdForExternalUser( signer.getEmailAddress(),
							portfolio.getWorkflowConfigId() );

					if( mailWithUserId != null && mailWithUserId.getTargetId() != null )
					{
						ContactDirPerson personDetails = this.userNameResolver.getNameParts( mailWithUserId.getTargetId() );
						if( personDetails != null )
						{
							Map<String, Object> contactDirPersonAsMap = BaseTransferObject.toMap( personDetails, true );
							signerData.put( "idprofile", contactDirPersonAsMap );
						}
					}
				}
			}

			signerData.put( "name", entityName );
			result.add( signerData );
		}

		return result;
	}

	/**
	 * Base fields of the signer, then signerid, then profile attributes, which can overwrite base
	 * keys of the same name. The type ID and type name are added only when a type is set.
	 */
	@Override
	@NotNull
	public Map<String, Object> toSignerMap( WorkflStepSigner ws )
	{
		Map<String, Object> result = BaseDao.toMap( ws );
		result.put( "signerid", ws.getId() );
		result.putAll( this.userNameResolver.getProfileAttributes( ws ) );

		Long signerTypeId = ws.getSignerTypeId();
		if( signerTypeId != null )
		{
			result.put( "signer_type_id", signerTypeId );
			result.put( "signer_type", SignerType2.typeName( signerTypeId.intValue() ) );
		}

		return result;
	}

	/**
	 * Reads the DAO directly each time, without the cache that findSignersByStep uses.
	 */
	@Override
	public List<WflPfStepSigner> getSignersForStep( WorkflPfStep currentStep, Long portfolioId ) throws ServiceException, SQLException
	{
		return DaoFactory.getDao( PortfolioStepSignerDao.class ).getStepSigners( currentStep.getId(), portfolioId, this.connection );
	}

	/**
	 * Groups the step's signature annotations by portfolio step ID. The LinkedHashMap keeps the
	 * order in which keys were first seen.
	 */
	@Override
	public Map<Long, List<WflPfDocSigAnnot>> getDocAnnotationsByStep( WorkflPortfolio portfolio, WorkflPfStep portfolioStep ) throws SQLException
	{
		Objects.requireNonNull( portfolio,
				"Cannot get signature annotations for portfolio and portfolio step. Workflow portfolio is null." );
		Objects.requireNonNull( portfolioStep,
				"Cannot get signature annotations for portfolio and portfolio step. Workflow portfolio step is null." );
		Map<Long, List<WflPfDocSigAnnot>> result = new LinkedHashMap<>();

		List<WflPfDocSigAnnot> annotationsByPfStep = DaoFactory.getDao( PortfolioSigAnnotDao.class ).listAnnotsByPortfolioStep( portfolio.getId(),
				portfolioStep.getId(), this.connection );

		groupAnnotations( annotationsByPfStep, result );

		// The logged count is the number of map keys, not the number of annotations.
		Logger.logSevere( "Found " + result.size() + " signature annotation positions for portfolio with ID '" + portfolio.getId()
				+ "' and workflow portfolio step with ID '" + portfolioStep.getId() + "'." );

		return result;
	}

	/**
	 * Appends every annotation that has a sig annotation to the list under its portfolio step ID,
	 * creating the list on first use. Input steps 9, 9, 11 give 9 with two entries and 11 with
	 * one. A null or empty input, or a null map, leaves the map unchanged.
	 */
	public void groupAnnotations( List<WflPfDocSigAnnot> annotationsByPfStep, Map<Long, List<WflPfDocSigAnnot>> annotationsByPortfolioStep )
	{
		if( !CollectionUtils.isEmpty( annotationsByPfStep ) && annotationsByPortfolioStep != null )
		{
			for( WflPfDocSigAnnot anno : annotationsByPfStep )
			{
				if( anno.getSigAnnotation() != null )
				{
					annotationsByPortfolioStep.computeIfAbsent( anno.getWorkflPfStepId(), ( v -> new ArrayList<>() ) ).add( anno );
				}
			}

		}
	}

	@Override
	public WorkflPfDocAccess getDocAccess( Long wflPfDocumentId, WorkflPfStep pdkStep ) throws RestException, SQLException
	{
		if( wflPfDocumentId == null )
		{
			throw new RestException( "Cannot get workflow document access entry. The workflow document id is null.", 400 );
		}
		if( pdkStep == null )
		{
			throw new RestException( "Cannot get workflow document access entry for workflow step. Workflow step id is null.", 400 );
		}

		WorkflPfDocAccess result = new WorkflPfDocAccess();
		result.setWorkflDocumentId( wflPfDocumentId );
		result.setWorkflPfStepId( pdkStep.getId() );

		DocAccessDao docAccessDao = DaoFactory.getDao( DocAccessDao.class );
		// Query by example on document and step. No row gives null, one row is returned, and more
		// than one is an error with status 500.
		List<WorkflPfDocAccess> locDocList = docAccessDao.findByExample( result, this.connection );

		if( locDocList.isEmpty() )
		{
			return null;
		}
		else if( locDocList.size() != 1 )
		{
			throw new RestException( "Found " + locDocList.size() + " workflow doc access entries for ID. Must be exactly 1! (workflowStepId="
					+ pdkStep.getId() + ", workflDocumentId=" + wflPfDocumentId + ")", 500 );
		}
		else
		{
			result = locDocList.get( 0 );
			return result;
		}
	}

	@NotNull
	@Override
	public List<WflPfStepSigner> findSignersByStep( Long portfolioStepId, Long portfolioId ) throws ServiceException, SQLException
	{
		Objects.requireNonNull( portfolioId, "Cannot get workflow portfolio step signer. Workflow portfolio id is null." );
		Objects.requireNonNull( portfolioStepId, "Cannot get workflow portfolio step signer. Workflow portfolio step id is null." );

		// The local cache keys signer lists by the pair of portfolio ID and step ID and loads a
		// list only on a miss. A ServiceException from the DAO reaches callers as a
		// RuntimeException.
		SignerListHolder signers = CacheManager.getInstance().getOrCreateLocalCache( this.getClass(), LongPairKey.class, SignerListHolder.class )
				.getOrCompute( LongPairKey.of( portfolioId, portfolioStepId ), () ->
				{
					try
					{
						List<WflPfStepSigner> foundSigners = DaoFactory.getDao( PortfolioStepSignerDao.class ).getStepSigners( portfolioStepId, portfolioId,
								this.connection );
						return SignerListHolder.wrap( foundSigners );
					}
					catch( ServiceException exc )
					{
						throw new RuntimeException( "Could not load the workflow portfolio step signers: " + exc.getMessage(), exc );
					}
				} );
		return signers;
	}

	/**
	 * Returns the documents of docs that the access filter allows for both steps, matched by
	 * document ID. They keep the order of the filter result for step2.
	 */
	@Override
	public List<? extends SignDocument> mergeStepSigners( WorkflPortfolio workflPf, List<? extends SignDocument> docs, WorkflPfStep step1, WorkflPfStep step2 )
			throws SQLException, ServiceException
	{
		List<? extends SignDocument> docsOfSigner1 = DocAccessUtil.filterDocuments( docs, workflPf, step1.getId(), false, true, this.configProvider,
				this.connection );
		List<? extends SignDocument> preResult = DocAccessUtil.filterDocuments( docs, workflPf, step2.getId(), false, true, this.configProvider,
				this.connection );

		List<? extends SignDocument> result = preResult.stream().filter( i -> docsOfSigner1.stream().anyMatch( j -> j.getDocumentId().equals( i.getDocumentId() ) ) )
				.collect( Collectors.toList() );

		return result;
	}

	/**
	 * Builds a query-by-example filter whose step signer ID field is set to the given ID and
	 * returns the document IDs of the matching rows.
	 */
	@Override
	public List<Long> getStepIds( @NotNull Long portfolioStepId ) throws SQLException, RestException
	{
		Objects.requireNonNull( portfolioStepId, "Cannot get document IDS for for signer. workflPfStepId is null." );
		WflPfBSSgnDocSgn workflPfBSSgnDocSgn = new WflPfBSSgnDocSgn();
		workflPfBSSgnDocSgn.setWflPfStepSignerId( portfolioStepId );
		List<WflPfBSSgnDocSgn> stepDocsign = this.findDocumentSigns( workflPfBSSgnDocSgn );
		return stepDocsign.stream().map( WflPfBSSgnDocSgn::getWorkflDocumentId ).collect( Collectors.toList() );
	}

	@NotNull
	final List<WflPfBSSgnDocSgn> findDocumentSigns( WflPfBSSgnDocSgn workflPfBSSgnDocSgn ) throws SQLException
	{
		return DaoFactory.getDao( SigDocSignDao.class ).findByExample( workflPfBSSgnDocSgn, this.connection );
	}

	/**
	 * Returns the action type IDs for the given action ID. They are cached per session and ID, and
	 * read directly from the DAO when there is no session.
	 */
	@Override
	@NotNull
	public List<Long> getSignerIds( @NotNull Long portfolioStepId ) throws SQLException
	{
		if( this.currentUser == null )
		{
			/* No session, so no session cache */
			return DaoFactory.getDao( WorkflowActionDao.class ).getActionTypeIds( portfolioStepId, this.connection );
		}

		ActionTypeListHolder result = CacheManager.getInstance()
				.getOrCreateSessionCacheFor( WorkflowPortfolioStepService.class, this.currentUser, Long.class, ActionTypeListHolder.class )
				.getOrCompute( portfolioStepId, () ->
				{
					try
					{
						List<Long> typeIds = DaoFactory.getDao( WorkflowActionDao.class ).getActionTypeIds( portfolioStepId, this.connection );
						return ActionTypeListHolder.wrap( typeIds );
					}
					catch( SQLException exc )
					{
						// SQL errors inside the cache loader reach callers as a RuntimeException,
						// not as the declared SQLException.
						throw new RuntimeException( "Could not load the workflow action type ids: " + exc.getMessage(), exc );
					}
				} );
		return result;
	}

	/**
	 * Returns the single action type ID of an action, cached per session under the action ID, or
	 * read directly when there is no session.
	 */
	@Override
	@NotNull
	public Long getNextStepId( @NotNull Long actionId ) throws SQLException
	{
		if( this.currentUser == null )
		{
			/* No session, so no session cache */
			return DaoFactory.getDao( WorkflowActionDao.class ).getActionTypeId( actionId, this.connection );
		}
		else
		{
			return CacheManager.getInstance()
					.getOrCreateSessionCacheFor( WorkflowPortfolioStepService.class, this.currentUser, Long.class, Long.class )
					.getOrCompute( actionId, () ->
					{
						try
						{
							return DaoFactory.getDao( WorkflowActionDao.class ).getActionTypeId( actionId, this.connection );
						}
						catch( SQLException exc )
						{
							throw new RuntimeException( "Could not get the workflow action type id: " + exc.getMessage(), exc );
						}
					} );
		}
	}

	/**
	 * Returns the step after the current one, or null when there is none. An ordered portfolio
	 * follows findByPortfolio list order. An unordered one picks one of the steps that are still
	 * open.
	 */
	@Override
	public WorkflPfStep getNextStep( WorkflPortfolio subPortfolio, WorkflPfStep currentStep ) throws RestException, ServiceException, SQLException
	{
		List<WorkflPfStep> steps = DaoFactory.getDao( WorkflPfStepMapper.class ).findByPortfolio( subPortfolio.getId(), this.connection );
		if( steps.isEmpty() )
			throw new RestException(
					"Could not get next workflow step. No workflow steps found in workflow with ID '" + subPortfolio.getWorkflowTemplateId() + "'." );
		boolean hasGivenStep = false;
		WorkflPfStep nextStep = null;
		boolean isOrderedPf = subPortfolio.isOrdered();
		if( isOrderedPf )
		{
			for( Iterator<WorkflPfStep> iterator = steps.iterator(); iterator.hasNext(); )
			{
				WorkflPfStep iterStep = iterator.next();

				// Steps before the current one are skipped. Once it is found, the next element, if
				// any, is the answer, and the loop ends. The current step being last gives null.
				if( iterStep.getId().equals( currentStep.getId() ) )
					hasGivenStep = true;
				else
					continue;

				if( iterator.hasNext() )
				{
					WorkflPfStep possibleNextStep = iterator.next();
					nextStep = possibleNextStep;
				}
				break;
			}
		}
		else
		{
			Map<Long, WorkflPfStep> nextMap = new HashMap<>();
			for( WorkflPfStep step : steps )
			{
				// Steps are kept only when ObjectUtils.isFalse reports their finished flag as
				// false. The current step is removed afterwards, so it can never be chosen as its
				// own successor.
				if( !ObjectUtils.isFalse( step.getFinished() ) )
					continue;
				else
				{
					hasGivenStep = true;
					nextMap.put( step.getId(), step );
				}
			}
			nextMap.remove( currentStep.getId() );
			if( nextMap.isEmpty() )
			{
				hasGivenStep = true;
				nextStep = null;
			}
			else
			{
				/* get first */
				Collection<WorkflPfStep> vals = nextMap.values();
				Iterator<WorkflPfStep> iter = vals.iterator();
				// The chosen step is the first in HashMap iteration order, which does not follow
				// workflow order.
				nextStep = iter.next();
			}

		}
		// Only the ordered branch can reach this, when the current step is missing from the list.
		// The unordered branch sets hasGivenStep on every path.
		if( !hasGivenStep && nextStep == null )
			throw new RestException( "Could not get next workflow step. Did not find the current workflow step with ID ' " + currentStep.getId()
					+ "' in the steps of workflow with ID '" + subPortfolio.getWorkflowTemplateId() + "'." );
		return nextStep;
	}

	@Override
	public List<Long> getPreviousStepIds( Long workflPfId ) throws ServiceException, SQLException
	{
		// IDs of every step of the portfolio, in the order of the ordered query.
		List<Long> stepIds = BaseDao.collectIds( DaoFactory.getDao( WorkflPfStepMapper.class ).findByPortfolioOrdered( workflPfId, this.connection ) );
		return stepIds;
	}

	@Override
	public List<WorkflPfStep> getPortfolioSteps( Long portfolioId ) throws ServiceException, SQLException
	{
		List<WorkflPfStep> steps = DaoFactory.getDao( WorkflPfStepMapper.class ).findByPortfolio( portfolioId, this.connection );
		return steps;
	}

	@Override
	@NotNull
	public List<WorkflStepSigner> getTemplateSigners( @NotNull WorkflowStep step ) throws RestException
	{
		return this.workflowStepSignerService.findStepSigners( step );
	}

	/**
	 * Returns the step already stored on the portfolio object if there is one. Otherwise an
	 * ordered portfolio uses its current step ID, and an unordered one uses resolveStep, cached
	 * per session for the session's own user. The result is stored on the portfolio for later
	 * calls.
	 */
	@Override
	public WorkflPfStep getStepForPortfolio( Long userId, WorkflPortfolio portfolio ) throws SQLException, RestException, ServiceException
	{
		WorkflPfStep foundStep;
		if( portfolio.getCurrentStep() != null )
		{
			foundStep = portfolio.getCurrentStep();
		}
		else
		{
			if( ObjectUtils.isTrue( portfolio.isOrdered() ) )
			{
				foundStep = this.findPortfolioStep( portfolio.getCurrentStepId() );
			}
			else if( !Objects.equals( this.currentUser.getUserId(), userId ) )
			{
				// For a user other than the session user the step is resolved fresh. The early
				// return keeps that step from being stored on the portfolio or in the session
				// cache.
				return this.resolveStep( portfolio, userId, false );
			}
			else
			{
				// The session cache maps portfolio ID to the chosen step ID, so the same step is
				// reused for the rest of the session until the entry is replaced.
				Cache<Long, Long> cache = CacheManager.getInstance()
						.getOrCreateSessionCacheFor( PortfolioRepository.class, this.currentUser, Long.class, Long.class );

				Long foundStepId = cache.get( portfolio.getId() );
				if( foundStepId != null )
				{ /* already cached, from last entry or overwritten */
					foundStep = this.findPortfolioStep( foundStepId );
				}
				else
				{
					foundStep = this.resolveStep( portfolio, userId, false );
					if( foundStep != null )
						cache.put( portfolio.getId(), foundStep.getId() );
				}
			}
			portfolio.setCurrentStep( foundStep );
		}
		return foundStep;
	}

	/**
	 * Returns the steps of the portfolio that the given user processed and that are not deleted,
	 * in ascending workflowIndex order. Null IDs throw ServiceException before the query.
	 */
	@NotNull
	public List<WorkflPfStep> getStepsForSigner( Long portfolioId, Long userIdId ) throws ServiceException, SQLException
	{
		if( portfolioId == null )
			throw new ServiceException( "Cannot get entries from WorkflPfStep. Portfolio ID is null." );
		if( userIdId == null )
			throw new ServiceException( "Cannot get entries from WorkflPfStep. UserIdId ID is null." );

		WorkflPfStep filterStep = new WorkflPfStep();
		filterStep.setOrderBy( "workflowIndex ASC" );
		filterStep.setWorkflPortfolioId( portfolioId );
		filterStep.setProcessed( Boolean.TRUE );
		filterStep.setProcessedBy( userIdId );
		filterStep.setDeleted( Boolean.FALSE );
		List<WorkflPfStep> steps = DaoFactory.getDao( WorkflPfStepMapper.class ).findByExample( filterStep, this.connection );

		return steps;
	}
}

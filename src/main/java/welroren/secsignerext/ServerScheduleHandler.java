/*
 * Serves an organisation's server schedules over REST. A read with no URL parameter lists them; a
 * read with one parameter returns details looked up by numeric id or by name. An update with
 * op=run runs the given schedules at once; any other update changes a single schedule's
 * description or active state. Each call first needs a fixed data right, and then a further right
 * named by each schedule's server process, checked per schedule. The HTML renderers fill patterns
 * from the result map that the read left behind.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgSchedule;

public class ServerScheduleHandler extends RestRequest
{
	/**
	 * Delete is not among these methods and also throws explicitly.
	 */
	private static final Set<Integer> getAndUpdateMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return getAndUpdateMethods;
	}

	@Override
	protected void handleRequest( RequestContext apd, Connection conn ) throws SQLException, ServiceException,
			RestException
	{
		if( getParamCount() == 0 )
		// no id = get list
		{
			result = listSchedules( apd, conn );
		}

		else if( getParamCount() == 1 )
		{
			// A purely numeric parameter is taken as the id and anything else as the name, e.g.
			// "42" selects by id and "nightly" by name.
			if( StringUtil.isInteger( getParamAt( 0 ) ) )
			{
				result = getScheduleDetails( getLongParam( 0 ), apd, conn );
			}
			else
			{
				result = getScheduleDetailsByName( getParamAt( 0 ), apd, conn );
			}
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	@Override
	protected void handleUpdate( RequestContext apd, Connection conn ) throws SQLException, ServiceException,
			RestException
	{
		if( hasUrlParams() )
		{
			// Any op other than "run" goes to updateSchedule, which uses the first URL parameter
			// as the id.
			String op = getRequestParam( new String[] { "op" } );
			if( "run".equalsIgnoreCase( op ) )
			{
				if(!hasDataRight("welroren.secsignid.rest.v1.Schedule.runServerSchedule")) {
					throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
				}
				
				OrgScheduleDao scheduledao = new OrgScheduleDao(apd, getRequestContext());

				Long orgid = getOrgId3();
				// The first URL parameter may list several ids, which are run in the order given.
				Long[] scheduleids = getLongArrayParam( 0 );

				if(scheduleids==null) //possible if 0 was sent wrong way
				{
					throw new RestException("Cannot run schedule once. No schedule id was specified.", 400);
				}

				// The inherited progress fields report schedules done out of schedules total, e.g.
				// 2 of 3 after the second run.
				bytesTotal = scheduleids.length;

				for( int i = 0; i < scheduleids.length; i++ )
				{
					OrgSchedule sched = scheduledao.getOrgSchedule( scheduleids[i], orgid, conn );
					// Checked per schedule before it runs; a refusal aborts the loop, and the
					// schedules before it have already been started.
					if(!hasDataRight(sched.getServerProcess())) {
						throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
					}
					bytesDone = i + 1;
					label = sched.getName();

					// stopRequested is checked before and after each run, so a cancel takes effect
					// between schedules and does not interrupt one that has started.
					if( stopRequested )
					{
						throw new ServiceException( "The schedule '" + label
								+ "' run was canceled." );
					}

					try
					{
						scheduledao.runScheduleNow( scheduleids[i], orgid, conn );
					}
					catch( Exception e )
					{
						throw new RestException( "Could not start server schedule: " + e.getMessage(), 500, e );
					}

					if( stopRequested )
					{
						throw new ServiceException( "The schedule '" + label
								+ "' run was canceled." );
					}
				}
			}
			else
			{
				updateSchedule( getLongParam( 0 ), apd, conn );
			}
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	@Override
	protected void handleDelete( RequestContext apd, Connection conn ) throws RestException
	{
		throw methodNotAllowed();
	}

	private final Map<String, Object> listSchedules( RequestContext apd, Connection conn )
			throws RestException, SQLException, ServiceException
	{
		if(!hasDataRight("welroren.secsignid.rest.v1.Schedule.getServerScheduleList")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of server schedules.", 403);
		}
		
		// get default schedules
		Map<String, Object> resultMap = new HashMap<String, Object>();

		// Schedules whose server-process right the user lacks are left out silently rather than
		// refused; each remaining entry is keyed by its id as a string.
		List<OrgSchedule> orgPeriods = new OrgScheduleDao( apd, getRequestContext() )
				.getOrgSchedules( getOrgId3(), conn );
		for( OrgSchedule orgSchedule : orgPeriods )
		{
			if(hasDataRight(orgSchedule.getServerProcess())) {
				resultMap.put( String.valueOf( orgSchedule.getId() ), toScheduleMap( orgSchedule ) );
			}
		}

		return resultMap;
	}

	private final Map<String, Object> getScheduleDetails( Long schedId, RequestContext apd,
			Connection conn ) throws RestException, SQLException, ServiceException
	{
		if(!hasDataRight("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		
		OrgSchedule orgSchedule = new OrgScheduleDao( apd, getRequestContext() ).getOrgSchedule( schedId,
				getOrgId3(), conn );
		if(!hasDataRight(orgSchedule.getServerProcess())) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}

		return toScheduleMap( orgSchedule );
	}

	private final Map<String, Object> getScheduleDetailsByName( String schedName, RequestContext apd,
			Connection conn ) throws RestException, SQLException, ServiceException
	{
		if(!hasDataRight("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		
		OrgSchedule orgSchedule = new OrgScheduleDao( apd, getRequestContext() ).getScheduleByName( schedName,
				getOrgId3(), conn );
		if(!hasDataRight(orgSchedule.getServerProcess())) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}

		return toScheduleMap( orgSchedule );
	}

	private final void updateSchedule( Long schedid, RequestContext apd,
			Connection conn ) throws RestException, SQLException, ServiceException
	{
		if(!hasDataRight("welroren.secsignid.rest.v1.Schedule.updateServerSchedule")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update server schedule.", 403);
		}
		
		String op = getRequestParam( new String[] { "update" } );
		Long orgid = getOrgId3();
		OrgScheduleDao scheduledao = new OrgScheduleDao( apd, getRequestContext() );
		OrgSchedule orgSchedule = scheduledao.getOrgSchedule( schedid, orgid, conn );

		if( "schedule".equalsIgnoreCase( op ) )
		{
			// Only the description is set on the fresh object, which is passed with the stored
			// record to updateMatching.
			OrgSchedule updatedSched = new OrgSchedule();

			updatedSched.setDescription( getRequestParam( new String[] { "description" } ) );

			try
			{
				scheduledao.updateMatching( updatedSched, orgSchedule, conn );
			}
			catch( DatabaseException e )
			{
				throw new RestException( "Cannot update org schedule: " + e.getMessage(), 500, e );
			}
		}
		else if( "status".equalsIgnoreCase( op ) )
		{
			// "1" means active and any other value inactive.
			Boolean activeStatus = getRequestParam( new String[] { "status" } ).equals( "1" );

			if(!hasDataRight("welroren.secsignid.rest.v1.Schedule.runServerSchedule")) {
				throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
			}
			// start or stop is called only when the state actually changes, so sending the current
			// state again does nothing.
			if( !( orgSchedule.getActive().equals( activeStatus ) ) )
			{
				if( activeStatus.equals( Boolean.TRUE ) )
				{
					scheduledao.startSchedule( orgSchedule.getId(), orgid, conn );
				}
				else
				{
					scheduledao.stopSchedule( orgSchedule.getId(), orgid, conn );
				}
			}
		}
		else
		// not supported for now
		{
			throw unknownPostedParameter();
		}

	}

	private final Map<String, Object> toScheduleMap( OrgSchedule orgSchedule )
	{
		Map<String, Object> map = toMapWithId( orgSchedule );
		map.put( "serverprocess", orgSchedule.getServerProcess() );
		map.put( "scheduletype", "defaultschedule" );
		// The active flag is added in the inherited format that renderList later merges from the
		// item's "status" entry.
		setActiveFlag( orgSchedule.getActive(), map );

		return map;
	}

	@Override
	public StringBuilder getEmptyHtml()
	{
		// URL parameters mean a single schedule was read, so the details view is rendered;
		// otherwise the list view is.
		if( hasUrlParams() )
		{
			return renderDetails();
		}
		else
		{
			return renderList();
		}
	}

	/**
	 * Renders the list of server schedules
	 */
	private final StringBuilder renderList()
	{
		StringBuilder html = renderListView( "serverschedule" );

		StringBuilder pattern = getPattern( "pattern/pattern_serverschedule_listitem.html" );
		// Items are emitted in order of their description; each is flattened to strings and its
		// status entry merged in before the pattern placeholders are replaced.
		for( String key : sortedKeys( result, "description" ) )
		{
			Map<String, Object> item = (Map<String, Object>) result.get( key );
			Map<String, String> map = toStringMap( item );
			mergeStringMap( map, (Map<String, Object>)item.get("status") );
			StringBuilder line = new StringBuilder( pattern );
			StringUtil.replacePatterns( line, map );
			html.append( line );
		}

		html.append( getPattern( "pattern/pattern_listview_end.html" ) );
		return html;
	}

	/**
	 * Renders the details of a server schedule
	 */
	private final StringBuilder renderDetails()
	{
		StringBuilder html = getPattern( "pattern/pattern_serverschedule_details.html" );
		Map<String, String> map = toStringMap( result );
		StringUtil.replacePatterns( html, map );

		return html;
	}

}

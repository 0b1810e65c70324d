/*
 * REST handler that lists, shows, updates and runs server schedules. handleRequest picks the view
 * from the number of path segments, and handleUpdate either runs schedules one after another or
 * hands off to updateSchedule, which the update request parameter steers. Read paths store their
 * map in the inherited result field, which getEmptyHtml renders through HTML patterns, so a
 * request must be handled before rendering. Running schedules reports progress through the
 * inherited counters and label, and it checks stopRequested around each run. Deletes are always
 * rejected.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

/**
 * Lists and shows server schedules using JSON objects of type
 * {@link welroren.bo.Schedule}. A schedule's description, conflict timeout,
 * periods or status can be updated, and schedules can be run once with the
 * request parameter <tt>op=run</tt>. Deleting schedules is not supported.
 */
public class ServerScheduleHandler2 extends RestRequest {

    /**
     * A new DAO bound to the current request context is fetched on every call; none is cached in
     * the handler.
     */
    private final ScheduleDao getScheduleBo() {
        return DaoFactory.getDaoWithContext(ScheduleDao.class, getRequestContext());
    }

    /**
     * The read and update method set is accepted here; delete stays in the set only if the base
     * constant holds it, and handleDelete rejects it anyway.
     */
    private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // Called before any dispatch; the list and detail methods call it again themselves.
        checkFirstOrg(requestContext, connection);
        if (getParamCount() == 0) {
            result = listServerSchedules(requestContext, connection);
        } else if (getParamCount() == 1) {
            // A segment such as 42 is looked up as a schedule id, and any other text is looked up
            // as a schedule name.
            if (StringUtil.isInteger(getParamAt(0))) {
                result = getScheduleDetails(getLongParam(0), requestContext, connection);
            } else {
                result = getScheduleDetailsByName(getParamAt(0), requestContext, connection);
            }
        } else {
            // Two or more path segments are rejected.
            throw wrongParameterCount();
        }
    }
    
    @Override
    protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        checkFirstOrg(requestContext, connection);
        // Both running and updating need a schedule id in the path, so a request without URL
        // parameters is refused.
        if (hasUrlParams()) {
            String op = getRequestParam("op");
            if ("run".equalsIgnoreCase(op)) {
                // The run right is checked before the ids are read, so an unauthorised caller gets
                // 403 even when no id is given.
                if (!hasDataRight("welroren.secsignid.rest.v1.Schedule.runServerSchedule")) {
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
                }
                Long scheduleIds[] = getLongArrayParam(0);
                if (scheduleIds == null) {
                    throw new RestException("Cannot run schedule once. No schedule id was specified.", 400);
                }
                // The inherited progress counters are reused per schedule: with three ids,
                // bytesTotal is 3 and bytesDone becomes 1, 2 and 3 as each schedule is reached,
                // while label holds the current description.
                bytesTotal = scheduleIds.length;
                ServerConfig importSettings = requestContext.getServerConfig();
                ScheduleDao scheduleBo = getScheduleBo();
                for (int i=0; i<scheduleIds.length; i++) {
                    // The loaded schedule is used without a null check; its id and description are
                    // read in the guards below.
                    Schedule schedule = scheduleBo.loadSchedule(scheduleIds[i], connection);
                    // Each guard matches a schedule either by a fixed id or by its exact
                    // description, and it refuses when the matching download switch in the server
                    // config is off. A refusal ends the loop, so schedules earlier in the list
                    // have already run and later ones do not.
                    if ((schedule.getId().intValue()==108 || schedule.getDescription().equals("Download WelroRen certificate stack")) && !importSettings.isCertStackDownloadEnabled()) {
                    	throw new RestException("Cannot start/run schedule '" + schedule.getDescription() + "' as property 'secappserver.certstackimport.download.enable' is not enabled and set to on.");
                    }
                    if ((schedule.getId().intValue()==116 || schedule.getDescription().equals("Download WelroRen algorithm catalogue")) && !importSettings.isAlgoCatalogueDownloadEnabled()) {
                    	throw new RestException("Cannot start/run schedule '" + schedule.getDescription() + "' as property 'secappserver.algocatimport.download.enable' is not enabled and set to on.");
                    }
                    if ((schedule.getId().intValue()==118 || schedule.getDescription().equals("eIDAS Trusted Lists download")) && !importSettings.isTrustedListsDownloadEnabled()) {
                    	throw new RestException("Cannot start/run schedule '" + schedule.getDescription() + "' as property 'secappserver.eidastrustedlists.download.enable' is not enabled and set to on.");
                    }
                    bytesDone = (i+1);
                    label = schedule.getDescription();
                    // Cancellation is checked before and after each run, so it takes effect
                    // between schedules, never in the middle of one.
                    if (stopRequested) {
                        throw new ServiceException("The schedule '" + label + "' run was canceled.");
                    }
                    try {
                        // A failed run counts as failure. This exception is caught below and
                        // wrapped again, so the client sees "Could not start server schedule:
                        // Server schedule failed: <msg>" with status 500.
                        if (!scheduleBo.runScheduleNow(schedule)) {
                            throw new RestException("Server schedule failed: the run of schedule '" + schedule.getDescription() + "' ended with an error.", 500);
                        }
                    } catch (Exception e) {
                        // Any exception from runScheduleNow, including the RestException just
                        // above, is rewrapped with the original kept as the cause.
                        throw new RestException("Could not start server schedule: " + e.getMessage(), 500, e);
                    }
                    if (stopRequested) {
                        throw new ServiceException("The schedule '" + label + "' run was canceled.");
                    }
                }
            } else {
                // Any op value other than run, including a missing one, is treated as a property
                // update of the schedule whose id is the first path segment.
                updateSchedule(getLongParam(0), requestContext, connection);
            }
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * Returns schedules keyed by their id as a string. Schedules whose server process the caller
     * has no data right for are silently left out, and each listed entry carries a 450 by 25
     * period chart.
     */
    private final Map<String, Object> listServerSchedules(RequestContext requestContext, Connection connection) throws RestException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.Schedule.getServerScheduleList")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of server schedules.", 403);
        }

        checkFirstOrg(requestContext, connection);
        
        Schedule scheduleFilter = new Schedule();
        List<Schedule> scheduleList = getScheduleBo().listSchedules(scheduleFilter, connection);
        Map<String, Object> scheduleMap = new HashMap<String, Object>();
        Iterator<Schedule> schedules = scheduleList.iterator();

        while (schedules.hasNext()) {
            Schedule schedule = schedules.next();

            // The schedule's server process string itself serves as the name of the data right
            // checked.
            if (hasDataRight(schedule.getServerProcess())) {
                scheduleMap.put(String.valueOf(schedule.getId()),
                        scheduleToMap(schedule, 450, 25));
            }
        }

        return scheduleMap;
    }

    /**
     * Looks up by id and answers 404 when nothing is found; the -1 sizes leave out the period
     * chart.
     */
    private final Map<String, Object> getScheduleDetails(Long scheduleId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of server schedule.", 403);
        }

        checkFirstOrg(requestContext, connection);
        
        Schedule schedule = getScheduleBo().findSchedule(scheduleId, connection);
        if (schedule == null) {
            throw new RestException("Schedule with ID '" + scheduleId + "' could not be found.", 404);
        }
        return scheduleToMap(schedule, -1, -1);
    }

    private final Map<String, Object> getScheduleDetailsByName(String scheduleName, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of server schedule.", 403);
        }

        checkFirstOrg(requestContext, connection);
        
        // Same detail map as the id lookup, also without a chart.
        Schedule schedule = getScheduleBo().loadScheduleByName(scheduleName, connection);
        return scheduleToMap(schedule, -1, -1);
    }

    /**
     * The update request parameter chooses the change: schedule sets description and conflict
     * timeout, periods replaces the period list from the JSON body, and status starts or stops the
     * schedule. The schedule is loaded first for every choice, and any other value is refused.
     */
    private final void updateSchedule(Long scheduleId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.Schedule.updateServerSchedule")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update server schedule.", 403);
        }

        String op = getRequestParam("update");
        Schedule s1 = getScheduleBo().loadSchedule(scheduleId, connection);

        if ("schedule".equalsIgnoreCase(op)) {
            Schedule schedule = new Schedule();
            schedule.setDescription(getRequestParam("description"));
            // A missing or non-numeric conflicttimeout makes Integer.valueOf throw
            // NumberFormatException, which is not caught here.
            schedule.setConflictTimeout(Integer.valueOf(getRequestParam("conflicttimeout")));
            try {
                getScheduleBo().updateMatching(schedule, s1, connection);
            } catch (DatabaseException ex) {
                throw new RestException("Cannot update schedule: " + ex.getMessage(), 500, ex);
            }
        } else if ("periods".equalsIgnoreCase(op)) {
            try {
                JsonArray periodsArray = getRequest().getJsonBody().getArray("periods");
                List<SchedulePeriod> periodList = new ArrayList<SchedulePeriod>();
                for (int i = 0; i < periodsArray.size(); ++i) {
                    // Every value is turned into a string before parsing, so a JSON number 8 and a
                    // string "8" both give 8, while a missing key becomes "null" and fails with
                    // NumberFormatException.
                    Map<String, Object> periodsObj = periodsArray.getObject(i).asMap();

                    // Only "true", in any case, makes a period repeating; a missing repeat key
                    // gives "null" and counts as false.
                    boolean repeat = Boolean.parseBoolean(String.valueOf(periodsObj.get("repeat")));
                    SchedulePeriod period = new SchedulePeriod();
                    period.setStartDay(Long.valueOf(String.valueOf(periodsObj.get("startday"))));
                    period.setStartHour(Integer.valueOf(String.valueOf(periodsObj.get("starthour"))));
                    period.setStartMinute(Integer.valueOf(String.valueOf(periodsObj.get("startmin"))));
                    period.setEndDay(Long.valueOf(String.valueOf(periodsObj.get("endday"))));
                    period.setEndHour(Integer.valueOf(String.valueOf(periodsObj.get("endhour"))));
                    period.setEndMinute(Integer.valueOf(String.valueOf(periodsObj.get("endmin"))));
                    // the interval is only taken for repeating periods
                    if (repeat) {
                        // A non-repeating period keeps its interval unset, which periodToMap later
                        // reports as 0.
                        period.setInterval(Integer.valueOf(String.valueOf(periodsObj.get("interval"))));
                    }
                    periodList.add(period);
                }
                getScheduleBo().savePeriods(connection, periodList, s1);
            } catch (JsonException ex) {
                throw new RestException("Cannot get values for periods to be updated: " + ex.getMessage(), 500, ex);
            } catch (DatabaseException ex) {
                throw new RestException("Cannot update schedule periods: " + ex.getMessage(), 500, ex);
            }
        } else if ("status".equalsIgnoreCase(op)) {
            String activeStr = getRequestParam("status");
            // Only the exact string "1" means active; "0", "true" or a missing parameter all mean
            // inactive.
            Boolean active = activeStr != null && activeStr.equals("1");
            // Changing the status needs the run right in addition to the update right checked at
            // the top.
            if (!hasDataRight("welroren.secsignid.rest.v1.Schedule.runServerSchedule")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
            }
            // Start or stop is called only when the requested state differs from the stored one,
            // so repeating the current state does nothing.
            if (!s1.getActive().equals(active)) {
                if (active.equals(Boolean.TRUE)) {
                    getScheduleBo().startSchedule(s1.getId(), connection);
                } else {
                    getScheduleBo().stopSchedule(s1.getId(), connection);
                }
            }
        } else {
            throw unknownPostedParameter();
        }
    }

    /**
     * Builds the JSON map for one schedule. The periods key is set only when the schedule has a
     * period array, and the chart is drawn only when both sizes are positive, so the detail calls
     * with -1 skip it. If encoding fails, the error is logged and periodimgbase64 is simply
     * absent.
     */
    private final Map<String, Object> scheduleToMap(Schedule schedule, int graphWidth, int graphHeight) {
        Map<String, Object> m = toMapWithId(schedule);
        m.put("serverprocess", schedule.getServerProcess());
        m.put("timeout", schedule.getTimeout());
        m.put("checkconcurrent", schedule.getCheckConcurrent());
        m.put("scheduletype", "schedule");
        // setActiveFlag both writes the flag into the map and returns it, and the chart painter
        // uses it.
        boolean active = setActiveFlag(schedule.getActive(), m);
        SchedulePeriod pArray[] = schedule.getPeriods();
        if (pArray != null) {
            List<Map<String, Object>> pList = new ArrayList<Map<String, Object>>();
            for (SchedulePeriod p : pArray) {
                pList.add(periodToMap(p));
            }
            m.put("periods", pList);
            if (graphWidth > 0 && graphHeight > 0) {
                BufferedImage periodImage = DistributionChartPainter.paintPeriods(graphWidth, graphHeight, Arrays.asList(pArray), active);
                try {
                    m.put("periodimgbase64", Base64Codec.encodeImage(periodImage));
                } catch (IOException ex) {
                    Logger.logStackTraceWithMessage(ex, "Cannot encode schedule period image");
                }
            }
        }
        return m;
    }

    /**
     * Maps one period with the same keys that updateSchedule reads back, except that an unset
     * interval is written as 0.
     */
    private final static Map<String, Object> periodToMap(SchedulePeriod p) {
        Map<String, Object> m = toMapWithId(p);
        m.put("scheduleid", p.getScheduleId());
        m.put("startday", p.getStartDay());
        m.put("starthour", p.getStartHour());
        m.put("startmin", p.getStartMinute());
        m.put("endday", p.getEndDay());
        m.put("endhour", p.getEndHour());
        m.put("endmin", p.getEndMinute());
        if (p.getInterval()==null) {
            m.put("interval", 0);
        } else { 
            m.put("interval", p.getInterval());
        }
        return m;
    }

    /**
     * The id, name and description of a schedule or period, as {@link RestRequest#toMapWithId(Entity)}
     * gives them for an Entity; Schedule and SchedulePeriod are plain business objects. The name
     * falls back from name to short name to null.
     */
    private final static Map<String, Object> toMapWithId(BusinessObject bo) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", bo.getId());
        m.put("name", bo.getName() != null ? bo.getName() : bo.getShortName());
        m.put("description", bo.getDescription());
        return m;
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // Picks the template by the same test as handleRequest and renders whatever result that
        // call stored.
        if (hasUrlParams()) {
            return renderDetails();
        } else {
            return renderList();
        }
    }
    
    /**
     * Entries are appended in the order of their description. Each entry's fields and its status
     * sub-map are flattened into one string map that fills the item pattern.
     */
    private final StringBuilder renderList() {
        final StringBuilder html = renderListView("serverschedule");
        final StringBuilder itemPattern = getPattern("pattern/pattern_serverschedule_listitem.html");
        Map<String, String> m = new HashMap<String, String>();
        fillListParams(m, result);
        StringUtil.replacePatterns(html, m);
        for (String key : sortedKeys(result, "description")) {
            Map<String, Object> e = (Map<String, Object>) result.get(key);
            Map<String, String> s = toStringMap(e);
            mergeStringMap(s, (Map) e.get("status"));
            StringBuilder item = new StringBuilder(itemPattern);
            StringUtil.replacePatterns(item, s);
            html.append(item);
        }
        html.append(getPattern("pattern/pattern_listview_end.html"));        
        return html;
    }

    /**
     * The periods list is rendered as its own list view and put in place of the %periodslist%
     * placeholder of the detail pattern.
     */
    private final StringBuilder renderDetails() {
        final StringBuilder html = getPattern("pattern/pattern_serverschedule_details.html");
        StringUtil.replacePatterns(html, toStringMap(result));
        StringUtil.replacePatternsFlagged(html,
                Collections.singletonMap("%periodslist%",
                renderListView((List) result.get("periods"),
                "serverschedule_period",
                false).toString()),
                false);
        return html;
    }
}

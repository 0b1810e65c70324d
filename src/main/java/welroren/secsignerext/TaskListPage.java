/*
 * Lists and cancels running tasks. A read with no URL parameters merges two sources into one map.
 * The first is the session server's open connections, each keyed by a task id built from its
 * creation time and hash code. The second is the active WebServerConnection threads in the current
 * thread group, each keyed by its thread name. A delete takes one such task id, parses it and
 * calls stopProcessing on each connection that matches. Rendering fills one list-item template per
 * entry in sorted key order, and update is refused.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskListPage extends RestRequest {

	private static final Set<Integer> REQUEST_AND_DELETE_METHODS = READ_DELETE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return REQUEST_AND_DELETE_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection con) throws RestException {
		if (hasUrlParams()) {
			throw wrongParameterCount();
		}
		
		this.result = collectRunningTasks(requestContext, con);
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection con)
			throws RestException {
		
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection con)
			throws RestException {
		
		if (!hasUrlParams()) {
			throw wrongParameterCount();
		}
		
		String taskId = getParamAt(0);
		cancelTask(taskId, requestContext, con);
	}
	
	private final Map<String, Object> collectRunningTasks(final RequestContext requestContext, final Connection con)
			throws RestException {
		
		revokeRights("welroren.secsignid.rest.v1.Task.getTaskList", "welroren.secsignid.rest.v1.Task.getTaskListForDashboard");
		
		// The optional "taskname" parameter is a prefix filter on the request path. It applies
		// only to connections, not to the thread entries added further down, and a missing or
		// empty value lets every connection through.
		String taskNameSearch = getRequestParam("taskname");
		
		final Map<String, Object> taskMap = new HashMap<String, Object>();
		for (SecSignIdWebServerRequest nextWebServer : getSessionServer().getAllConnections()) {
			// skips missing entries
			if (nextWebServer == null) {
				continue;
			}
			// skips this request itself
			if (nextWebServer.equals(this)) {
				continue;
			}
			// skips finished tasks
			if (nextWebServer.isClosed()) {
				continue;
			}
			
			// Connections without a request path are skipped, since both the name and the filter
			// are taken from that path.
			if (nextWebServer.getRequestPath() == null) {
				continue;
			}
			
			final Map<String, Object> nextTask = new HashMap<String, Object>();
			String taskTime = String.valueOf(nextWebServer.getCreatedTime());
			// Example: creation time 1700000000000 and hash code 12345 give "1700000000000-12345".
			// cancelTask splits this id on "-" to find the connection again.
			String taskId = taskTime + "-" + nextWebServer.hashCode();
			nextTask.put("taskid", taskId);
			nextTask.put("name", nextWebServer.getRequestPath().getPath());
			nextTask.put("progress", nextWebServer.getProgressPercent());
			nextTask.put("curnumprocessed", nextWebServer.getBytesDone());
			nextTask.put("maxnumprocessed", nextWebServer.getBytesTotal());
			nextTask.put("curitemprocessed", nextWebServer.getLabel());
			if (StringUtil.isEmpty(taskNameSearch)) {
				taskMap.put(taskId, nextTask);
			} else if (nextWebServer.getRequestPath().getPath().startsWith(taskNameSearch)) {
				taskMap.put(taskId, nextTask);
			}
		}
		
		// The array is sized from activeCount, which is an estimate. Slots that enumerate leaves
		// empty stay null, and instanceof is false for null, so those slots are skipped.
		final ThreadGroup root = Thread.currentThread().getThreadGroup();
        final Thread[] threads = new Thread[root.activeCount()];
        root.enumerate(threads);
        for (Thread thread : threads) {
		   // Response writer threads are left out even though they are WebServerConnection
		   // threads.
		   if (thread instanceof WebServerConnection && !(thread instanceof HttpResponseWriter)) {
			   WebServerConnection appThread = (WebServerConnection) thread;
			   // Only threads that still hold requests are listed.
			   if (!appThread.getRequests().isEmpty()) {
				   final Map<String, Object> nextTask = new HashMap<String, Object>();
				   String path = appThread.getLastRequestPath();
				   String name = FileNameUtils.getFileName(path, path);
				   // These entries carry fixed placeholder progress: task id "SecAppServer", half
				   // done, 0 of 1. An id without "-" splits into one part, so cancelTask rejects
				   // it as an unknown parameter.
				   nextTask.put("taskid", "SecAppServer");
				   nextTask.put("name", name);
				   nextTask.put("progress", 0.5f);
				   nextTask.put("curnumprocessed", Long.valueOf(0L));
				   nextTask.put("maxnumprocessed", Long.valueOf(1L));
				   nextTask.put("curitemprocessed", path);
				   
				   taskMap.put(thread.getName(), nextTask);
			   }
		   }
        }
		
		return taskMap;
	}
	
	private final void cancelTask(final String taskId, final RequestContext requestContext, final Connection con)
			throws RestException {
		// The right is checked before the id is parsed.
		if (!hasDataRight("welroren.secsignid.rest.v1.Task.deleteTask")) {
			throw new RestException("User '" + this.serverSession.getUserName()
					+ "' is not allowed to stop a running task.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		// Example: "1700000000000-12345" splits into a creation-time string and the hash 12345;
		// any other number of parts is rejected.
		String[] arr = taskId.split("-");
		if (arr == null || arr.length != 2) {
			throw unknownParameter();
		}
		
		String taskDate = arr[0];
		// A non-numeric second part is rejected as an unknown parameter.
		int requestHashCode;
		try {
			requestHashCode = Integer.parseInt(arr[1]);
		} catch (NumberFormatException e) {
			throw unknownParameter();
		}
		
		Logger.logSevere("Cancel processing of task " + taskId);
		// Every connection whose creation-time string and hash code both match is stopped. When
		// nothing matches, the delete still completes without error.
		for (SecSignIdWebServerRequest nextWebServer : getSessionServer().getAllConnections()) {
			// skips missing entries
			if (nextWebServer == null) {
				continue;
			}
			// skips this request itself
			if (nextWebServer.equals(this)) {
				continue;
			}
			
			if (String.valueOf(nextWebServer.getCreatedTime()).equals(taskDate)) {
				// task date fits too
				if (nextWebServer.hashCode() == requestHashCode) {
					// hash code fits too -> cancel this task
					nextWebServer.stopProcessing();
				}
			}
		}
		
	}
	
	@Override
	public StringBuilder getEmptyHtml() {
		return buildListHtml();
	}
	
	private final StringBuilder buildListHtml() {
		final StringBuilder listHtml = renderListView("task");
		
		final Map<String, String> listReplacements = new HashMap<String, String>();

		// List-level placeholders are filled from the whole result before any item is appended.
		StringUtil.replaceAll(listHtml, fillListParams(listReplacements, this.result), true);
		final List<String> keyList = new ArrayList<String>(this.result.keySet());
		// Keys are sorted as strings, so connection ids, which begin with the creation time, come
		// out in creation order when their times have the same number of digits.
		Collections.sort(keyList);

		// Replace values for each item in the list
		final StringBuilder itemTemplate = getPattern("pattern/pattern_task_listitem.html");
		for (String nextItemName : keyList) {
			final Map<String, Object> itemValues = MapUtils.getNestedMap(this.result, new String[] {
					nextItemName });

			// The shared template is copied for each item, so every row starts from the unfilled
			// pattern.
			final StringBuilder filledItemTemplate = new StringBuilder(itemTemplate);
			StringUtil.replacePlaceholders(filledItemTemplate, toStringMap(itemValues));
			listHtml.append(filledItemTemplate);
		}
		// get closing tags
		listHtml.append(getPattern("pattern/pattern_listview_end.html"));

		return listHtml;
	}

}

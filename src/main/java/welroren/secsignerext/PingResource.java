package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.Set;

/**
 * GET /rest/v1/Ping: whether the server is up. Needs no login; a logged in user also gets the
 * server's name, version, base URL, database state and maintenance mode. A server whose database
 * is down answers 503.
 */
public class PingResource extends RestRequest {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return READ_METHODS;
  }

  @Override
  protected boolean requiresLogin(final Connection connection) {
    return false;
  }

  @Override
  protected void handleRequest(final RequestContext ctx, final Connection conn) throws RestException {
    if (hasUrlParams()) {
      throw wrongParameterCount();
    }
    try {
      result = getPingStatus(ctx, conn);
    }
    catch (final IllegalStateException e) {
      throw new RestException(e.getMessage(), HttpURLConnection.HTTP_UNAVAILABLE, e);
    }
  }

  @Override
  protected void handleUpdate(final RequestContext ctx, final Connection conn) throws RestException {
    throw methodNotAllowed();
  }

  @Override
  protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
    throw methodNotAllowed();
  }
}

/*
 * Answers read requests without doing anything, so the caller gets an empty result. Update and
 * delete are refused as method-not-allowed. The class is also declared OtpCapable.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class NoOpRestHandler 
	extends RestRequest 
	implements OtpCapable{

	@Override
	protected Set<Integer> getAllowedMethods () {
		return READ_METHODS;
	}

	@Override
	protected void handleRequest (final RequestContext requestContext,
	                                    final Connection connection ) {
		// we do nothing
	}

	@Override
	protected void handleUpdate (final RequestContext requestContext,
	                                   final Connection connection ) throws RestException{
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete (final RequestContext requestContext,
	                                   final Connection connection ) throws RestException{
		throw methodNotAllowed();
	}
}

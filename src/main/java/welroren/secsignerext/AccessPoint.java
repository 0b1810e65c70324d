package welroren.secsignerext;

import java.util.List;

/**
 * Whom a notification is addressed to when it is not addressed to one user directly (see
 * HasAccessPoint): the users reached through the access point each get an own copy.
 */
public interface AccessPoint {

	/** The ids of the users reached through this access point. */
	List<Long> getUserIds();
}

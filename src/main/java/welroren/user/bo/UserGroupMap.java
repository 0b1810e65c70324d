package welroren.user.bo;

import java.util.LinkedHashMap;

/**
 * User groups keyed by their id, in the order they were put.
 */
public class UserGroupMap extends LinkedHashMap<Long, UserGroup> {
	private static final long serialVersionUID = 20261217200L;
}

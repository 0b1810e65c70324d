package welroren.user.bo;

/**
 * A group users belong to, either a local user group or a group of an external directory.
 */
public interface Group {

	Long getId();

	String getName();

	Long getOrgId();

	/**
	 * Whether the group is a local user group (not one of an external directory).
	 *
	 * @return <code>true</code> for a local user group
	 */
	boolean isLocal();
}

package welroren.user.bo;

/**
 * A business object that refers to a generic user group (a mapping of some configuration to a group).
 */
public interface GenericUserGroupMapping {

	/**
	 * Gets the id of the generic user group referred to.
	 *
	 * @return the generic user group id
	 */
	Long getGenericUserGroupId();

	/**
	 * Gets the name of the id attribute of the mapping.
	 *
	 * @return the id name
	 */
	String getIdName();
}

/*
 * EntityDao contract for Component, with no members of its own.
 */
package welroren.secsignerext;

import welroren.forms.bo.Component;

public interface ComponentRepository extends EntityDao<Component> {
}

package welroren.secsignerext;

/**
 * A business object stored by {@link BaseDao} that also describes how it is laid out: whether it
 * has the conventional generated ID and whether its rows belong to an organisation.
 */
public abstract class Entity extends BusinessObject {

    private static final long serialVersionUID = 20250101001L;

    /**
     * Whether the entity is keyed by the conventional single generated ID.
     */
    public boolean isConventional() {
        return isSimpleIdentifiable();
    }

    /**
     * Whether each row belongs to one organisation, through an "orgId" attribute.
     */
    public boolean isTenantSpecific() {
        for (String attribute : defAttributes()) {
            if (attribute.equalsIgnoreCase("orgId")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the names from the topmost parent down to this entity, joined by dots, e.g.
     * "root.group.item". An entity without name is shown by its ID.
     */
    public String getDotName() {
        String own = getName() != null ? getName() : String.valueOf(getId());
        BusinessObject parent = getParent();
        if (parent instanceof Entity) {
            return ((Entity) parent).getDotName() + "." + own;
        }
        return parent != null ? parent + "." + own : own;
    }
}

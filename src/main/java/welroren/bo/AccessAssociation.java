/*
 * Abstract base for objects that link a source business object to a target one. Subclasses supply
 * both ends and the id name, and the base adds a nullable active flag, a "source -> target"
 * toString, and reports the link as not identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.StringUtil;

public abstract class AccessAssociation
    extends BusinessObject
{

    private static final long serialVersionUID = 100014L;
    
    protected Boolean active;

    /** {@inheritDoc} */
    @Override
    public String[] getDefAttributes() {
        return StringUtil.emptyStrings;
    }
 
    public abstract BusinessObject getSource();
    public abstract BusinessObject getTarget();
    
    @Override
    public abstract String getIdName();
    
    protected AccessAssociation()
    {
        super();
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        BusinessObject source = getSource();
        BusinessObject target = getTarget();
        return source + " -> " + target;
    }

    /**
     * Turns a null active into FALSE and leaves an explicit TRUE or FALSE alone.
     */
    public void applyDefaultActive() {
        if(active == null) {
            active = Boolean.FALSE;
        }
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
    
    public Boolean getActive() {
        return active;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIdentifiable() {
        return false;
    };

}

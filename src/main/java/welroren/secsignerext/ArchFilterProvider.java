/*
 * Binds the generic BaseDao to ArchFilter, handing it a new, empty ArchFilter whenever it calls
 * newEntity.
 */
package welroren.secsignerext;

import welroren.archive.bo.ArchFilter;

public class ArchFilterProvider extends BaseDao<ArchFilter> {

    public ArchFilterProvider(final RequestContext context, final DaoConfig config) {
        super(context, config);
    }

    @Override
    protected ArchFilter newEntity() {
        return new ArchFilter();
    }

}

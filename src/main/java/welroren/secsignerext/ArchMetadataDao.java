/*
 * Binds BaseDao to ArchMetadata rows; newEntity hands it a fresh, blank ArchMetadata each time it
 * is called.
 */
package welroren.secsignerext;

import welroren.archive.bo.ArchMetadata;

public class ArchMetadataDao extends BaseDao<ArchMetadata> {

    public ArchMetadataDao(final RequestContext context, final DaoConfig config) {
        super(context, config);
    }

    @Override
    protected ArchMetadata newEntity() {
        return new ArchMetadata();
    }

}

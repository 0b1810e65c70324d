/*
 * Serves EMailGroupRepository through InMemoryRepository; its one override creates blank
 * EMailGroup instances.
 */
package welroren.secsignerext;

import welroren.bo.EMailGroup;

public class EMailGroupDbRepository extends InMemoryRepository<EMailGroup> implements EMailGroupRepository {
    @Override
    protected EMailGroup newEntity() {
        return new EMailGroup();
    }

}

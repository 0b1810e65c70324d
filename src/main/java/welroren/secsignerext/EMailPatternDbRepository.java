/*
 * Serves EMailPatternRepository through InMemoryRepository with no Connection; its one override
 * creates blank EMailPattern instances.
 */
package welroren.secsignerext;

import welroren.bo.EMailPattern;

public class EMailPatternDbRepository extends InMemoryRepository<EMailPattern> implements EMailPatternRepository {
    @Override
    protected EMailPattern newEntity() {
        return new EMailPattern();
    }

}

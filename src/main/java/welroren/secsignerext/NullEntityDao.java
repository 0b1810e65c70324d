package welroren.secsignerext;

/**
 * Placeholder workflow extension without an entity.
 */
@WorkflowExtension
public class NullEntityDao extends BaseDao {

    /**
     * newEntity always returns null here, so no blank entity is ever available from this class.
     */
    @Override
    protected BusinessObject newEntity() {
        return null;
    }

    class Placeholder {}
}

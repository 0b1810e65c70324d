package welroren.secsignerext;

import java.util.Map;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Turns the access a portfolio step has to a document into the map the REST answers carry.
 */
public final class DocAccessMapper {

    private DocAccessMapper() {
    }

    /** The access entry's attributes by name; null for no entry. */
    public static Map<String, Object> convert(WorkflPfDocAccess access) {
        return access == null ? null : BaseDao.toMap(access);
    }
}

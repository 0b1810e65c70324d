package welroren.secsignid.service.signatureportal.util;

import org.jetbrains.annotations.NotNull;

import welroren.secsignerext.BaseDao;
import welroren.secsignerext.RestException;
import welroren.workflow.bo.WorkflowConf;

/**
 * A read-only copy of an organisation's workflow configuration, as served from the config cache.
 */
public class ImmutableWorkflowConf extends WorkflowConf {

    /** A read-only copy of the configuration's attributes, id and properties. */
    public static ImmutableWorkflowConf of(@NotNull WorkflowConf conf) {
        ImmutableWorkflowConf copy = BaseDao.copyAttributes(conf, new ImmutableWorkflowConf());
        copy.setId(conf.getId());
        copy.setPropertyMap(conf.getPropertyMap());
        copy.setReadOnly(true);
        return copy;
    }

    /** A served configuration must be read-only and belong to an organisation. */
    public static void validate(@NotNull ImmutableWorkflowConf conf) throws RestException {
        if (!conf.isReadOnly() || conf.getOrgId() == null) {
            throw new RestException("Invalid workflow configuration: it must be read-only and belong to an organisation.", 500);
        }
    }
}

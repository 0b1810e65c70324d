package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WfPfAnOptPortf;
import welroren.workflow.bo.WfPfAnOptWorkfl;
import welroren.workflow.bo.WfPfAnnotOptions;

/**
 * DAO of the annotation options (shown date, name, reason) chosen for a signature annotation.
 */
public class AnnotationOptionsDao extends BaseDao<WfPfAnnotOptions> {

    public AnnotationOptionsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WfPfAnnotOptions newEntity() {
        return new WfPfAnnotOptions();
    }

    /**
     * Deletes the options of the signature annotation, with their links to portfolios
     * (WfPfAnOptPortf) and workflow templates (WfPfAnOptWorkfl).
     *
     * @return the number of options deleted
     */
    public long deleteByAnnotationId(Long sigAnnotationId, Connection connection) throws ServiceException, SQLException {
        if (sigAnnotationId == null) {
            throw new ServiceException("Cannot delete annotation options. Signature annotation ID is null.");
        }
        WfPfAnnotOptions filter = new WfPfAnnotOptions();
        filter.setSigAnnotationId(sigAnnotationId);
        BaseDao<WfPfAnOptPortf> portfolioLinks = new BaseDao<WfPfAnOptPortf>(requestContext, daoConfig) {
            @Override
            protected WfPfAnOptPortf newEntity() {
                return new WfPfAnOptPortf();
            }
        };
        BaseDao<WfPfAnOptWorkfl> templateLinks = new BaseDao<WfPfAnOptWorkfl>(requestContext, daoConfig) {
            @Override
            protected WfPfAnOptWorkfl newEntity() {
                return new WfPfAnOptWorkfl();
            }
        };
        for (Long optionsId : collectIds(findMatching(filter, connection))) {
            WfPfAnOptPortf portfolioLink = new WfPfAnOptPortf();
            portfolioLink.setWfpfAnnotOptionsId(optionsId);
            portfolioLinks.deleteMatching(portfolioLink, connection);
            WfPfAnOptWorkfl templateLink = new WfPfAnOptWorkfl();
            templateLink.setWfpfAnnotOptionsId(optionsId);
            templateLinks.deleteMatching(templateLink, connection);
        }
        long deleted = deleteMatching(filter, connection);
        Logger.logInfo("Deleted " + deleted + " annotation options of signature annotation " + sigAnnotationId + ".");
        return deleted;
    }

    /**
     * The annotation options linked to the portfolio (WfPfAnOptPortf), in the order of the links.
     */
    public List<WfPfAnnotOptions> getByPortfolioId(Long portfolioId, Connection connection)
            throws ServiceException, SQLException {
        if (portfolioId == null) {
            throw new ServiceException("Cannot get annotation options. Portfolio ID is null.");
        }
        BaseDao<WfPfAnOptPortf> portfolioLinks = new BaseDao<WfPfAnOptPortf>(requestContext, daoConfig) {
            @Override
            protected WfPfAnOptPortf newEntity() {
                return new WfPfAnOptPortf();
            }
        };
        WfPfAnOptPortf linkFilter = new WfPfAnOptPortf();
        linkFilter.setPortfolioId(portfolioId);
        List<WfPfAnnotOptions> result = new ArrayList<>();
        for (WfPfAnOptPortf link : portfolioLinks.findMatching(linkFilter, connection)) {
            WfPfAnnotOptions options = findById(link.getWfpfAnnotOptionsId(), connection);
            if (options != null) {
                result.add(options);
            }
        }
        return result;
    }

    /**
     * The annotation options stored for the portfolio (WfPfAnOptPortf) and for the workflow template
     * (WfPfAnOptWorkfl); a null scope ID is not searched. A signature annotation ID, if given, keeps
     * only its options.
     */
    public List<WfPfAnnotOptions> findAnnotationOptions(Long portfolioId, Long templateId, Long sigAnnotationId,
            Connection connection) throws ServiceException, SQLException {
        List<WfPfAnnotOptions> result = new ArrayList<>();
        if (portfolioId != null) {
            result.addAll(getByPortfolioId(portfolioId, connection));
        }
        if (templateId != null) {
            WfPfAnOptWorkfl linkFilter = new WfPfAnOptWorkfl();
            linkFilter.setWorkflowTemplateId(templateId);
            for (WfPfAnOptWorkfl link : templateLinks().findMatching(linkFilter, connection)) {
                WfPfAnnotOptions options = findById(link.getWfpfAnnotOptionsId(), connection);
                if (options != null) {
                    result.add(options);
                }
            }
        }
        if (sigAnnotationId != null) {
            result.removeIf(options -> !sigAnnotationId.equals(options.getSigAnnotationId()));
        }
        return result;
    }

    /**
     * Stores the options of their signature annotation for the portfolio or the workflow template:
     * the entry with the given ID, else the one of the same annotation in that scope, is
     * overwritten; without one they are inserted and linked to the scope.
     *
     * @return the ID of the stored options
     */
    public Long update(WfPfAnnotOptions options, Long optionsId, Long portfolioId, Long templateId,
            Connection connection) throws DatabaseException, ServiceException, SQLException {
        if (portfolioId == null && templateId == null) {
            throw new ServiceException("Cannot store annotation options. Neither portfolio nor template ID is given.");
        }
        Long storedId = optionsId;
        if (storedId == null) {
            List<WfPfAnnotOptions> stored = findAnnotationOptions(portfolioId, templateId,
                    options.getSigAnnotationId(), connection);
            storedId = stored.isEmpty() ? null : stored.get(0).getId();
        }
        if (storedId != null) {
            options.setId(storedId);
            update(options, connection);
            return storedId;
        }
        insert(options, connection);
        if (portfolioId != null) {
            WfPfAnOptPortf link = new WfPfAnOptPortf();
            link.setWfpfAnnotOptionsId(options.getId());
            link.setPortfolioId(portfolioId);
            portfolioLinks().insert(link, connection);
        }
        if (templateId != null) {
            WfPfAnOptWorkfl link = new WfPfAnOptWorkfl();
            link.setWfpfAnnotOptionsId(options.getId());
            link.setWorkflowTemplateId(templateId);
            templateLinks().insert(link, connection);
        }
        return options.getId();
    }

    private BaseDao<WfPfAnOptPortf> portfolioLinks() {
        return new BaseDao<WfPfAnOptPortf>(requestContext, daoConfig) {
            @Override
            protected WfPfAnOptPortf newEntity() {
                return new WfPfAnOptPortf();
            }
        };
    }

    private BaseDao<WfPfAnOptWorkfl> templateLinks() {
        return new BaseDao<WfPfAnOptWorkfl>(requestContext, daoConfig) {
            @Override
            protected WfPfAnOptWorkfl newEntity() {
                return new WfPfAnOptWorkfl();
            }
        };
    }
}

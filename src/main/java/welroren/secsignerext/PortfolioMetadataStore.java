package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Stores metadata on portfolio level
 *
 */
public interface PortfolioMetadataStore {

    /**
     * Store metadata on portfolio
     *
     * @param metaData list of metadata to store
     * @param portfolioId the portfolio
     * @throws SQLException fail to write
     * @throws ServiceException service error
     * @throws RestException  invalid users entered
     */
    void storeMetadata(List<Map<String, Object>> metaData, Long portfolioId)
            throws SQLException, ServiceException, RestException;

    /**
     * Loads the metadata on portfolio level
     *
     * @param metadataTypeShortNamesBlank - optional - if left empty the default metadat types are loaded. if set, only given
     *     data types are loaded
     * @return all metadata
     * @throws ServiceException  can't determine which ids to generate
     * @throws SQLException cannot load metadata types
     */
    Map<String, Object> loadMetadata(String metadataTypeShortNamesBlank) throws ServiceException, SQLException;
}

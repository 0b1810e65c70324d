package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflPfMailPattrn;

/**
 * Stores mail patterns per portfolio as one row per mail type.
 */
public class PfMailPatternService extends BaseDao<WorkflPfMailPattrn>
{
    public PfMailPatternService(RequestContext requestContext, DaoConfig daoConfig)
    {
        super(requestContext, daoConfig);
    }


    @Override
    protected WorkflPfMailPattrn newEntity()
    {
        return new WorkflPfMailPattrn();
    }

    /**
     * Inserts the given pattern as custom email pattern in the DB.
     * This method doesn't check if there is already a pattern assigned of the given portfolioId.
     * @param portfolioId - the portfolio with the given pattern
     * @param pattern - the Map of the pattern to be inserted. Of the form Map<Type, Pattern>
     * @param connection - the DB connection to be used
     * @throws DatabaseException - if there was a database error
     * @throws ServiceException - if there was no portfolioId given
     * @throws SQLException - if there was a database error
     */
    public void insertMailPatterns(Long portfolioId, Map<String, String> pattern, Connection connection) throws DatabaseException, ServiceException, SQLException
    {
        if (portfolioId == null)
        {
            throw new ServiceException("Cannot insert custom email pattern. PortfolioId is null.");
        }
        // Only a map with entries is written. Each entry becomes its own row with no duplicate
        // check, so calling this twice for one portfolio stores each type twice.
        if(CollectionUtils.hasEntries(pattern))
        {
            for(Map.Entry<String, String> entry : pattern.entrySet())
            {
                WorkflPfMailPattrn newCustomEmailPattern = new WorkflPfMailPattrn();

                newCustomEmailPattern.setPortfolioId(portfolioId);
                newCustomEmailPattern.setMailType(entry.getKey());
                newCustomEmailPattern.setPattern(entry.getValue());

                insert(newCustomEmailPattern, connection);
            }
        }
    }

    /**
     * Gets the custom email pattern for the given portfolio, if any is set.
     * @param portfolioId - the portfolio to get the pattern of
     * @param connection - the DB connection to be used
     * @return the found custom email patterns as Map of type to pattern
     * @throws ServiceException - if there was no portfolioId given or the patterns could not be read from the database
     */
    public Map<String, String> getMailPatterns(Long portfolioId, Connection connection) throws ServiceException
    {
        if (portfolioId == null)
        {
            throw new ServiceException("Cannot get custom email pattern. PortfolioId is null.");
        }

        WorkflPfMailPattrn pattern = new WorkflPfMailPattrn();
        pattern.setPortfolioId(portfolioId);
        List<WorkflPfMailPattrn> results;
        try
        {
            results = findMatching(pattern, connection);
        }
        catch (SQLException exception)
        {
            throw new ServiceException("Could not get the custom Email pattern entries for the Portfolio " + portfolioId + " from the database: " + exception.getMessage(), exception);
        }

        if(results.isEmpty())
        {
            return Collections.emptyMap();
        }
        else
        {
            Map<String, String> foundPatterns = new HashMap<>();

            for(WorkflPfMailPattrn entry : results)
            {
                // If several rows share a mail type, the row read last wins.
                foundPatterns.put(entry.getMailType(), entry.getPattern());
            }

            return foundPatterns;
        }
    }

    /**
     * Parses a JSON object of mail type to pattern and inserts it through insertMailPatterns. A
     * null payload fails at getBytes with NullPointerException.
     */
    public void importMailPatterns(String importPayload, Long portfolioId, Connection connection) throws DatabaseException, ServiceException, SQLException
    {
        JsonObject jsonObj;
        try
        {
            jsonObj = JsonParser.parse(importPayload.getBytes(StandardCharsets.UTF_8));
        }
        catch (JsonParseException e)
        {
            throw new ServiceException("Failed to parse the provided custom email pattern", e);
        }

        Map<String, Object> jsonPatterns = jsonObj.asMap();

        Map<String, String> normalizedMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : jsonPatterns.entrySet())
        {
            Object value = entry.getValue();

            String extractedValue;
            // Numbers are stored as their decimal text, so 30 becomes "30". Byte arrays are
            // decoded as UTF-8.
            if (value instanceof Number)
            {
                extractedValue = String.valueOf(value);
            }
            else if (value instanceof byte[])
            {
                extractedValue = new String((byte[]) value, StandardCharsets.UTF_8);
            }
            else
            {
                // Any other non-String value fails this cast with ClassCastException before
                // anything is inserted. A null value passes through as null.
                extractedValue = (String) value;
            }

            normalizedMap.put(entry.getKey(), extractedValue);
        }

        insertMailPatterns(portfolioId, normalizedMap, connection);
    }
}

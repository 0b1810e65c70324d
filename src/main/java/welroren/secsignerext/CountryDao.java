package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Country;

/**
 * Data access for countries (Country rows: id, ISO short names and name).
 */
public class CountryDao extends BaseDao<Country> {

    public CountryDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected Country newEntity() {
        return new Country();
    }

    public Country findCountry(Long countryId, Connection connection) throws SQLException {
        return findById(countryId, connection);
    }

    /**
     * Returns the name of the country, or null if there is no country with this id.
     */
    public String findCountryName(long countryId, Connection connection) throws SQLException {
        final Country country = findById(countryId, connection);
        return country == null ? null : country.getName();
    }

    /**
     * Returns the id of the country with this name, or null if there is none.
     */
    public Long getCountryId(String name, Connection connection) throws SQLException {
        if (name == null) {
            return null;
        }
        final Country filter = new Country();
        filter.setName(name);
        final Country country = findFirstMatching(filter, connection);
        return country == null ? null : country.getId();
    }
}

package welroren.secsignerext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.bo.CountryWhoIsIP;

/**
 * Resolves the country of an IP address from the CountryWhoIsIP ranges (StartIpNum to EndIpNum,
 * both inclusive, as IPv4 numbers).
 */
public class GeoIpResolver extends BaseDao<CountryWhoIsIP> {

    public GeoIpResolver(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected CountryWhoIsIP newEntity() {
        return new CountryWhoIsIP();
    }

    /**
     * Returns the id of the country whose range holds the address, or 0 if the address is not an
     * IPv4 address or no range holds it.
     */
    public long resolveCountry(InetAddress address, Connection connection) throws SQLException {
        if (!(address instanceof Inet4Address)) {
            return 0L;
        }
        long ipNum = 0L;
        for (byte b : address.getAddress()) {
            ipNum = (ipNum << 8) | (b & 0xFF);
        }
        final DatabaseOperations operations = getDatabaseOperations();
        final String sql = "SELECT " + operations.quoteIdentifier("countryid")
                + " FROM " + operations.quoteIdentifier(getTableName().toLowerCase())
                + " WHERE " + operations.quoteIdentifier("startipnum") + " <= ? AND "
                + operations.quoteIdentifier("endipnum") + " >= ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, ipNum);
            statement.setLong(2, ipNum);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }
}

/*
 * Checks that the database tables of the XAIP business objects match their expected schema. Each
 * subclass supplies its row type through newEntity. This base class overrides the table name and
 * the database operations with the values given at construction. checkAllSchemas runs four
 * checkers and throws SQLException if any reports a mismatch.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Each concrete checker binds one business object type. The table and schema names come from the
 * caller; checkAllSchemas gives each checker the table of its own type.
 */
public abstract class BaseSchemaChecker<T extends BusinessObject> extends BaseDao<T> {

    private String tableName;
    private String schemaName;

    protected BaseSchemaChecker(RequestContext ctx, DaoConfig thread, String tableName, String schemaName) {
        super(ctx, thread);
        this.tableName = tableName;
        this.schemaName = schemaName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public DatabaseOperations getDatabaseOperations() {
        // Database access goes through operationsForSchema, using the schema name stored by the
        // constructor.
        return operationsForSchema(schemaName);
    }

    public static void checkAllSchemas(
        final RequestContext ctx,
        final DatabaseOperations dbOps,
        final Connection conn,
        String tableName,
        String schemaName
    ) throws SQLException {
        Logger.logSevere("Will check whether all BLs match the database schema.");
        // The non-short-circuit & runs all four checks even after one fails, so every mismatch
        // gets logged before the single exception is thrown. Each checker receives its own literal
        // table name and a null DaoConfig.
        boolean allOk =
            new XaipContChecker      (ctx, null, "XaipCont", schemaName).checkSchema(dbOps, conn)
            &
            new XaipDataObjChecker   (ctx, null, "XaipDataObj", schemaName).checkSchema(dbOps, conn)
            &
            new XaipMetaDataCatChecker(ctx, null, "XaipMetaDataCat", schemaName).checkSchema(dbOps, conn)
            &
            new XaipMetaDataObjChecker(ctx, null, "XaipMetaDataObj", schemaName).checkSchema(dbOps, conn)
        ;
        if (!allOk) {
            throw new SQLException("Not all BLs match the database schema. See the log file for details.");
        }
        else {
            Logger.logInfo("All BLs match the database schema (or difference tolerated).");
        }
    }

}

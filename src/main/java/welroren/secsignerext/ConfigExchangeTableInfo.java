/*
 * Pairs a table name with a mandatory flag; the name is required at construction, and both values
 * are fixed afterwards, only stored and returned here.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class ConfigExchangeTableInfo {

    private final String tableName;
    private final boolean mandatory;

    ConfigExchangeTableInfo(@NotNull String tableName, boolean mandatory) {
        Objects.requireNonNull(tableName, "Cannot create ConfigExchangeTableInfo. Given name of table must not be null.");
        this.tableName = tableName;
        this.mandatory = mandatory;
    }

    final String getTableName() {
        return this.tableName;
    }

    final boolean isMandatory() {
        return this.mandatory;
    }

}

package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the tables of one configuration section as lines of the interchange file.
 */
class ConfigSectionExporter {

    private final ConfigExchangeRequestHandler requestHandler;

    private final ConfigExportSource source;

    ConfigSectionExporter(@NotNull ConfigExchangeRequestHandler requestHandler, @NotNull ConfigExportSource source) {
        Objects.requireNonNull(requestHandler,
                "Cannot create ConfigSectionExporter. Given ConfigExchangeRequestHandler must not be null.");
        Objects.requireNonNull(source, "Cannot create ConfigSectionExporter. Given ConfigExportSource must not be null.");
        this.requestHandler = requestHandler;
        this.source = source;
    }

    /**
     * One line per table of the section, in the order the section lists them, separated by line
     * breaks; none before the first or after the last. Tables this server does not keep are left
     * out.
     *
     * @throws ServiceException if the rows of a table cannot be read
     */
    @NotNull
    final String exportSection(@NotNull ConfigSection section) throws ServiceException {
        Objects.requireNonNull(section, "Cannot export section. Given section must not be null.");
        this.requestHandler.logMessage("Exporting " + section.getKey() + "...", section.getCode());
        StringBuilder lines = new StringBuilder();
        for (ConfigExchangeTableInfo table : section.getTables()) {
            Object rows = this.source.load(table.getTableName());
            if (rows == null) {
                continue;
            }
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(ConfigFileCodec.entry(table.getTableName(), JsonWriter.toJson(rows)));
        }
        return lines.toString();
    }
}

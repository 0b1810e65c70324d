/*
 * Declares the three operations on a configuration interchange file, each driven by one request
 * handler: importing it, checking it for problems before importing, and exporting one.
 */
package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigExchangeHandler {

    public boolean importConfig(@NotNull ConfigExchangeRequestHandler configHandler, boolean failOnNoProblems);

    public @Nullable Map<String, Object> processConfig(
            @NotNull ConfigExchangeRequestHandler configHandler);

    public byte[] exportConfig(@NotNull ConfigExchangeRequestHandler configHandler);

}

package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Represents a computation on two values that returns a numeric result.
 *
 * @param <T> the type of the first value
 * @param <P> the type of the second value
 */
@FunctionalInterface
public interface ComputeFunction<T, P> {

    /**
     * Both checked exceptions, SQLException and ServiceException, reach the caller.
     */
    long compute(@NotNull T value, @NotNull P param) throws SQLException, ServiceException;

}

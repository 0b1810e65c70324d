package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Holds at least one signature position.
 */
public class SignaturePositionsTO extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20250925001L;

    /**
     * The list of positions objects
     */
    @NotNull
    private final List<PositionEntry> positions;

    /**
     * Constructor with all required attributes
     *
     * @param positions The list of positions objects
     */
    public SignaturePositionsTO(@NotNull List<PositionEntry> positions) {

        // Null and an empty list are both rejected, with IllegalArgumentException rather than
        // NullPointerException.
        if (CollectionUtils.isEmpty(positions)) {
            throw new IllegalArgumentException("Signature positions must not be null or empty");
        }

        // The list is stored without copying.
        this.positions = positions;
    }
}

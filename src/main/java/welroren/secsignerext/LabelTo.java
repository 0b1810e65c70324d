/*
 * Builds label transfer objects from a required label type number, which is stored both as
 * labelTypeId and as labelTypeValue, while the name may stay null.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class LabelTo extends BaseTransferObject
{
    private static final long serialVersionUID = -2561767233409690872L;
    private String name;
    private Number labelTypeId;
    private Number labelTypeValue;

    public static LabelTo fromTypeId(@NotNull Number labelTypeId)
    {
        return create(null, labelTypeId);
    }

    public static LabelTo create(String name, @NotNull Number labelTypeId)
    {
        LabelTo labelTO = new LabelTo();
        // A null id throws NullPointerException here, before any field is set.
        labelTO.labelTypeId = Objects.requireNonNull(labelTypeId, "Cannot create label TO. Label type id is null.");
        labelTO.labelTypeValue = labelTypeId;
        labelTO.name = name;

        return labelTO;
    }
}

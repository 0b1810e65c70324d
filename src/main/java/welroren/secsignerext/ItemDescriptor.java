/*
 * Keeps an entity id with up to three text parts and turns them into a display pair keyed by the
 * id's string form.
 */
package welroren.secsignerext;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Holds an entity id and label parts and builds a key/label display pair from them.
 *
 */
public class ItemDescriptor {

    private Long entityId;
    private String middleLabel;
    private String detailText;
    private String titleText;

    public ItemDescriptor(Long entityId, String descriptionLabel, String restrictedText, String titleLabel) {
        super();
        this.entityId = entityId;
        this.middleLabel = descriptionLabel;
        this.detailText = restrictedText;
        this.titleText = titleLabel;
    }

    public Long getEntityId() {
        return entityId;
    }

    public QueryDisplayPair buildDescriptor() {
        // The order is title, middle, detail, and null or blank parts are dropped. Example: title
        // "A", middle null and detail "C" give "A / C"; all blank gives an empty string. entityId
        // must be non-null.
        final String descriptor = Stream.of(titleText, middleLabel, detailText)
                .filter(value -> value != null && !value.trim().isEmpty())
                .collect(Collectors.joining(" / "));
        return new QueryDisplayPair(entityId.toString(), descriptor);
    }

    public String getDetailText() {
        return detailText;
    }

}

package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An image together with the numbered tags of the file it was read from (such as TIFF tags).
 * {@link ImagePdfBuilder} takes an image carrying tag 37000 for a rendered certificate.
 */
public class TaggedImage extends BufferedImage {

	private final Metadata metadata;

	/**
	 * A copy of the image's pixels with the given tags.
	 */
	public TaggedImage(BufferedImage image, Map<Integer, ?> tags) {
		super(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
		this.metadata = new Metadata(tags);
	}

	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * The tags of an image by number.
	 */
	public static final class Metadata {

		private final Map<Integer, Object> tags;

		Metadata(Map<Integer, ?> tags) {
			this.tags = tags == null ? Collections.emptyMap() : new HashMap<>(tags);
		}

		/**
		 * The value of the tag with the given number, or null when the image does not carry it.
		 */
		public Object getTag(int number) {
			return tags.get(number);
		}
	}
}

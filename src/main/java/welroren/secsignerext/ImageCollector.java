package welroren.secsignerext;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The images of a multi-page document in page order, for {@link ImagePdfBuilder}: one page per image.
 */
public class ImageCollector {

	private final List<RenderedImage> images = new ArrayList<>();

	/**
	 * Adds an image as the next page.
	 */
	public void add(RenderedImage image) {
		images.add(image);
	}

	/**
	 * The images in the order they were added; the list cannot be changed.
	 */
	public List<RenderedImage> getImages() {
		return Collections.unmodifiableList(images);
	}
}

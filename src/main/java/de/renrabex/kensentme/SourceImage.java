package de.renrabex.kensentme;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The picture of the project, the camera moves over it.
 */
public class SourceImage {

	/**
	 * The loaded picture.
	 */
	private BufferedImage image;

	/**
	 * Constructor getting the loaded picture.
	 * 
	 * @param image
	 *            The picture.
	 */
	public SourceImage(BufferedImage image) {
		this.image = image;
	}

	/**
	 * @return Width of the picture in pixels.
	 */
	public int getWidth() {
		return image.getWidth();
	}

	/**
	 * @return Height of the picture in pixels.
	 */
	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * Extract a part of the picture scaled to the given size. Whatever of the
	 * part lies outside the picture stays black.
	 * 
	 * @param rect
	 *            Part of the picture in picture coordinates.
	 * @param width
	 *            Width of the new image.
	 * @param height
	 *            Height of the new image.
	 * @param fast
	 *            Fast scaling for the screen, otherwise smooth scaling.
	 * @return New image of the part.
	 */
	public BufferedImage extractPart(Rectangle rect, int width, int height, boolean fast) {
		// A new TYPE_INT_RGB image starts all black, which is what leaves area outside the picture
		// black.
		BufferedImage part = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = part.createGraphics();
		if (fast) {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		} else {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
		// The source rectangle is scaled onto the whole target. For example, rect (50,0,100,100)
		// into 50x50 halves it, so picture columns 50..99 land on 0..24 and the rest stays black.
		graphics.drawImage(image, 0, 0, width, height, rect.x, rect.y, rect.x + rect.width,
				rect.y + rect.height, null);
		graphics.dispose();
		return part;
	}

	/**
	 * Paint the part of the picture under the event's area.
	 * 
	 * @param viewPort
	 *            Current view port.
	 * @param event
	 *            Paint event.
	 */
	public void paint(ViewPort viewPort, PaintEvent event) {
		// Only the area being repainted is converted and rendered, not the whole view.
		Rectangle rect = viewPort.convertRectangleFromScreen(event.x, event.y, event.width, event.height);
		BufferedImage part = extractPart(rect, event.width, event.height, true);
		// The masks match the RGB layout of the ints from getRGB, so pixels are copied without
		// conversion and the alpha byte is ignored.
		ImageData data = new ImageData(event.width, event.height, 32, new PaletteData(0xFF0000,
				0x00FF00, 0x0000FF));
		int[] row = new int[event.width];
		for (int y = 0; y < event.height; y++) {
			// Copying row by row needs only one buffer of event.width ints.
			part.getRGB(0, y, event.width, 1, row, 0, event.width);
			data.setPixels(0, y, event.width, row, 0);
		}
		Image partImage = new Image(event.display, data);
		event.gc.drawImage(partImage, event.x, event.y);
		// The SWT image holds system resources and is drawn already, so it is disposed at once.
		partImage.dispose();
	}
}

/*
 * Checks ViewPort with a 400x300 view over a 1600x1200 picture: zoom limits, conversions between
 * screen and picture coordinates, clamping of the position, and that a clone keeps its own view
 * size.
 */
package de.renrabex.kensentme;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.Test;

/**
 * Zoom and conversion between screen and picture coordinates.
 */
public class ViewPortTest {

	@Test
	public void zoomScalesAndConvertsBetweenScreenAndPicture() {
		ViewPort viewPort = new ViewPort(new Point(400, 300), new Point(1600, 1200));
		assertEquals(5, viewPort.getMaxZoom());
		viewPort.setZoom(2);
		assertEquals(800, viewPort.getVisibleWidth());
		viewPort.setPositionX(101);
		// At zoom 2, 10 screen pixels are 20 picture pixels; 120 = 100 + 20 shows that position
		// 101 is expected to be held at 100.
		assertEquals(new Point(120, 40), viewPort.convertPositionFromScreen(10, 20));
		// Back to the screen: (120 - 100) / 2 = 10, 40 / 2 = 20, 200 / 2 = 100 and 100 / 2 = 50.
		assertEquals(new Rectangle(10, 20, 100, 50), viewPort.convertRectangleToScreen(new Rectangle(120, 40, 200, 100)));
		assertEquals(new Rectangle(120, 40, 200, 100), viewPort.convertRectangleFromScreen(10, 20, 100, 50));
	}

	@Test
	public void zoomAndPositionStayWithinThePicture() {
		ViewPort viewPort = new ViewPort(new Point(400, 300), new Point(1600, 1200));
		viewPort.setZoom(99);
		assertEquals(5, viewPort.getZoom());
		viewPort.zoomOut();
		viewPort.setPositionX(5000);
		viewPort.setPositionY(-10);
		// After zooming out from 5 the view covers the whole picture in both directions, so both
		// coordinates clamp to 0.
		assertEquals(new Point(0, 0), viewPort.getPosition());
		viewPort.setZoom(0);
		assertEquals(1, viewPort.getZoom());
		viewPort.setPositionX(5000);
		// At zoom 1 the view shows 400 of the 1600 pixels, so x clamps at 1600 - 400 = 1200.
		assertEquals(1200, viewPort.getPosition().x);
	}

	@Test
	public void copyKeepsItsOwnViewSizeAndAnEmptyViewStillZooms() {
		ViewPort viewPort = new ViewPort(new Point(400, 300), new Point(1600, 1200));
		ViewPort copy = viewPort.clone();
		viewPort.setViewWidth(100);
		assertEquals(400, copy.getVisibleWidth());
		viewPort.setViewWidth(0);
		viewPort.setViewHeight(0);
		viewPort.zoomIn();
		// The zoom is expected to go from 1 to 2 even though the view has no size.
		assertEquals(2, viewPort.getZoom());
	}
}

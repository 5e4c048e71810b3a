package de.renrabex.kensentme;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Rectangle calculated by start and end points, that could move around and
 * change the size.
 */
public class Dragtangle {

	/**
	 * Start point.
	 */
	private Point start;
	
	/**
	 * End point.
	 */
	private Point end;
	
	/**
	 * Global settings.
	 */
	private Settings settings;

	/**
	 * Constructor getting the start and end points. The end point may lie on
	 * either side of the start point.
	 * 
	 * @param settings
	 *            Settings object needed for the aspect ratio.
	 * @param startX
	 *            First x coordinate.
	 * @param startY
	 *            First y coordinate.
	 * @param endX
	 *            Second x coordinate.
	 * @param endY
	 *            Second y coordinate.
	 */
	public Dragtangle(Settings settings, int startX, int startY, int endX,
			int endY) {
		// start is the anchor that setEnd keeps fixed; end is the point that follows the pointer.
		this.settings = settings;
		start = new Point(startX, startY);
		end = new Point(endX, endY);
	}

	/**
	 * Change the position by a given difference.
	 * 
	 * @param diffX
	 *            Difference in x direction
	 * @param diffY
	 *            Difference in y direction
	 * @return Union of old and new rectangle.
	 */
	public Rectangle move(int diffX, int diffY) {
		// Both points shift by the same amount, so the size is unchanged. The union of the old and
		// new rectangles is returned for redrawing.
		Rectangle oldRect = getRectangle();
		start.x += diffX;
		start.y += diffY;
		end.x += diffX;
		end.y += diffY;
		return getRectangle().union(oldRect);
	}

	/**
	 * Keep the start point, but change the end point. This is achieved by
	 * keeping a settings' aspect ratio while using the x values as pivot.
	 * 
	 * @param endX
	 *            End x coordinate.
	 * @param endY
	 *            End y coordinate, only used to decide whether the end lies
	 *            above or below the start.
	 * @return Union of old and new rectangles.
	 */
	public Rectangle setEnd(int endX, int endY) {
		Rectangle oldRect = getRectangle();
		// Width drives the height, truncated to int. For example, with aspect 1.5, a width of 300
		// gives a height of 200.
		int absHeight = (int) (Math.abs(endX - start.x) / settings.getAspect());
		// endY only picks up or down; a value equal to start.y counts as down.
		if (endY < start.y) {
			endY = start.y - absHeight;
		} else {
			endY = start.y + absHeight;
		}
		end.x = endX;
		end.y = endY;
		return getRectangle().union(oldRect);
	}
	
	/**
	 * Get a rectangle object for the start and end point.
	 * @return Rectangle object.
	 */
	public Rectangle getRectangle() {
		// The rectangle is normalized so width and height are never negative, whichever corner
		// start is.
		Rectangle rect = new Rectangle(0, 0, 0, 0);
		if (start.x < end.x) {
			rect.x = start.x;
			rect.width = end.x - start.x;
		} else {
			rect.x = end.x;
			rect.width = start.x - end.x;
		}
		if (start.y < end.y) {
			rect.y = start.y;
			rect.height = end.y - start.y;
		} else {
			rect.y = end.y;
			rect.height = start.y - end.y;
		}
		return rect;
	}
}

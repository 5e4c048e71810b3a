/*
 * Maps between screen pixels and image pixels for a view showing part of an image at an integer
 * zoom, where one screen pixel covers zoom image pixels. position is the view's top-left and
 * viewSize its extent, both in image pixels, so a zoom change rescales viewSize and recentres
 * position. The setters keep position a multiple of zoom and inside the image. The difference
 * methods compare with an earlier state, which clone can snapshot.
 */
package de.renrabex.kensentme;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class ViewPort {

	/**
	 * Kept by setPositionX and setPositionY as a non-negative multiple of zoom.
	 */
	protected Point position = new Point(0, 0);
	protected Point imageSize;
	/**
	 * Measured in image pixels, not screen pixels: setZoom multiplies it by the zoom ratio.
	 */
	protected Point viewSize;
	/**
	 * Image pixels per screen pixel; setZoom keeps it at least 1.
	 */
	protected int zoom = 1;

	public ViewPort(Point setViewSize, Point setImageSize) {
		viewSize = setViewSize;
		imageSize = setImageSize;
	}

	public int convertDistanceFromScreen(int distance) {
		return distance * zoom;
	}

	public int convertDistanceToScreen(int distance) {
		// Integer division truncates: at zoom 3, a distance of 10 becomes 3.
		return distance / zoom;
	}

	public Point convertPositionFromScreen(Point srcPosition) {
		return convertPositionFromScreen(srcPosition.x, srcPosition.y);
	}

	public Point convertPositionFromScreen(int x, int y) {
		Point desPosition = new Point(0, 0);
		desPosition.x = position.x + x * zoom;
		desPosition.y = position.y + y * zoom;
		return desPosition;
	}

	public Point convertPositionToScreen(Point srcPosition) {
		Point desPosition = new Point(0, 0);
		desPosition.x = (srcPosition.x - position.x) / zoom;
		desPosition.y = (srcPosition.y - position.y) / zoom;
		return desPosition;
	}

	public Rectangle convertRectangleFromScreen(int x, int y, int width, int height) {
		Rectangle desRect = new Rectangle(0, 0, 0, 0);
		Point pos = convertPositionFromScreen(new Point(x, y));
		desRect.x = pos.x;
		desRect.y = pos.y;
		desRect.width = convertDistanceFromScreen(width);
		desRect.height = convertDistanceFromScreen(height);
		return desRect;
	}

	public Rectangle convertRectangleFromScreen(Rectangle srcRect) {
		return convertRectangleFromScreen(srcRect.x, srcRect.y, srcRect.width, srcRect.height);
	}

	public Rectangle convertRectangleToScreen(Rectangle srcRect) {
		Rectangle desRect = new Rectangle(0, 0, 0, 0);
		Point pos = convertPositionToScreen(new Point(srcRect.x, srcRect.y));
		desRect.x = pos.x;
		desRect.y = pos.y;
		desRect.width = convertDistanceToScreen(srcRect.width);
		desRect.height = convertDistanceToScreen(srcRect.height);
		return desRect;
	}

	public Point getPosition() {
		return position;
	}

	public int getVisibleWidth() {
		return Math.min(imageSize.x, viewSize.x);
	}

	public int getVisibleHeight() {
		return Math.min(imageSize.y, viewSize.y);
	}

	public int getZoom() {
		return zoom;
	}

	public void zoomIn() {
		setZoom(zoom + 1);
	}

	public void zoomOut() {
		setZoom(zoom - 1);
	}

	public void setZoom(int newZoom) {
		// The centre is taken before anything changes, so the same image point stays in the
		// middle. At position 1000 with a view 400 wide, zooming 1 to 2 gives centre 1200, a view
		// 800 wide, and position 800, if the image is wide enough.
		Point center = new Point(position.x + getVisibleWidth() / 2, position.y + getVisibleHeight() / 2);
		newZoom = Math.max(1, newZoom);
		newZoom = Math.min(getMaxZoom(), newZoom);

		// The view is resized before zoom changes, so this snap uses the old zoom; the recentring
		// below snaps with the new one.
		setViewWidth(viewSize.x * newZoom / zoom);
		setViewHeight(viewSize.y * newZoom / zoom);

		zoom = newZoom;
		setPositionX(center.x - getVisibleWidth() / 2);
		setPositionY(center.y - getVisibleHeight() / 2);
	}

	public int getMaxZoom() {
		// viewSize / zoom is the view size in screen pixels. For an image of 2000x1000 and a view
		// of 500x500 at zoom 1, this gives max(4, 2) + 1 = 5.
		return Math.max(imageSize.x / Math.max(1, viewSize.x / zoom), imageSize.y / Math.max(1, viewSize.y / zoom)) + 1;
	}

	public void setPositionX(int x) {
		// Snaps down to a multiple of zoom (at zoom 3, 10 becomes 9). The clamp to 0 comes last,
		// so an image narrower than the view pins position at 0.
		x -= x % zoom;
		x = Math.min(x, imageSize.x - viewSize.x);
		x = Math.max(x, 0);
		position.x = x;
	}

	public void setPositionY(int y) {
		y -= y % zoom;
		y = Math.min(y, imageSize.y - viewSize.y);
		y = Math.max(y, 0);
		position.y = y;
	}

	public void setViewWidth(int width) {
		width = Math.max(width, 0);
		
		viewSize.x = width;
		// Position is re-clamped because a wider view leaves less room to scroll.
		setPositionX(position.x);
	}

	public void setViewHeight(int height) {
		height = Math.max(height, 0);
		
		viewSize.y = height;
		setPositionY(position.y);
	}
	
	public Point getPositionDifference(Point oldPosition) {
		Point difference = new Point(0, 0);
		difference.x = position.x - oldPosition.x;
		difference.y = position.y - oldPosition.y;
		return difference;
	}

	public int getZoomDifference(int oldZoom) {
		return zoom - oldZoom;
	}
	
	@Override
	public ViewPort clone() {
		// The clone gets its own view size and position but shares the imageSize Point with this
		// viewport.
		ViewPort clone = new ViewPort(new Point(viewSize.x, viewSize.y), imageSize);
		clone.position.x = position.x;
		clone.position.y = position.y;
		clone.zoom = zoom;
		return clone;
	}
}

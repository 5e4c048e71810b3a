/*
 * Keeps an ordered list of key rectangles (nodes) and turns them into a list of camera rectangles,
 * one per video frame. Every addNode or removeNode flags the head node as first and rebuilds the
 * frames through updateFrames. updateFrames splits the nodes into segments at stop nodes,
 * interpolates between neighbours with the weights from splineWeight, and holds each stop node for
 * its stop time. When shaking is on, addShake offsets each emitted rectangle using a table and a
 * running time that all frames share. paint draws frame corners and nodes, and save and load write
 * and read numbered node files in a track folder.
 */
package de.renrabex.kensentme;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class Track {

	/**
	 * Ordered key nodes; the head is flagged first by addNode and removeNode.
	 */
	private LinkedList<Node> nodes = new LinkedList<Node>();
	/**
	 * Output of updateFrames. Without shake, a held stop reuses the node's own Rectangle object
	 * for every frame of the hold, and paint relies on that to draw it once.
	 */
	private LinkedList<Rectangle> frames = new LinkedList<Rectangle>();
	private Settings settings;

	/**
	 * Offsets scaled by the shake strength in addShake; x and y read this same table at different
	 * speeds.
	 */
	private double[] shakeFactors = new double[]{
		-0.12,-0.2,-0.24,-0.2,-0.2,-0.16,-0.12,-0.08,0.0,0.04,0.12,0.08,0.04,0.04,0.0,0.04,0.12,0.16,0.24,0.2,0.2,0.16,0.12,-0.04,
		-0.16,-0.32,-0.4,-0.4,-0.44,-0.44,-0.44,-0.4,-0.36,-0.28,-0.24,-0.2,-0.16,-0.12,-0.04,-0.04,-0.04,0.0,0.0,0.04,0.08,0.16,0.2,
		0.0,-0.16,-0.32,-0.4,-0.36,-0.36,-0.32,-0.28,-0.28,-0.28,-0.24,-0.24,-0.24,-0.24,-0.24,-0.24,-0.24,-0.24,-0.24,-0.2,-0.2,-0.16,-0.12,-0.04,
		0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.04,0.04,0.04,0.0,0.0,0.0,-0.04,-0.08,-0.12,-0.16,-0.12,-0.04,0.04,0.12,0.16,0.24,
		0.32,0.32,0.2,0.12,0.0,-0.12,-0.24,-0.36,-0.44,-0.52,-0.48,-0.44,-0.4,-0.36,-0.32,-0.24,-0.16,-0.08,0.0,0.08,0.16,0.28,0.36,0.28,
		0.2,0.12,0.04,0.04,0.0,0.0,0.0,-0.04,-0.08,-0.08,-0.12,-0.12,-0.16,-0.16,-0.16,-0.2,-0.24,-0.28,-0.32,-0.32,-0.32,-0.28,-0.28,-0.24,
		-0.2,-0.12,-0.08,-0.08,-0.04,-0.04,0.0,0.0,0.04,0.04,0.08,0.12,0.12,0.16,0.2,0.2,0.2,0.2,0.24,0.16,0.12,0.04,0.0,0.04,
		0.04,0.08,0.12,0.08,0.04,0.0,-0.04,-0.08,-0.12,-0.2,-0.24,-0.24,-0.2,-0.2,-0.16,-0.08,0.0,0.12,0.2,0.32,0.4,0.48,0.56,0.6,
		0.6,0.6,0.6,0.6,0.6,0.56,0.48,0.4,0.32,0.2,0.08,0.0,-0.12,-0.24,-0.32,-0.4,-0.48,-0.52,-0.6,-0.68,-0.76,-0.8,-0.76,-0.72,
		-0.64,-0.6,-0.56,-0.52,-0.48,-0.44,-0.4,-0.36,-0.32,-0.28,-0.2,-0.04,0.12,0.28,0.4,0.48,0.6,0.68,0.8,0.88,0.96,1.0,0.92,0.8,
		0.72,0.6,0.48,0.4,0.28,0.2,0.16,0.12,0.08,0.08,0.04,0.0,-0.04,-0.04,-0.08,-0.08,-0.08,-0.08,-0.08,-0.08,-0.12,-0.16,-0.16,-0.2,
		-0.16,-0.08,-0.04,0.04,0.08,0.04,0.0,0.0,-0.04,-0.08,-0.12
	};
	/**
	 * Seconds of shake time used so far. It advances once per shaken frame and is never reset, so
	 * a rebuild continues from the phase the previous one reached.
	 */
	private double shakeTime = 0.0;

	public Track(Settings setSettings) {
		settings = setSettings;
	}

	public void addNode(Rectangle rect) {
		addNode(new Node(rect));
	}

	public void addNode(Node node) {
		nodes.add(node);
		if (!nodes.getFirst().isFirst()) {
			nodes.getFirst().setFirst(true);
		}
		updateFrames();
	}

	public void removeNode(Node currentNode) {
		nodes.remove(currentNode);
		// The empty check is needed because getFirst on an empty LinkedList throws, for example
		// after the last node is removed. A removed head is replaced by the next node, which gets
		// the first flag.
		if (!nodes.isEmpty() && !nodes.getFirst().isFirst()) {
			nodes.getFirst().setFirst(true);
		}
		updateFrames();
	}

	public void updateFrames() {
		frames.clear();

		// Each pass builds one segment of control points, from startIndex up to the next stop node
		// or the end of the list.
		int startIndex = 0;
		while (startIndex < nodes.size()) {
			ArrayList<Node> points = new ArrayList<Node>();

			int i;
			for (i = startIndex; i < nodes.size(); i++) {
				final Node node = nodes.get(i);

				// A segment opens with a padding point. For a first, moving, non-stop node that
				// point is the last node, so a looping track curves in from its end; otherwise the
				// node is doubled.
				if (points.size() == 0) {
					if (node.isFirst() && node.isMove() && node.isStop() == false) {
						points.add(nodes.getLast());
					} else {
						points.add(node);
					}
				}

				points.add(node);
				// A stop node ends the segment, doubled as trailing padding. It also starts the
				// next segment (startIndex = i, not i + 1), so its hold is emitted there as that
				// segment's first node.
				if (node.isStop() && i != startIndex) {
					points.add(node);
					startIndex = i;
					break;
				} else if (node == nodes.getLast()) {
					if (nodes.getFirst().isMove()) {
						points.add(nodes.getFirst());
						if (nodes.getFirst().isStop()) {
							points.add(nodes.getFirst());
						} else {
							if (nodes.size() > 1) {
								points.add(nodes.get(1));
							} else {
								points.add(nodes.getLast());
							}
						}
					} else {
						points.add(node);
					}
					startIndex = i + 1;
					break;
				}
			}

			// Points 0 and size-1 are only padding. Point i with i > 1 gets move frames
			// interpolated from points i-2..i+1. At fps 25 with a 2 s move, 50 frames run t =
			// 0.02..1.0, ending exactly on point i, and point i-1 is not repeated.
			for (i = 1; i < points.size() - 1; i++) {
				final Node node = points.get(i);
				if (i > 1) {
					int moveFrameCount = (int) (node.getMoveDuration() * settings.getFps());
					for (int j = 1; j <= moveFrameCount; j++) {
						addFrame(points, i, (double) j / moveFrameCount);
					}
				}

				// Only a segment's first real node can hold. A 1.5 s stop at fps 20 gives 30
				// frames of its rectangle, each copied and shaken when shaking is on.
				if (node.isStop() && i == 1) {
					int stopFrameCount = (int) (node.getStopDuration() * settings.getFps());
					for (int j = 1; j <= stopFrameCount; j++) {
						if (settings.isShake()) {
							Rectangle srcRect = node.getRectangle();
							Rectangle rect = new Rectangle(srcRect.x, srcRect.y, srcRect.width, srcRect.height);
							addShake(rect);
							frames.add(rect);
						} else {
							frames.add(node.getRectangle());
						}
					}
				}
			}
		}
	}

	/**
	 * Emits one frame between points i-1 and i at parameter t in (0,1]. It blends x, y, width and
	 * height separately over points i-2..i+1, then rounds each to int.
	 */
	protected void addFrame(ArrayList<Node> points, int i, double t) {
		double x = 0.0;
		double y = 0.0;
		double width = 0.0;
		double height = 0.0;

		for (int j = -2; j <= 1; j++) {
			double splineFactor = splineWeight(j, t);
			Rectangle srcRect = points.get(i + j).getRectangle();
			x += splineFactor * srcRect.x;
			y += splineFactor * srcRect.y;
			width += splineFactor * srcRect.width;
			height += splineFactor * srcRect.height;
		}
		Rectangle rect = new Rectangle(
			(int) Math.round(x), (int) Math.round(y),
			(int) Math.round(width), (int) Math.round(height));

		if (settings.isShake()) {
			addShake(rect);
		}
		frames.add(rect);
	}

	// Catmull-Rom weight of the control point at offset i (-2..1) for parameter t
	protected double splineWeight(int i, double t) {
		// The weights sum to 1 for every t. At t=0 they are 0,1,0,0, so the result is point i-1;
		// at t=1 they are 0,0,1,0, giving point i. Any other offset gets 0.
		switch (i) {
			case -2:
				return ((-t + 2) * t - 1) * t / 2;
			case -1:
				return ((3 * t - 5) * t * t + 2) / 2;
			case 0:
				return ((-3 * t + 4) * t + 1) * t / 2;
			case 1:
				return (t - 1) * t * t / 2;
		}
		return 0;
	}

	// Offsets the rectangle by the shake table, x and y running at different periods
	private void addShake(Rectangle rect) {
		double shakeDurationX = 5.0, shakeDurationY = 3.5;
		// The index is the fraction of the period times the table length; the +0.5 starts y half a
		// table ahead. At shakeTime 2.5, x sits at half the table and y at about 0.21 of it
		// (2.5/3.5 + 0.5 = 1.21, taken modulo the length).
		int shakeIndexX = (int) (shakeTime / shakeDurationX * shakeFactors.length);
		int shakeIndexY = (int) ((shakeTime / shakeDurationY + 0.5) * shakeFactors.length);

		// Compound assignment truncates the scaled offset to int, so offsets under one pixel
		// vanish.
		rect.x += shakeFactors[shakeIndexX % shakeFactors.length] * settings.getShakeStrength();
		rect.y += shakeFactors[shakeIndexY % shakeFactors.length] * settings.getShakeStrength();
		// Each call uses up one frame's time, so the shake depends on how many shaken frames came
		// before.
		shakeTime += 1.0 / settings.getFps();
	}

	public void paint(ViewPort viewPort, PaintEvent event) {
		// The repainted screen area, in image coordinates, passed to each node's paint.
		final Rectangle dirtyRect = viewPort.convertRectangleFromScreen(event.x, event.y, event.width, event.height);

		event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_DARK_RED));
		Rectangle oldFrame = null;
		for (Rectangle frame : frames) {
			// The identity check skips a frame that is the same object as the one before, so an
			// unshaken hold draws its corners once.
			if (oldFrame == null || oldFrame != frame) {
				final Rectangle screenRect = viewPort.convertRectangleToScreen(frame);
				event.gc.drawPoint(screenRect.x, screenRect.y);
				event.gc.drawPoint(screenRect.x + screenRect.width, screenRect.y);
				event.gc.drawPoint(screenRect.x, screenRect.y + screenRect.height);
				event.gc.drawPoint(screenRect.x + screenRect.width, screenRect.y + screenRect.height);

				oldFrame = frame;
			}
		}

		for (Node node : nodes) {
			node.paint(viewPort, event, dirtyRect);
		}
	}

	public Node getNodeAt(Point position) {
		Node smallestNode = null;
		for (Node node : nodes) {
			// Keeps the narrowest containing rectangle, so a small node inside a larger one can be
			// picked. On equal widths the earlier node wins; null means no node contains the
			// point.
			if (node.getRectangle().contains(position)) {
				if (smallestNode == null || smallestNode.getRectangle().width > node.getRectangle().width) {
					smallestNode = node;
				}
			}
		}

		return smallestNode;
	}

	public LinkedList<Rectangle> getFrames() {
		// This is the live list, which each updateFrames clears and refills.
		return frames;
	}

	public void correctAspect() {
		for (Node node : nodes) {
			// Frames are not rebuilt here; the next updateFrames call picks up the changed
			// rectangles.
			node.correctAspect(settings.getAspect());
		}
	}

	public boolean save() {
		File destFolder = new File(settings.getPath() + File.separator + "track");
		destFolder.mkdir();

		// Existing node files are deleted first, so a shorter track leaves no higher-numbered
		// files that load would pick up.
		for (File file : destFolder.listFiles()) {
			if (file.getName().toLowerCase().startsWith("node_")) {
				file.delete();
			}
		}

		int i = 0;
		for (Node node : nodes) {
			// Files are numbered node_0.txt, node_1.txt, and so on, in list order. The first
			// failed write returns false, and the files written before it stay on disk.
			if (!node.save(new File(destFolder.getAbsolutePath() + File.separator + "node_" + i + ".txt"))) {
				return false;
			}
			i++;
		}
		return true;
	}

	public boolean load() {
		File destFolder = new File(settings.getPath() + File.separator + "track");
		int i = 0;
		boolean found;
		// Looks for node_0.txt, node_1.txt, and so on, matching case-insensitively, and stops at
		// the first missing number. Loaded nodes are appended to the current list.
		do {
			found = false;
			for (File file : destFolder.listFiles()) {
				if (file.getName().equalsIgnoreCase("node_" + i + ".txt")) {
					Node node = new Node(new Rectangle(0, 0, 0, 0));
					if (!node.load(file)) {
						return false;
					}

					// The move flag is saved before addNode and put back after it, so the loaded
					// value survives whatever addNode does to the node, such as flagging it first.
					boolean move = node.isMove();
					addNode(node);
					node.setMove(move);

					i++;
					found = true;
					break;
				}
			}
		} while (found);
		return true;
	}
}

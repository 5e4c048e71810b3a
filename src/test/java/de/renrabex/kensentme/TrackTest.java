/*
 * Checks that Dragtangle keeps the aspect ratio while drawing, and checks Track's frame list for
 * two nodes at 10 fps. The move between the nodes gives 100 frames, and stops and a moving first
 * node add more. It also checks that removing nodes updates which node is first.
 */
package de.renrabex.kensentme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.Before;
import org.junit.Test;

/**
 * Nodes drawn with the project's aspect ratio and the camera path
 * built from them.
 */
public class TrackTest {

	private Settings settings;
	private Track track;
	private Node first;
	private Node second;

	@Before
	public void setUp() {
		settings = new Settings();
		settings.setFps(10);
		track = new Track(settings);
		first = new Node(new Rectangle(0, 0, 40, 30));
		second = new Node(new Rectangle(100, 100, 80, 60));
		track.addNode(first);
		track.addNode(second);
	}

	@Test
	public void dragtangleKeepsTheAspectRatio() {
		Dragtangle dragtangle = new Dragtangle(settings, 100, 100, 100, 100);
		dragtangle.setEnd(40, 200);
		// From (100,100) to (40,200) the width is 60 and the height 45 (the 4:3 ratio the default
		// settings give), going down from y 100. Then to (220,0) the width is 120 and the height
		// 90, so the top is 100 - 90 = 10 before the move by 5.
		assertEquals(new Rectangle(40, 100, 60, 45), dragtangle.getRectangle());
		dragtangle.setEnd(220, 0);
		dragtangle.move(5, 5);
		assertEquals(new Rectangle(105, 15, 120, 90), dragtangle.getRectangle());
	}

	@Test
	public void cameraMovesFromTheFirstToTheLastNode() {
		assertTrue(first.isFirst());
		assertEquals(100, track.getFrames().size());
		assertEquals(new Rectangle(100, 100, 80, 60), track.getFrames().getLast());
		Rectangle start = track.getFrames().getFirst();
		// The first frame is only near the first node, not equal to it.
		assertTrue(start.x < 5 && start.width < 45);
		// (150,150) lies inside the second node's 100..180 by 100..160 rectangle.
		assertSame(second, track.getNodeAt(new Point(150, 150)));
	}

	@Test
	public void stopsHoldTheNodeForTheirDuration() {
		second.setStop(true);
		second.setStopDuration(2);
		first.setStop(true);
		first.setStopDuration(1);
		track.updateFrames();
		// Frames 0..9 hold the first node for 1 s, 10..109 are the move, and 110..129 hold the
		// second node for 2 s.
		assertEquals(10 + 100 + 20, track.getFrames().size());
		assertEquals(first.getRectangle(), track.getFrames().get(9));
		assertEquals(second.getRectangle(), track.getFrames().get(110));
	}

	@Test
	public void movingFirstNodeLoopsBackToIt() {
		first.setMove(true);
		first.setMoveDuration(5);
		track.updateFrames();
		// The first node's move adds 5 s at 10 fps, 50 frames going back from the second node, so
		// the list ends on the first rectangle.
		assertEquals(100 + 50, track.getFrames().size());
		assertEquals(first.getRectangle(), track.getFrames().getLast());
	}

	@Test
	public void correctAspectFollowsANewResolution() {
		settings.setSize(1280, 720);
		track.correctAspect();
		// At 16:9 the 80-wide node keeps its x, y and width, and its height becomes 80 * 9 / 16 =
		// 45.
		assertEquals(new Rectangle(100, 100, 80, 45), second.getRectangle());
	}

	@Test
	public void removingTheOnlyNodeLeavesAnEmptyTrack() {
		track.removeNode(first);
		assertTrue(second.isFirst());
		track.removeNode(second);
		assertEquals(0, track.getFrames().size());
		// With no nodes the frame list is empty and no point hits a node.
		assertNull(track.getNodeAt(new Point(150, 150)));
		track.addNode(first);
		assertTrue(first.isFirst());
	}
}

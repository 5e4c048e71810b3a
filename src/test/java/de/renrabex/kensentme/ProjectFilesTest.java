/*
 * Saves a project's settings and track to a temporary folder and loads them back into fresh
 * objects. It also checks that loading returns false, rather than throwing, for a folder with no
 * project, for a node file lacking fields and for a properties file with a malformed escape.
 */
package de.renrabex.kensentme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.graphics.Rectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A project saved to its folder loads back the same.
 */
public class ProjectFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedProjectLoadsBackWithItsNodesAndFrames() {
		Settings settings = new Settings();
		settings.setPath(folder.getRoot().getPath());
		settings.setSize(320, 240);
		settings.setFps(12);
		settings.setAperture(true);
		settings.setSourceImage("/pictures/alps.png");
		Track track = new Track(settings);
		track.addNode(new Rectangle(10, 10, 40, 30));
		Node stop = new Node(new Rectangle(200, 50, 80, 60));
		stop.setStop(true);
		stop.setStopDuration(1.5);
		track.addNode(stop);
		// Both saves must succeed; && skips track.save() if saving the settings fails, and the
		// assertion fails either way.
		assertTrue(settings.saveProject() && track.save());

		Settings loadedSettings = new Settings();
		loadedSettings.setPath(folder.getRoot().getPath());
		Track loadedTrack = new Track(loadedSettings);
		assertTrue(loadedSettings.loadProject() && loadedTrack.load());
		assertEquals(320, loadedSettings.getWidth());
		assertEquals(12.0, loadedSettings.getFps(), 0);
		assertTrue(loadedSettings.isAperture());
		assertEquals("/pictures/alps.png", loadedSettings.getSourceImage());
		// At 12 fps the 1.5 s stop adds 18 frames to the 120 frames of the move between the two
		// nodes.
		assertEquals(120 + 18, loadedTrack.getFrames().size());
		// Comparing the whole frame lists checks both node rectangles and the durations that shape
		// the path.
		assertEquals(track.getFrames(), loadedTrack.getFrames());
	}

	@Test
	public void folderWithoutProjectOrWithBrokenNodeDoesNotLoad() throws IOException {
		Settings settings = new Settings();
		settings.setPath(folder.getRoot().getPath());
		// The folder is still empty here, so there is no settings file to read.
		assertFalse(settings.loadProject());

		File nodeFile = folder.newFile("node_0.txt");
		try (FileWriter writer = new FileWriter(nodeFile)) {
			// Only x and y are written, and the test expects the absence of the other fields to
			// fail the load.
			writer.write("x=1\ny=2\n");
		}
		assertFalse(new Node(new Rectangle(0, 0, 0, 0)).load(nodeFile));

		// A hand-typed Windows path is a malformed unicode escape, for the settings and a node alike
		try (FileWriter writer = new FileWriter(folder.newFile("settings.txt"))) {
			writer.write("sourceImage=C:\\users\\pic.png\n");
		}
		assertFalse(settings.loadProject());
		// The same file passed to Node.load must fail too, read as a node file with the bad
		// escape.
		assertFalse(new Node(new Rectangle(0, 0, 0, 0)).load(new File(folder.getRoot(), "settings.txt")));
	}
}

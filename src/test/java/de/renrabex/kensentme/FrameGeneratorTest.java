/*
 * Tests that run a FrameGenerator over a two-node track at 64x48 and 5 fps in a temporary project
 * folder, then read back the JPEG frames and the AVI it writes. The last node's move duration of 2
 * at 5 fps matches the 10 frames each run is expected to produce. The pictures are plain gray, so
 * the tests check only sizes, counts and brightness, not content.
 */
package de.renrabex.kensentme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.Rectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.monte.media.avi.AVIInputStream;

/**
 * The camera path rendered as JPEG frames and as an MJPEG AVI.
 */
public class FrameGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Settings settings;
	private Track track;
	private Node last;

	@Before
	public void setUp() {
		settings = new Settings();
		settings.setPath(folder.getRoot().getPath());
		settings.setSize(64, 48);
		settings.setFps(5);
		track = new Track(settings);
		track.addNode(new Rectangle(0, 0, 40, 30));
		last = new Node(new Rectangle(40, 30, 80, 60));
		last.setMoveDuration(2);
		track.addNode(last);
	}

	/**
	 * Picture of one gray value.
	 */
	private SourceImage picture(int gray) {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 160; x++) {
				// gray * 0x010101 copies the value into red, green and blue, e.g. 200 gives
				// 0xC8C8C8.
				image.setRGB(x, y, gray * 0x010101);
			}
		}
		return new SourceImage(image);
	}

	/**
	 * Generate and wait for all generator threads.
	 */
	private void generate(SourceImage sourceImage, boolean createMovie) throws InterruptedException {
		FrameGenerator generator = new FrameGenerator(settings, sourceImage, track);
		// The starter runs inside its own group, so threads it creates fall into the same group by
		// default and enumerate can find them; joining only the starter would miss them.
		ThreadGroup group = new ThreadGroup("generator");
		Thread starter = new Thread(group, () -> generator.generate(createMovie));
		starter.start();
		starter.join();
		Thread[] threads = new Thread[8];
		for (int i = group.enumerate(threads) - 1; i >= 0; i--) {
			threads[i].join();
		}
		// Errors are checked only after every enumerated thread has ended.
		assertFalse(generator.getErrorMessage(), generator.hasErrorMessage());
	}

	@Test
	public void extractPartScalesAndLeavesOutsideBlack() {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 100; y++) {
			for (int x = 50; x < 100; x++) {
				image.setRGB(x, y, 0x0000ff);
			}
		}
		// The part spans x 50..150 of a 100-pixel-wide image and is scaled by half into 50x50.
		// Part x 10 maps to picture x 70, inside the blue half; part x 40 maps to picture x 130,
		// outside the picture and so black. Masking with 0xffffff drops the alpha byte.
		BufferedImage part = new SourceImage(image).extractPart(new Rectangle(50, 0, 100, 100), 50, 50, false);
		assertEquals(50, part.getWidth());
		assertEquals(0x0000ff, part.getRGB(10, 10) & 0xffffff);
		assertEquals(0, part.getRGB(40, 10) & 0xffffff);
	}

	@Test
	public void framesAreWrittenAtTheProjectResolution() throws Exception {
		// A stale frame numbered beyond the new run is expected to be removed before the frames
		// are written.
		File old = new File(folder.getRoot(), "frames/0000099.jpg");
		old.getParentFile().mkdir();
		old.createNewFile();
		generate(picture(200), false);
		assertFalse(old.exists());
		// Frames 0000000 to 0000009 make ten, with the stale one gone.
		assertEquals(10, new File(folder.getRoot(), "frames").list().length);
		BufferedImage frame = ImageIO.read(new File(folder.getRoot(), "frames/0000009.jpg"));
		assertEquals(64, frame.getWidth());
		assertEquals(48, frame.getHeight());
	}

	@Test
	public void apertureBrightensADarkPicture() throws Exception {
		settings.setAperture(true);
		generate(picture(20), false);
		BufferedImage frame = ImageIO.read(new File(folder.getRoot(), "frames/0000000.jpg"));
		// The center pixel's blue channel must rise above 28 from the uniform gray 20.
		assertTrue((frame.getRGB(32, 24) & 0xff) > 28);
	}

	@Test
	public void movieHoldsOneFramePerTrackFrameAlsoOverAnOlderOne() throws Exception {
		generate(picture(100), true);
		// A second run with a move of 1 at 5 fps writes over the first movie, so the file holds 5
		// chunks, not 10 or 15; 1000000 / 5 gives 200000 microseconds per frame.
		last.setMoveDuration(1);
		track.updateFrames();
		generate(picture(100), true);
		AVIInputStream movie = new AVIInputStream(new File(folder.getRoot(), "output.avi"));
		assertEquals(new Dimension(64, 48), movie.getVideoDimension());
		assertEquals(5, movie.getChunkCount(0));
		assertEquals(1000000 / 5, movie.getMicroSecPerFrame());
		movie.close();
	}
}

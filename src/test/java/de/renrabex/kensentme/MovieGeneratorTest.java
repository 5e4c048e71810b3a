/*
 * Runs MovieGenerator once against a real ffmpeg binary on ten black 64x48 frames and once against
 * a missing binary, polling its state from the test thread. The generator works in the background,
 * so each test loops with short sleeps, and the JUnit timeouts end the loops if the expected state
 * never comes.
 */
package de.renrabex.kensentme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ffmpeg runs twice over the frames with the default params.
 */
public class MovieGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void ffmpegEncodesTheFramesInTwoPasses() throws Exception {
		Settings settings = new Settings();
		settings.setPath(folder.getRoot().getPath());
		settings.setSize(64, 48);
		settings.setFps(5);
		settings.setFfmpeg("/usr/bin/ffmpeg");
		File frames = folder.newFolder("frames");
		for (int i = 0; i < 10; i++) {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
					new File(frames, String.format("%07d.jpg", i)));
		}
		File output = new File(folder.getRoot(), "output.mp4");
		MovieGenerator generator = new MovieGenerator(settings);
		generator.generate();
		// Each poll fails at once if an error was reported, instead of waiting for the timeout.
		while (generator.isWorking() || !output.exists()) {
			assertFalse(generator.getErrorMessage(), generator.hasErrorMessage());
			Thread.sleep(50);
		}
		// both passes print their banner
		while (generator.getOutput().split("ffmpeg version", -1).length < 3) {
			Thread.sleep(50);
		}
		String command = generator.getOutput();
		assertTrue(command, command.startsWith("/usr/bin/ffmpeg -threads 0 -r 5.0 -f image2 -i "
				+ frames.getPath() + File.separator + "%07d.jpg -an -pass 1 "));
		// The 5 fps setting appears as 5.0 in both the input rate and the output rate.
		assertTrue(command.contains("-b 3k -bt 3k -r 5.0 -y " + output.getPath()));
		assertTrue(new File(folder.getRoot(), "ffmpeg2pass-0.log").exists());
		assertTrue(output.length() > 0);
	}

	@Test(timeout = 10000)
	public void missingExecutableIsReported() throws Exception {
		Settings settings = new Settings();
		settings.setPath(folder.getRoot().getPath());
		// The path names a file that is never created in the empty temporary folder, so starting
		// the process must fail.
		settings.setFfmpeg(new File(folder.getRoot(), "ffmpeg").getPath());
		MovieGenerator generator = new MovieGenerator(settings);
		generator.generate();
		// The loop ends only when an error is reported; otherwise the 10 s timeout fails the test.
		while (!generator.hasErrorMessage()) {
			Thread.sleep(50);
		}
	}
}

package de.renrabex.kensentme;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes frames as an MJPEG AVI movie, through the AVI container of the Monte
 * Media Library.
 */
public class AVIOutputStream {

	/**
	 * Possible video formats.
	 */
	public enum VideoFormat {
		JPG
	}

	/**
	 * The AVI container.
	 */
	private org.monte.media.avi.AVIOutputStream out;

	/**
	 * Video track, added with the first frame.
	 */
	private int track = -1;

	/**
	 * JPEG writer for the frames and its quality setting.
	 */
	private ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
	/**
	 * Initialised after writer, so this field has to stay declared below it.
	 */
	private ImageWriteParam param = writer.getDefaultWriteParam();

	/**
	 * Frames per second are frame rate / time scale.
	 */
	private int frameRate = 30;
	private int timeScale = 1;

	/**
	 * Constructor getting the movie file, which is overwritten.
	 * 
	 * @param file
	 *            Movie file.
	 * @param format
	 *            Video format of the frames.
	 */
	public AVIOutputStream(File file, VideoFormat format) throws IOException {
		out = new org.monte.media.avi.AVIOutputStream(file);
		// Explicit mode is required before setCompressionQuality may be called, otherwise
		// ImageWriteParam throws IllegalStateException.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	}

	public void setVideoCompressionQuality(float quality) {
		param.setCompressionQuality(quality);
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setTimeScale(int timeScale) {
		this.timeScale = timeScale;
	}

	/**
	 * Write a frame, the first one sets the size of the movie.
	 * 
	 * @param image
	 *            The frame.
	 */
	public void writeFrame(BufferedImage image) throws IOException {
		if (track < 0) {
			// Rate, scale and size are read only here, when the first frame arrives, so the
			// setters must be called before the first writeFrame.
			track = out.addVideoTrack("MJPG", timeScale, frameRate, image.getWidth(), image.getHeight(), 24, 1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream output = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(output);
		writer.write(null, new IIOImage(image, null, null), param);
		// Closing flushes the JPEG into bytes before their size is taken.
		output.close();
		// Every MJPEG frame is a complete JPEG, so each sample is marked as a key frame.
		out.writeSample(track, bytes.toByteArray(), 0, bytes.size(), true);
	}

	/**
	 * Finish and close the movie file.
	 */
	public void close() throws IOException {
		writer.dispose();
		out.close();
	}
}

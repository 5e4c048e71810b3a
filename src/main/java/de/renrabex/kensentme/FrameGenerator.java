/*
 * Renders each frame of a track into a JPEG image, writing either numbered files into a "frames"
 * folder or one MJPEG AVI file. generate starts worker threads that claim frame indices from the
 * shared counter currentFrame through getNextFrame. Each worker crops and scales the frame's
 * rectangle from the source image and, when aperture simulation is on, adjusts its brightness
 * before writing it. The aperture of frame n starts from frame n-1's stored value, so workers
 * exchange results through the synchronized apertures map. Callers poll getCurrentFrame and
 * hasErrorMessage from another thread while the workers run.
 */
package de.renrabex.kensentme;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import org.eclipse.swt.graphics.Rectangle;

public class FrameGenerator {

	private Settings settings;
	private SourceImage sourceImage;
	private Track track;
	private boolean createMovie;

	/**
	 * Index of the next frame to hand out; it stops at the track's frame count, so it also serves
	 * as the progress value.
	 */
	private int currentFrame;
	private String errorMessage;
	/**
	 * Final aperture per frame index, read by the worker that handles the next frame.
	 */
	private Map <Integer, Double> apertures = Collections.synchronizedMap(new HashMap<Integer, Double>());
	private File destFolder;

	
	public FrameGenerator(Settings settings, SourceImage sourceImage, Track track) {
		this.settings = settings;
		this.sourceImage = sourceImage;
		this.track = track;
		
		// Created in the constructor because the folder must exist before any worker opens an
		// output file in it.
		destFolder = new File(settings.getPath()+File.separator+"frames");
		destFolder.mkdir();
	}
	
	public void generate(boolean createMovieSet) {
		createMovie = createMovieSet;
		// An AVI stream takes frames in order through one writer, so movie mode uses a single
		// thread; separate JPEG files can be written by four threads in parallel.
		int maxThreads = createMovie?1:4;
		if (!createMovie) {
			// Clears JPEGs from an earlier run so that no stale frame with a higher index stays
			// next to the new ones.
			for (File file:destFolder.listFiles()) {
				if (file.getName().toLowerCase().endsWith(".jpg")) {
					file.delete();
				}
			}
		}
		
		// Resetting the shared state before any thread starts keeps a new run from inheriting the
		// previous counter, error or apertures.
		currentFrame = 0;
		errorMessage = null;
		apertures.clear();
		
		for (int threadId = 0; threadId < maxThreads; threadId++) {
			new Thread() {
				
				public void run() {
					try {
						ImageWriter frameWriter = null;
						AVIOutputStream movieWriter = null;
						ImageWriteParam iwp = null;
						if (createMovie) {
							movieWriter = new AVIOutputStream(new File(settings.getPath()+File.separator+"output.avi"), AVIOutputStream.VideoFormat.JPG);
					        movieWriter.setVideoCompressionQuality(settings.getQuality()/100f);
					        movieWriter.setFrameRate((int)(settings.getFps()*1000)); 
					        movieWriter.setTimeScale(1000);
						}
						else {
							// Every thread gets its own writer and parameters because an
							// ImageWriter holds the output it is bound to.
							frameWriter = ImageIO.getImageWritersByFormatName("jpeg").next();
					        iwp = frameWriter.getDefaultWriteParam();
					        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					        iwp.setCompressionQuality(settings.getQuality()/100f);
						}
						
						int thisFrame;
						// getNextFrame returns the frame count once all frames are handed out,
						// which ends this loop in every worker.
						while ((thisFrame = getNextFrame()) < track.getFrames().size()) {
							Rectangle rect = track.getFrames().get(thisFrame);
							BufferedImage bufferedImageDst = sourceImage.extractPart(rect, settings.getWidth(), settings.getHeight(), false);
							
							if (settings.isAperture()) {
								doAperture(thisFrame, bufferedImageDst);
							}
							
							if (createMovie) {
								movieWriter.writeFrame(bufferedImageDst);
							}
							else {
								// Frame names are zero-padded to seven digits, e.g. frame 42
								// becomes 0000042.jpg, so they sort in order and match the input
								// pattern of the movie step.
								FileImageOutputStream output = new FileImageOutputStream(new File(destFolder.getAbsolutePath()+File.separator+String.format("%07d", thisFrame)+".jpg"));
								frameWriter.setOutput(output);
								IIOImage image = new IIOImage(bufferedImageDst, null, null);
								frameWriter.write(null, image, iwp);
							}
						}
						
						if (createMovie) {
							movieWriter.close();
						}
						else {
							frameWriter.dispose();
						}
					} catch (IOException e) {
						errorMessage = e.getLocalizedMessage();
					}
				}
				
				// Claims one index under the generator's lock so that no two threads get the same
				// frame; an exhausted counter is returned unchanged, not increased.
				public int getNextFrame() {
					// the frame counter is shared by all worker threads
					synchronized (FrameGenerator.this) {
						if (currentFrame >= track.getFrames().size()) {
							return currentFrame;
						}
						else {
							int thisFrame = currentFrame;
							currentFrame++;
							return thisFrame;
						}
					}
				}
			}.start();
		}
	}

	public boolean hasErrorMessage() {
		return errorMessage!=null;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	public File getDestFolder() {
		return destFolder;
	}

	private double getFrameBrightness(BufferedImage bufferedImage) {
		// Measures a centre area one third as wide and high as the image, at least 5 pixels each;
		// for a 300x150 image that is 100x50 pixels starting at (100, 50).
		int areaWidth = bufferedImage.getWidth()/3;
		if (areaWidth < 5) {
			areaWidth = 5;
		}
		int areaHeight = bufferedImage.getHeight()/3;
		if (areaHeight < 5) {
			areaHeight = 5;
		}
		
		int areaX = bufferedImage.getWidth()/2 - areaWidth/2;
		if (areaX < 0) {
			areaX = 0;
		}
		int areaY = bufferedImage.getHeight()/2 - areaHeight/2;
		if (areaY < 0) {
			areaY = 0;
		}
		
		double brightness = 0;
		
		for (int y = areaY; y < areaY+areaHeight; y++) {
			for (int x = areaX; x < areaX+areaWidth; x++) {
				Color pixelColor = new Color(bufferedImage.getRGB(x, y));
				// Per-pixel brightness is the truncated mean of red, green and blue, from 0 to
				// 255.
				int pixelBrightness = (int)((pixelColor.getRed()+pixelColor.getGreen()+pixelColor.getBlue())/3f);
				brightness += pixelBrightness;
			}
		}
		
		// Dividing by the pixel count turns the sum into an average from 0 to 255.
		brightness /= (areaHeight*areaWidth);
		
		return brightness;
	}

	private void applyAperture(BufferedImage bufferedImage, short aperture) {
		// Builds one table for all colour bands. For aperture 50 the factor is 256/206, about
		// 1.243, with offset 0, so 100 maps to 124 and anything from 206 up to 255. For -50 the
		// offset is -50, so 100 maps to 62 and 40 maps to 0.
		double factor = (256.0/(256.0-Math.abs(aperture)));
		double offset = Math.min(0, aperture);
		short brighten[] = new short[256];
		for(int i=0; i<256; i++) {
			short pixelValue = (short)((i+offset)*factor);
			if (pixelValue > 255) {
				pixelValue = 255;
			}
			else if(pixelValue < 0) {
				pixelValue = 0;
			}
			brighten[i]=pixelValue;
		}
		ShortLookupTable lookupTable = new ShortLookupTable(0, brighten);
		LookupOp lop = new LookupOp(lookupTable, null);
		lop.filter(bufferedImage, bufferedImage);
	}
	
	// waits until the previous frame's aperture has been computed by a worker thread
	private double getApertureBefore(int thisFrame, double apertureTarget) {
		// The first frame has no predecessor, so its aperture begins at its own target.
		int beforeFrame = thisFrame-1;
		if (beforeFrame < 0) {
			return apertureTarget;	
		}
		else {
			// Frames are claimed in order, so frame n-1 is already held by some worker and its
			// value will arrive; this polls every 10 ms until it does.
			while(true) {
				if (apertures.containsKey(beforeFrame)) {
					return apertures.get(beforeFrame);
				}
				else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
					}
				}
			}
		}
	}

	private void doAperture(int thisFrame, BufferedImage bufferedImage) {
		double overallBrightness = getFrameBrightness(bufferedImage);
		// The target pushes average brightness toward 127: a centre average of 77 gives +50, which
		// brightens, and 177 gives -50, which darkens.
		double apertureTarget = 127-overallBrightness;
		double apertureBefore = getApertureBefore(thisFrame, apertureTarget);
		double aperture = apertureBefore;
		// Limits the change from the previous frame; speed 100 at 25 fps allows 4 per frame, so a
		// previous value of 10 with target 50 gives 14.
		double apertureSpeedPerFrame = settings.getApertureSpeed()/settings.getFps();
		if (apertureTarget < apertureBefore-apertureSpeedPerFrame) {
			aperture = apertureBefore-apertureSpeedPerFrame;
		}
		else if(apertureTarget > apertureBefore+apertureSpeedPerFrame) {
			aperture = apertureBefore+apertureSpeedPerFrame;
		}
		
		// The result is clamped to plus or minus the maximum change, whatever the target.
		aperture = Math.max(-settings.getApertureMax(), aperture);
		aperture = Math.min(settings.getApertureMax(), aperture);
		
		// Stored before the image is changed so the worker waiting on the next frame can go on.
		apertures.put(thisFrame, aperture);
		
		applyAperture(bufferedImage, (short)aperture);
	}
	
}

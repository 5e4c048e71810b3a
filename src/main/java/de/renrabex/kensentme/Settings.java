/*
 * Holds all settings of a movie project together with one global value, the ffmpeg executable
 * path. That path is read from and written to Java user preferences, while the project values go
 * to a properties file named settings.txt in the project directory. Resolution and frame rate feed
 * a derived bitrate, which is cached and cleared whenever either of them changes.
 */
package de.renrabex.kensentme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * Class containing all settings
 */
public class Settings {

	private double fps = 30;
	private int width = 640;
	private int height = 480;
	private String sourceImage = "";
	private String path = "";
	/**
	 * Global rather than per project: it is loaded from user preferences in the constructor and
	 * stored only by saveGlobal.
	 */
	private String ffmpeg;
	/**
	 * Command line template with {{fps}}, {{input}}, {{pass}}, {{bitrate}} and {{output}}
	 * placeholders inside double braces.
	 */
	private String ffmpegParams = "-threads 0 -r {{fps}} -f image2 -i {{input}} -an -pass {{pass}} -vcodec libx264 -coder 1 -flags +loop " +
			"-cmp +chroma -partitions +parti8x8+parti4x4+partp8x8+partb8x8 -me_method hex -subq 6 -me_range 16 -g 250 " +
			"-keyint_min 25 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 1 -qcomp 0.6 -qmin 10 -qmax 51 -qdiff 4 -bf 3 -refs 2 " +
			"-direct-pred 3 -trellis 0 -weightb 1 -8x8dct 1 -fast-pskip 1 -weightp 2 -b {{bitrate}} -bt {{bitrate}} -r {{fps}} -y {{output}}";
	/**
	 * Zero means no bitrate is cached; getBitrate then derives one from size and fps.
	 */
	private int bitrate = 0;
	private boolean shake = false;
	private double shakeStrength = 10.0;
	private boolean aperture = false;
	private double apertureSpeed = 100.0;
	private double apertureMax = 100.0;
	private int quality = 90;

	public Settings() {
		// get the path to the ffmpeg executable which is stored in the java
		// preferences
		Preferences prefs = Preferences.userNodeForPackage(Settings.class);
		// Falls back to an empty string when no ffmpeg path has been stored yet.
		ffmpeg = prefs.get("ffmpeg", "");
	}

	public void saveGlobal() {
		Preferences prefs = Preferences.userNodeForPackage(Settings.class);
		// Only the ffmpeg path goes to preferences; the project values are written by saveProject.
		prefs.put("ffmpeg", ffmpeg);
	}

	public void setFps(double fps) {
		this.fps = fps;
		// Clearing the cache makes the next getBitrate use the new rate.
		bitrate = 0;
	}

	public double getFps() {
		return fps;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Unlike setSize, this leaves any cached bitrate in place.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Clears the cached bitrate so it follows the new frame size.
		bitrate = 0;
	}

	public double getAspect() {
		// The cast makes this floating division, so 640x480 gives about 1.333 rather than 1; a
		// height of zero gives infinity or NaN instead of an exception.
		return (double) width / height;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setFfmpeg(String ffmpeg) {
		this.ffmpeg = ffmpeg;
	}

	public String getFfmpeg() {
		return ffmpeg;
	}

	public void setFfmpegParams(String ffmpegParams) {
		this.ffmpegParams = ffmpegParams;
	}

	public String getFfmpegParams() {
		return ffmpegParams;
	}

	public int getBitrate() {
		// Computed lazily and cached: 640x480 at 30 fps gives 0.24 * 640 * 480 * 30 / 1000 =
		// 2211.84, truncated to 2211. A result of 0, from tiny sizes, leaves the cache empty and
		// is recomputed on the next call.
		if (bitrate == 0)
			bitrate = (int) (0.24 * width * height * fps / 1000.);

		return bitrate;
	}

	public void setBitrate(int bitrate) {
		// A non-zero value set here is returned as it is until setFps or setSize clears it.
		this.bitrate = bitrate;
	}

	public String getSourceImage() {
		return sourceImage;
	}

	public void setSourceImage(String sourceImage) {
		this.sourceImage = sourceImage;
	}

	public boolean isShake() {
		return shake;
	}

	public void setShake(boolean shake) {
		this.shake = shake;
	}

	public double getShakeStrength() {
		return shakeStrength;
	}

	public void setShakeStrength(double shakeStrength) {
		this.shakeStrength = shakeStrength;
	}

	public boolean isAperture() {
		return aperture;
	}

	public void setAperture(boolean aperture) {
		this.aperture = aperture;
	}

	public double getApertureSpeed() {
		return apertureSpeed;
	}

	public void setApertureSpeed(double apertureSpeed) {
		this.apertureSpeed = apertureSpeed;
	}

	public double getApertureMax() {
		return apertureMax;
	}

	public void setApertureMax(double apertureMax) {
		this.apertureMax = apertureMax;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}


	/**
	 * Save the project settings to a file named settings.txt in the target
	 * directory
	 * 
	 * @return true if the save was successful, otherwise false
	 */
	public boolean saveProject() {
		// Only the ten values below are written; path, ffmpeg, ffmpegParams and bitrate are not
		// part of the file.
		Properties props = new Properties();
		props.setProperty("fps", String.valueOf(fps));
		props.setProperty("width", String.valueOf(width));
		props.setProperty("height", String.valueOf(height));
		props.setProperty("sourceImage", String.valueOf(sourceImage));
		props.setProperty("shake", String.valueOf(shake));
		props.setProperty("shakeStrength", String.valueOf(shakeStrength));
		props.setProperty("aperture", String.valueOf(aperture));
		props.setProperty("apertureSpeed", String.valueOf(apertureSpeed));
		props.setProperty("apertureMax", String.valueOf(apertureMax));
		props.setProperty("quality", String.valueOf(quality));

		// The file sits in the current project directory, so setPath must have been called first;
		// try-with-resources closes the stream on every path.
		try (FileOutputStream out = new FileOutputStream(getPath() + File.separator + "settings.txt")) {
			props.store(out, "");
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		return true;

	}

	/**
	 * Load the project settings from a file named settings.txt in the
	 * target directory if this file does not exist the settings stay unchanged
	 * 
	 * @return true if the load was successful, otherwise false
	 */
	public boolean loadProject() {
		Properties props = new Properties();

		// Reads from the directory given by the current path, so that path must be set before
		// loading.
		try (FileInputStream in = new FileInputStream(getPath() + File.separator + "settings.txt")) {
			props.load(in);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}

		// Each key is applied only if present, so a missing entry keeps the value the object
		// already held.
		if (props.containsKey("fps"))
			fps = Double.parseDouble(props.getProperty("fps"));

		// Width and height are taken only as a pair, so a file holding just one of them leaves
		// both unchanged.
		if (props.containsKey("width") && props.containsKey("height")) {
			width = Integer.parseInt(props.getProperty("width"));
			height = Integer.parseInt(props.getProperty("height"));
		}

		if (props.containsKey("sourceImage"))
			sourceImage = props.getProperty("sourceImage");

		if (props.containsKey("shake"))
			shake = Boolean.parseBoolean(props.getProperty("shake"));

		if (props.containsKey("shakeStrength"))
			shakeStrength = Double.parseDouble(props.getProperty("shakeStrength"));

		if (props.containsKey("aperture"))
			aperture = Boolean.parseBoolean(props.getProperty("aperture"));

		if (props.containsKey("apertureSpeed"))
			apertureSpeed = Double.parseDouble(props.getProperty("apertureSpeed"));

		if (props.containsKey("apertureMax"))
			apertureMax = Double.parseDouble(props.getProperty("apertureMax"));

		if (props.containsKey("quality"))
			quality = Integer.parseInt(props.getProperty("quality"));

		return true;
	}
}

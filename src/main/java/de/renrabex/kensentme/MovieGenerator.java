/*
 * Builds output.mp4 from the numbered frame JPEGs by running an external ffmpeg command twice on a
 * background thread. The command comes from the settings, with placeholders for fps, input
 * pattern, bitrate, output file and pass number replaced. Two InputHandler threads drain the
 * process's output and error streams into the shared output text, which callers read together with
 * isWorking and the error message.
 */
package de.renrabex.kensentme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MovieGenerator {

	private Settings settings;
	private boolean working;
	private String output;
	private String errorMessage;

	public MovieGenerator(Settings settings) {
		this.settings = settings;
	}

	public void generate() {
		new Thread() {

			public void run() {
				working = true;
				output = "";
				errorMessage = null;

				int bitrate = settings.getBitrate();

				// The %07d pattern matches the seven-digit frame names written by FrameGenerator.
				String inputFolder = settings.getPath() + File.separator + "frames" + File.separator + "%07d.jpg";
				String outputFile = settings.getPath() + File.separator + "output.mp4";

				String preCommand = settings.getFfmpeg() + " " + settings.getFfmpegParams();

				// Placeholders are replaced once; only {{pass}} differs between the two runs.
				preCommand = preCommand.replace("{{fps}}", String.valueOf(settings.getFps()));
				preCommand = preCommand.replace("{{input}}", inputFolder);
				preCommand = preCommand.replace("{{bitrate}}", String.valueOf(bitrate) + "k");
				preCommand = preCommand.replace("{{output}}", outputFile);

				// The same command runs twice with pass 1 and then pass 2, the second after the
				// first process exits.
				for (int i = 1; i <= 2; i++) {
					String command = preCommand.replace("{{pass}}", String.valueOf(i));

					if (i == 1) {
						// The command is logged only once, with pass 1, ahead of all process
						// output.
						output += command + "\n\n";
					}

					Process p;
					try {
						// Runtime.exec with one string splits it into arguments at whitespace and
						// runs it in the settings folder.
						p = Runtime.getRuntime().exec(command, null, new File(settings.getPath()));
						// Both streams are read on their own threads so that the process does not
						// block on a full pipe.
						InputHandler errorHandler = new InputHandler(p.getErrorStream(), "Error Stream");
						errorHandler.start();
						InputHandler inputHandler = new InputHandler(p.getInputStream(), "Output Stream");
						inputHandler.start();
						try {
							p.waitFor();
						} catch (InterruptedException e) {
							throw new IOException("process interrupted");
						}
					} catch (IOException ex) {
						errorMessage = ex.getLocalizedMessage();
						return;
					}
				}

				working = false;
			}

		}.start();
	}

	/**
	 * Copies every byte of one process stream to the shared output text and to standard output
	 * until the stream ends.
	 */
	class InputHandler extends Thread {

		InputStream input;

		InputHandler(InputStream input, String name) {
			super(name);
			this.input = input;
		}

		public void run() {
			try {
				int c;
				while ((c = input.read()) != -1) {
					output += (char) c;
					System.out.write(c);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	public boolean hasErrorMessage() {
		return errorMessage != null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getOutput() {
		return output;
	}

	public boolean isWorking() {
		return working;
	}
	
}

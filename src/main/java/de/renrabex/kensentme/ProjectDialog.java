/*
 * Lets the user edit a project's settings in a modal window and checks the input before writing it
 * into the shared Settings object. The constructor builds the source group, the target group and
 * the button row, then runs its own event loop, so it returns only once the window is disposed by
 * OK, Cancel or closing it. Pressing OK runs validate, which checks each field in turn and stores
 * it in Settings. It also loads the source image for a new project. After the constructor returns,
 * the caller reads isValid and getSourceImageData to learn the outcome.
 */
package de.renrabex.kensentme;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to edit the project settings
 */
public class ProjectDialog {

	/**
	 * set if a new project is edited or set the settings of an existing one
	 */
	private boolean newProject;

	/**
	 * the dialog window
	 */
	private Shell dialog;

	/**
	 * Widgets kept as fields because the OK handler and validate read their current text or
	 * selection after the user has edited them.
	 */
	private Text targetText;
	private Text sourceText;
	private Combo sizeCombo;
	private Combo fpsCombo;
	private Button shakeButton;
	private Combo shakeStrengthCombo;

	/**
	 * Shown while validate runs, since reading a large source image can take noticeable time; it
	 * is created in the constructor after all widgets exist.
	 */
	private Cursor waitCursor = null;

	/**
	 * Becomes true only when OK passes validation; Cancel or closing the window leaves it false,
	 * which tells the caller to discard the edit.
	 */
	private boolean valid = false;

	private Settings settings;

	/**
	 * Decoded source image; it is filled only for a new project whose validation reaches the image
	 * read, and stays null otherwise.
	 */
	private BufferedImage sourceImageData;

	/**
	 * Does not return until the dialog is disposed, because the event loop below keeps pumping
	 * events until then.
	 */
	public ProjectDialog(Shell parent, boolean newProject, Settings settings) {
		this.newProject = newProject;
		this.settings = settings;

		this.dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.MODELESS| SWT.APPLICATION_MODAL);
		dialog.setText("Set project settings");

		RowLayout dialogLayout = new RowLayout();
		dialogLayout.type = SWT.VERTICAL;
		dialogLayout.marginHeight = 10;
		dialogLayout.marginWidth = 10;
		dialog.setLayout(dialogLayout);

		// group for source image settings
		Group sourceGroup = new Group(dialog, SWT.SHADOW_ETCHED_IN);
		sourceGroup.setText("Source");
		RowData sourceGroupData = new RowData(300, SWT.DEFAULT);
		sourceGroup.setLayoutData(sourceGroupData);
		// Three columns, for a label, an input and a browse button; rows with no browse button
		// make their input span two columns.
		GridLayout sourceGroupLayout = new GridLayout(3, false);
		sourceGroup.setLayout(sourceGroupLayout);

		// group for all target settings
		Group targetGroup = new Group(dialog, SWT.SHADOW_ETCHED_IN);
		targetGroup.setText("Target");
		RowData targetGroupData = new RowData(300, SWT.DEFAULT);
		targetGroup.setLayoutData(targetGroupData);
		GridLayout targetGroupLayout = new GridLayout(3, false);
		targetGroup.setLayout(targetGroupLayout);

		// composite for ok and cancel button
		Composite buttonComposite = new Composite(dialog, SWT.NONE);
		RowData buttonGroupData = new RowData(300, SWT.DEFAULT);
		buttonComposite.setLayoutData(buttonGroupData);
		GridLayout buttonGroupLayout = new GridLayout(2, false);
		buttonComposite.setLayout(buttonGroupLayout);

		addSourceElements(sourceGroup);

		// Grid cells fill in creation order, so the order of these calls fixes the order of rows
		// in the target group.
		addPathElements(targetGroup);
		addSizeElements(targetGroup);
		addFpsElements(targetGroup);
		addShakeElements(targetGroup);

		addButtons(buttonComposite);

		waitCursor = new Cursor(dialog.getDisplay(), SWT.CURSOR_WAIT);

		dialog.pack();
		dialog.open();

		// Pumps and dispatches events until OK, Cancel or the window close disposes the shell;
		// sleep avoids busy waiting when the queue is empty.
		Display display = Display.getDefault();
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	@Override
	protected void finalize() {
		// The cursor is a native resource, so it is released here rather than with the shell.
		waitCursor.dispose();
	}

	private void addSourceElements(Group parent) {
		String tooltip = "Select an image which you want to use as source for you movie";

		Label sourceLabel = new Label(parent, SWT.NONE);
		sourceLabel.setText("Image");

		sourceText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		sourceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		sourceText.setText(settings.getSourceImage());
		sourceText.setToolTipText(tooltip);

		Button sourceButton = new Button(parent, SWT.PUSH);
		sourceButton.setText("...");
		sourceButton.setToolTipText(tooltip);
		sourceButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(dialog, SWT.OPEN);
				fileDialog.setText("Open an image file or cancel");

				// The browser opens in the folder of the current file only if the text names an
				// existing file; otherwise the platform default folder is used.
				File file = new File(sourceText.getText());
				if (file.isFile())
					fileDialog.setFilterPath(file.getParent());

				String selectedFile = fileDialog.open();
				// open returns null when the user cancels, and the old text is kept.
				if (selectedFile != null) {
					sourceText.setText(selectedFile);
				}
			}
		});

		// if the properties are for an existing project the source stuff is
		// disabled
		if (!newProject) {
			// An existing project keeps its source image locked, and validate skips the source
			// checks in that case as well.
			sourceText.setEnabled(false);
			sourceButton.setEnabled(false);
		}
	}

	private void addPathElements(Group parent) {
		String tooltip = "Create/select a directory where all generated files (frames, movie, settings) will be saved.";

		Label pathLabel = new Label(parent, SWT.NONE);
		pathLabel.setText("Directory");

		targetText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		targetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		targetText.setText(settings.getPath());
		targetText.setToolTipText(tooltip);

		Button pathButton = new Button(parent, SWT.PUSH);
		pathButton.setText("...");
		pathButton.setToolTipText(tooltip);
		pathButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog directoryDialog = new DirectoryDialog(dialog, SWT.OPEN);
				directoryDialog.setText("Choose an empty folder");
				// The browser starts at whatever is typed, even if that path does not exist.
				directoryDialog.setFilterPath(targetText.getText());

				String selectedDirectory = directoryDialog.open();
				if (selectedDirectory != null) {
					targetText.setText(selectedDirectory);
				}
			}
		});

	}

	private void addSizeElements(Group parent) {
		Label sizeLabel = new Label(parent, SWT.NONE);
		sizeLabel.setText("Resolution");

		// DROP_DOWN leaves the combo editable, so any typed text such as "800x600" is accepted
		// here and parsed later by validate.
		sizeCombo = new Combo(parent, SWT.DROP_DOWN);
		sizeCombo.setItems(new String[] { "320x240", "640x480", "1024x768", "1280x720", "1920x1080" });
		GridData sizeComboData = new GridData();
		sizeComboData.horizontalSpan = 2;
		sizeCombo.setLayoutData(sizeComboData);
		// Builds the current value in the same "[width]x[height]" form that validate parses, e.g.
		// 640 and 480 give "640x480".
		sizeCombo.setText(settings.getWidth() + "x" + settings.getHeight());
		sizeCombo.setToolTipText("Select the resolution for the generated frames and movie. You can also type in a custom resolution.");
	}

	private void addFpsElements(Group parent) {
		Label fpsLabel = new Label(parent, SWT.NONE);
		fpsLabel.setText("Frames/Second");

		fpsCombo = new Combo(parent, SWT.DROP_DOWN);
		fpsCombo.setItems(new String[] { "15", "20", "25", "30", "50", "60" });
		GridData fpsComboData = new GridData();
		fpsComboData.horizontalSpan = 2;
		fpsCombo.setLayoutData(fpsComboData);
		fpsCombo.setText(String.valueOf(settings.getFps()));
		fpsCombo.setToolTipText("Select the frames per second for your movie. You can also type in a custom fps.");
	}

	private void addShakeElements(Group parent) {
		shakeButton = new Button(parent, SWT.CHECK);
		shakeButton.setText("Simulate shaking");
		GridData shakeButtonData = new GridData();
		shakeButtonData.horizontalSpan = 3;
		shakeButton.setLayoutData(shakeButtonData);
		shakeButton.setSelection(settings.isShake());
		shakeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps the strength combo usable only while the checkbox is ticked.
				shakeStrengthCombo.setEnabled(shakeButton.getSelection());
			}
		});
		shakeButton.setToolTipText("Select this if a shaking camera should be simulated.");

		Label shakeStrengthLabel = new Label(parent, SWT.NONE);
		shakeStrengthLabel.setText("Shaking strength");

		shakeStrengthCombo = new Combo(parent, SWT.DROP_DOWN);
		shakeStrengthCombo.setItems(new String[] { "5", "10", "20", "30", "50" });
		GridData shakeStrengthComboData = new GridData();
		shakeStrengthComboData.horizontalSpan = 2;
		shakeStrengthCombo.setLayoutData(shakeStrengthComboData);
		shakeStrengthCombo.setText(String.valueOf(settings.getShakeStrength()));
		// Sets the starting state to match the stored shake flag, because the listener fires only
		// on later clicks.
		shakeStrengthCombo.setEnabled(shakeButton.getSelection());
		shakeStrengthCombo.setToolTipText("Select the strength of the shaking, this means how much the camera should shake.");

	}

	private void addButtons(Composite parent) {
		Button okButton = new Button(parent, SWT.PUSH);
		okButton.setText("OK");
		GridData okButtonData = new GridData(SWT.END, SWT.CENTER, true, false);
		okButton.setLayoutData(okButtonData);
		// Makes Enter in the dialog trigger OK.
		dialog.setDefaultButton(okButton);
		okButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The wait cursor stays set for the whole of validate, including any message boxes
				// it opens.
				dialog.setCursor(waitCursor);
				valid = validate();
				dialog.setCursor(null);

				// On failure the dialog stays open with the user's input intact, so they can
				// correct it and press OK again.
				if (valid)
					dialog.dispose();
			}
		});

		Button cancelButton = new Button(parent, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});
	}

	/**
	 * Checks fields in a fixed order: target path, resolution, fps, shake, then the source image
	 * for a new project. It shows the first error and returns false at once. Each value is written
	 * into settings as soon as its own check passes, so a failure later on leaves the earlier
	 * values already stored.
	 */
	private boolean validate() {
		// validate the target path and check if the directory is empty
		if (!targetText.getText().equals(settings.getPath())) {
			String path = targetText.getText();
			if ("".equals(path)) {
				showError("Please choose the target directory");
				return false;
			}

			File pathFile = new File(path);

			if (!pathFile.exists()) {
				showError("Target directory doesn't exist");
				return false;
			}

			if (!pathFile.isDirectory()) {
				showError("Target directory is not a directory");
				return false;
			}

			// A non-empty directory is allowed, but only after the user confirms; answering No
			// keeps the dialog open.
			if (pathFile.list().length > 0) {
				MessageBox messageBox = new MessageBox(dialog, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
				messageBox.setMessage("Target directory is not empty! Files may be overwritten or deleted. Are you sure?");
				messageBox.setText("Target directory is not empty");

				if (messageBox.open() == SWT.NO)
					return false;
			}

			settings.setPath(path);
		}

		// parse the resolution
		String sizeString = sizeCombo.getText();
		if ("".equals(sizeString)) {
			showError("Please choose the target resolution");
			return false;
		}

		// matches requires the whole text to fit, so "1280x720" gives width 1280 and height 720,
		// while "1280 x 720" or "1280X720" is rejected.
		Pattern sizePattern = Pattern.compile("(\\d+)x(\\d+)");
		Matcher sizeMatcher = sizePattern.matcher(sizeString);
		if (!sizeMatcher.matches()) {
			showError("Please choose enter the target resolution in the format \"[width]x[height]\"");
			return false;
		}

		int width = Integer.valueOf(sizeMatcher.group(1));
		int height = Integer.valueOf(sizeMatcher.group(2));

		// The pattern already excludes minus signs, so this catches inputs such as "0x480".
		if (width <= 0 || height <= 0) {
			showError("Please enter positive values for the target resolution");
			return false;
		}

		// setSize also clears the cached bitrate, so it is recomputed for the new frame size.
		settings.setSize(width, height);

		// parse the fps
		String fpsString = fpsCombo.getText();
		if ("".equals(fpsString)) {
			showError("Please choose the target frames per second");
			return false;
		}

		double fps;
		try {
			// Double.valueOf accepts decimal input, so a rate such as "29.97" is valid.
			fps = Double.valueOf(fpsString);
		} catch (NumberFormatException e) {
			showError("Please enter a valid number for the frames per second");
			return false;
		}

		// setFps also clears the cached bitrate.
		settings.setFps(fps);

		settings.setShake(shakeButton.getSelection());

		if (shakeButton.getEnabled()) {
			String shakeStrengthString = shakeStrengthCombo.getText();
			if ("".equals(shakeStrengthString)) {
				showError("Please enter the shaking strength");
				return false;
			}

			double shakeStrength;
			try {
				shakeStrength = Double.valueOf(shakeStrengthString);
			} catch (NumberFormatException e) {
				showError("Please enter a valid number for the shaking strength");
				return false;
			}

			settings.setShakeStrength(shakeStrength);
		}

		// load source image and test if it is readable
		if (newProject) {
			String source = sourceText.getText();
			if ("".equals(source)) {
				showError("Please choose the source image");
				return false;
			}

			File sourceFile = new File(source);

			if (!sourceFile.exists()) {
				showError("Source image doesn't exist");
				return false;
			}

			if (!sourceFile.canRead()) {
				showError("Can't read source image");
				return false;
			}

			try {
				// ImageIO.read returns null, rather than throwing, when no installed reader knows
				// the format; that case is handled below. Running out of memory on a huge image is
				// caught so it shows an error instead of ending the program.
				sourceImageData = ImageIO.read(sourceFile);
			} catch (IOException e) {
				showError("Can't read source image:\n" + e.getMessage());
				return false;
			} catch (OutOfMemoryError e) {
				showError("Not enough memory to load source image");
				return false;
			}

			if (sourceImageData == null) {
				showError("Source image has an unknown format");
				return false;
			}

			// The path is stored only after the image has decoded, so the settings never hold a
			// source that failed to load here.
			settings.setSourceImage(source);
		}

		return true;
	}

	/**
	 * The message box is modal and blocks until the user dismisses it, so validate returns only
	 * afterwards.
	 */
	private void showError(String message) {
		MessageBox messageBox = new MessageBox(dialog, SWT.OK | SWT.ICON_ERROR);
		messageBox.setText("Error");
		messageBox.setMessage(message);
		messageBox.open();
	}

	/**
	 * Meaningful only after the constructor has returned, since the constructor runs the dialog to
	 * its end.
	 */
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Returns the image decoded during a successful OK for a new project; null for an existing
	 * project or a cancelled dialog.
	 */
	public BufferedImage getSourceImageData() {
		return sourceImageData;
	}

}

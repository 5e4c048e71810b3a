/*
 * Shows a modal SWT dialog where the user picks JPEG quality and aperture options, then runs a
 * FrameGenerator to produce frames or an AVI movie. The constructor builds the widgets, opens the
 * shell and runs the event loop until the dialog is closed, so it returns only after closing.
 * Pressing Generate validates the form into the shared Settings, starts generation and disables
 * the dialog. A polling thread then copies the generator's frame counter to the progress bar
 * through the display thread and re-enables the dialog on completion or on error.
 */
package de.renrabex.kensentme;

import java.io.File;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class FrameGeneratorDialog  {

	private Shell dialog;
	private ProgressBar progressBar;
	private Combo qualityCombo;
	private Button apertureButton;
	private Combo apertureSpeedCombo;
	private Combo apertureMaxCombo;
	private Button generateButton;
	private Button closeButton;
	
	private FrameGenerator frameGenerator;
	/**
	 * Set by setDialogState; true ends the loop of the polling thread that Generate starts.
	 */
	private boolean done;
	private Cursor waitCursor = null;
	private boolean createMovie;
	
	private Settings settings;
	
	public FrameGeneratorDialog(Shell parent, Settings settings, SourceImage sourceImage, Track track, boolean createMovie) {
		
		this.settings = settings;
		this.createMovie = createMovie;
		
		// Application-modal, so the rest of the application takes no input while frames are
		// generated.
		dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);  
		if (createMovie) {
			dialog.setText("Mjpeg movie generator"); 
		}
		else {
			dialog.setText("Frame generator");  
		}
		RowLayout dialogLayout = new RowLayout();
		dialogLayout.type = SWT.VERTICAL;
		dialogLayout.marginHeight = 10;
		dialogLayout.marginWidth = 10;
		dialog.setLayout(dialogLayout);  
		
		Composite formComposite = new Composite(dialog, SWT.NONE);
		RowData formCompositeData = new RowData(300, -1);
		formComposite.setLayoutData(formCompositeData);
		GridLayout formCompositeLayout = new GridLayout(2, false);
		formComposite.setLayout(formCompositeLayout);
		
		progressBar = new ProgressBar(dialog, SWT.SMOOTH);  
		// The bar counts frames, so its maximum equals the track's frame count and is reached when
		// the counter is exhausted.
		progressBar.setMaximum(track.getFrames().size());
		RowData progressBarData = new RowData(300, -1);
		progressBar.setLayoutData(progressBarData);
		
		Composite buttonComposite = new Composite(dialog, SWT.NONE);
		RowData buttonGroupData = new RowData(300, -1);
		buttonComposite.setLayoutData(buttonGroupData);
		GridLayout buttonGroupLayout = new GridLayout(2, false);
		buttonComposite.setLayout(buttonGroupLayout);
		
		addFormElements(formComposite);
		addButtons(buttonComposite);
		
		waitCursor = new Cursor(dialog.getDisplay(), SWT.CURSOR_WAIT);
		
		dialog.pack();
		dialog.open();  

		// Created after the shell is open; its constructor creates the frames folder under the
		// settings path.
		frameGenerator = new FrameGenerator(settings, sourceImage, track);
		
	    // Dispatches events until Close disposes the shell; the constructor blocks here for the
	    // whole life of the dialog.
	    Display display = Display.getDefault();
	    while (!dialog.isDisposed()) {
	      if (!display.readAndDispatch())
	        display.sleep();
	    }
	}
	
	@Override
	protected void finalize() {
		waitCursor.dispose();
	}

	private void addFormElements(Composite parent) {
		
		Label qualityLabel  = new Label(parent, SWT.NONE);
		qualityLabel.setText("Jpg-Quality");
		
		// Read-only, so the text is always one of the listed integers and validate can parse it
		// without checks.
		qualityCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY); 
		qualityCombo.setItems(new String[] {"10","50","70","80","85","90","95","100"});
		qualityCombo.setText(String.valueOf(settings.getQuality()));
		qualityCombo.setToolTipText("Select the jpg compression quality for the frames. Lower quality means smaller files but more artifacts.");
		
		apertureButton = new Button(parent, SWT.CHECK);
		apertureButton.setText("Simulate aperture");
		GridData apertureButtonData = new GridData();
		apertureButtonData.horizontalSpan = 3;
		apertureButton.setLayoutData(apertureButtonData);
		apertureButton.setSelection(settings.isAperture());
		apertureButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The speed and max fields apply only to the aperture simulation, so they follow
				// the checkbox state.
				apertureSpeedCombo.setEnabled(apertureButton.getSelection());
				apertureMaxCombo.setEnabled(apertureButton.getSelection());
			}
		});
		apertureButton.setToolTipText("Enables the simulation of an automaticle camera aperture. Dark frames become brighter and bright frames darker.");
		
		Label apertureSpeedLabel  = new Label(parent, SWT.NONE);
		apertureSpeedLabel.setText("Aperture speed");

		// Editable, so the user may type any value; validate checks it before it reaches the
		// settings.
		apertureSpeedCombo = new Combo(parent, SWT.DROP_DOWN); 
		apertureSpeedCombo.setItems(new String[] {"10","50","100","200","400"});
		apertureSpeedCombo.setText(String.valueOf(settings.getApertureSpeed()));
		apertureSpeedCombo.setEnabled(apertureButton.getSelection());
		apertureSpeedCombo.setToolTipText("Select the speed of the aperture changes. Small values means it needs some seconds until the target brightness will be reached.");

		Label apertureMaxLabel  = new Label(parent, SWT.NONE);
		apertureMaxLabel.setText("Aperture max change");

		apertureMaxCombo = new Combo(parent, SWT.DROP_DOWN); 
		apertureMaxCombo.setItems(new String[] {"10","50","100","200"});
		apertureMaxCombo.setText(String.valueOf(settings.getApertureMax()));
		apertureMaxCombo.setEnabled(apertureButton.getSelection());
		apertureMaxCombo.setToolTipText("Select the maximum change of brightness of the source images. Select lower values, if the generated frames show to much artifacts.");

	}
	
	private void addButtons(Composite parent) {
		
		generateButton = new Button(parent, SWT.PUSH);
		generateButton.setText("Generate");
		generateButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		generateButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (validate()) {
					// generate returns at once after starting its worker threads; the work runs in
					// the background.
					frameGenerator.generate(createMovie);
					
					// Disabling first also sets done to false, which must happen before the
					// polling thread starts or its loop would end at once after an earlier run.
					setDialogState(false);
					
					new Thread() {
						public void run() {
							while (!done) {
								// Widgets may be touched only on the display thread, so each poll
								// posts its update with asyncExec instead of setting the bar
								// directly.
								dialog.getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										progressBar.setSelection(frameGenerator.getCurrentFrame());
										// The bar reaching its maximum means the counter has
										// handed out every frame, which is taken as completion.
										if (progressBar.getSelection() == progressBar.getMaximum()) {
											// Re-enabling also sets done to true, which stops the
											// polling loop after its current pass.
											setDialogState(true);
											MessageBox messageBox = new MessageBox (dialog, SWT.ICON_INFORMATION);
											if (createMovie) {
												messageBox.setMessage(String.format("Movie save as '%s'.", settings.getPath()+File.separator+"output.avi"));
											}
											else {
												messageBox.setMessage(String.format("%s frames generated in %s", frameGenerator.getCurrentFrame(), frameGenerator.getDestFolder().getAbsolutePath()));
											}
											messageBox.setText ("Generation completed");
											messageBox.open();
										}
										// An error from any worker thread also ends polling,
										// because setDialogState(true) sets done.
										if (frameGenerator.hasErrorMessage()) {
											setDialogState(true);
											MessageBox messageBox = new MessageBox (dialog, SWT.ICON_ERROR);
											messageBox.setMessage(frameGenerator.getErrorMessage());
											messageBox.setText ("Error");
											messageBox.open();
										}
									}
								});
								// Polls every 10 ms; an interrupt ends the polling loop.
								try {
									Thread.sleep(10);
								} catch (InterruptedException e1) {
									break;
								}
							}
						}
					}.start();
				}
			}
		});
		
		closeButton = new Button(parent, SWT.PUSH);
		closeButton.setText("Close");
		closeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});
	}

	private boolean validate() {
		// Quality and the checkbox are always saved; the speed and max values are read and checked
		// only when the checkbox is selected.
		settings.setQuality(Integer.parseInt(qualityCombo.getText()));
		settings.setAperture(apertureButton.getSelection());
		if (apertureButton.getSelection()) {
			String apertureSpeedString = apertureSpeedCombo.getText();
			// Each aperture value is rejected when empty, not a number or negative, and the first
			// failure shows a message and returns false, so generation does not start.
			if (apertureSpeedString.isEmpty()) {
				showError("Please insert the aperture speed");
				return false;
			}
			double apertureSpeed;
			try {
				apertureSpeed = Double.valueOf(apertureSpeedString);
			}
			catch (NumberFormatException e) {
				showError("Please enter a valid number for the aperture speed");
				return false;
			}
			if (apertureSpeed <0) {
				showError("Please enter only positive values for the aperture speed");
				return false;
			}
			// Saved only after passing every check, so a failed check never stores that value.
			settings.setApertureSpeed(apertureSpeed);
			
			
			String apertureMaxString = apertureMaxCombo.getText();
			if (apertureMaxString.isEmpty()) {
				showError("Please insert the aperture max change");
				return false;
			}
			double apertureMax;
			try {
				apertureMax = Double.valueOf(apertureMaxString);
			}
			catch (NumberFormatException e) {
				showError("Please enter a valid number for the aperture max change");
				return false;
			}
			if (apertureMax <0) {
				showError("Please enter only positive values for the aperture max change");
				return false;
			}
			settings.setApertureMax(apertureMax);
		}
		return true;
	}

	private void showError(String message) {
		MessageBox messageBox = new MessageBox (dialog, SWT.OK | SWT.ICON_ERROR);
		messageBox.setText("Error");
		messageBox.setMessage(message);
		messageBox.open();
	}

	private void setDialogState(boolean enabled) {
		// done follows the enabled state: disabled means generation runs and polling continues.
		done = enabled;
		dialog.setEnabled(enabled);
		qualityCombo.setEnabled(enabled);
		apertureButton.setEnabled(enabled);
		// Even when re-enabled, the speed and max fields stay disabled unless aperture simulation
		// is selected.
		apertureSpeedCombo.setEnabled(enabled&&apertureButton.getSelection());
		apertureMaxCombo.setEnabled(enabled&&apertureButton.getSelection());
		generateButton.setEnabled(enabled);
		closeButton.setEnabled(enabled);
		// A wait cursor is shown while the dialog is disabled and the default cursor is restored
		// afterwards.
		if (!enabled) {
			dialog.setCursor(waitCursor);
		}
		else {
			dialog.setCursor(null);
		}
	}
	
}

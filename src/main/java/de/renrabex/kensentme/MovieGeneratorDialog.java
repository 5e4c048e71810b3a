/*
 * Shows a modal dialog where the user edits the bitrate, the ffmpeg executable and the ffmpeg
 * parameters, then runs a MovieGenerator and streams its output into a read-only text area. The
 * constructor builds the form, the output area and the buttons, opens the shell and runs its own
 * event loop, so it returns only after the dialog is disposed. Pressing Generate calls validate,
 * which writes the accepted values into the shared Settings, then calls generate, disables the
 * controls and starts a background thread. That thread queues a UI refresh every 100 ms until
 * setDialogState(true) sets the done flag, which happens when the generator stops working or
 * reports an error.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Pane for showing the movie-generation output from the selected camera-positions.
 */
public class MovieGeneratorDialog {

    private Shell dialog;

    /**
     * The same object is passed to MovieGenerator, and validate writes the accepted form values
     * into it before each generation.
     */
    private Settings settings;

    private Text bitrateText;
    private Text ffmpegText;
    private Text ffmpegParamsText;
    private Button generateButton;
    private Button closeButton;
    private Text outputText;

    /**
     * Built once in the constructor and reused for every Generate click.
     */
    private MovieGenerator movieGenerator;

    /**
     * Mirrors the enabled state set by setDialogState: false while a generation runs and true once
     * the controls are re-enabled, which is what ends the polling thread's loop.
     */
    private boolean done;

    /**
     * Created in the constructor and shown on the shell only while the controls are disabled.
     */
    private Cursor waitCursor = null;

    public MovieGeneratorDialog(Shell parent, Settings settings) {

        // Main window, no resize
        this.settings = settings;
        // Application-modal, so the program's other windows take no input while this dialog is
        // open.
        dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.CLOSE
                | SWT.TITLE);
        dialog.setText("Movie generator");
        RowLayout dialogLayout = new RowLayout();
        dialogLayout.type = SWT.VERTICAL;
        dialogLayout.marginHeight = 10;
        dialogLayout.marginWidth = 10;
        dialog.setLayout(dialogLayout);

        // Form-Group
        Composite formComposite = new Composite(dialog, SWT.NONE);
        // Fixed 500x200 area, so the tall params field can take the height left over by the
        // single-line rows.
        RowData formCompositeData = new RowData(500, 200);
        formComposite.setLayoutData(formCompositeData);
        // Three columns per row: label, field and the browse button of the ffmpeg row; rows
        // without a button make their field span two columns.
        GridLayout formCompositeLayout = new GridLayout(3, false);
        formComposite.setLayout(formCompositeLayout);

        // TableGroup
        outputText =
                new Text(dialog, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER
                        | SWT.READ_ONLY);
        // Light text on a black background for the process output.
        outputText.setBackground(dialog.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        outputText.setForeground(dialog.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        RowData outputTextData = new RowData(500, 200);
        outputText.setLayoutData(outputTextData);

        // Buttons
        Composite buttonComposite = new Composite(dialog, SWT.NONE);
        // A height of -1 is SWT.DEFAULT, so the row keeps the buttons' natural height at the
        // shared 500-pixel width.
        RowData buttonGroupData = new RowData(500, -1);
        buttonComposite.setLayoutData(buttonGroupData);
        // Two columns, one each for Generate and Close.
        GridLayout buttonGroupLayout = new GridLayout(2, false);
        buttonComposite.setLayout(buttonGroupLayout);

        addFormElements(formComposite);
        addButtons(buttonComposite);

        // Needs the shell's Display, so it is created only after the shell exists.
        waitCursor = new Cursor(dialog.getDisplay(), SWT.CURSOR_WAIT);

        dialog.pack();
        dialog.open();

        // Created after the shell opens but before the event loop starts, so it already exists
        // when any Generate click is dispatched.
        movieGenerator = new MovieGenerator(settings);

        // Blocks the constructor until the shell is disposed, by the Close button or the window's
        // close control.
        Display display = Display.getDefault();
        while (!dialog.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Disposes the wait cursor only when the garbage collector finalizes this object, not when the
     * shell closes.
     */
    @Override
    protected void finalize() {

        waitCursor.dispose();
    }

    /**
     * Fills the three-column grid row by row, and each row's cells must add up to three columns or
     * later widgets shift into the wrong row. Fields start from the current Settings values and
     * are written back only by validate.
     */
    private void addFormElements(Composite parent) {

        // Bitrate
        Label bitrateLabel = new Label(parent, SWT.NONE);
        bitrateLabel.setText("Bitrate [kbit/s]");
        bitrateText = new Text(parent, SWT.BORDER | SWT.SINGLE);
        GridData bitrateData = new GridData();
        bitrateData.horizontalSpan = 2;
        bitrateData.widthHint = 70;
        bitrateText.setLayoutData(bitrateData);
        // The bitrate is shown as a plain integer string, which is what validate parses back.
        bitrateText.setText(String.valueOf(settings.getBitrate()));
        bitrateText
                .setToolTipText("Changes the bitrate of the generated movie. Lower values mean smaller movies, but more artifacts.");

        // ffmpeg
        String ffmpegTooltip =
                "Select the ffmpeg executable, e.g. 'c:\\ffmpeg\\bin\\ffmpeg.exe'. You have to download ffmpeg by your own, its not part of KenSentMe.";

        Label ffmpegLabel = new Label(parent, SWT.NONE);
        ffmpegLabel.setText("ffmpeg - executable");
        ffmpegText = new Text(parent, SWT.BORDER | SWT.SINGLE);
        // Takes the middle column and grows horizontally to fill the width left between the label
        // and the browse button.
        ffmpegText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ffmpegText.setText(settings.getFfmpeg());
        ffmpegText.setToolTipText(ffmpegTooltip);

        Button ffmpegButton = new Button(parent, SWT.PUSH);
        ffmpegButton.setText("...");
        ffmpegButton.setToolTipText(ffmpegTooltip);
        ffmpegButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            public void widgetSelected(SelectionEvent e) {

                FileDialog fileDialog =
                        new FileDialog(dialog, SWT.OPEN);
                fileDialog.setText("Select the ffmpeg - executable");

                // Set the pre-selected path, when possible
                File file = new File(ffmpegText.getText());
                // The dialog starts in the folder of the current path only when that path names an
                // existing file; empty text or a directory leaves the dialog's default folder.
                if (file.isFile())
                    fileDialog.setFilterPath(file.getParent());

                // If a valid path was selected, set this value
                String selectedPath = fileDialog.open();
                // FileDialog.open returns null when the user cancels, and in that case the field
                // is cleared instead of keeping the previous path.
                if (selectedPath == null)
                    ffmpegText.setText("");
                else
                    ffmpegText.setText(selectedPath);
            }
        });

        // ffmpeg params
        Label ffmpegParamsLabel = new Label(parent, SWT.NONE);
        // Top-aligned, so the label sits beside the first line of the tall multi-line field.
        ffmpegParamsLabel.setLayoutData(new GridData(SWT.DEFAULT, SWT.UP, false, false));
        ffmpegParamsLabel.setText("ffmpeg - params");
        ffmpegParamsText =
                new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        // Fills and grabs vertical space, so it takes the rest of the 200-pixel form height below
        // the two single-line rows.
        GridData ffmpegParamsData = new GridData(SWT.FILL, SWT.FILL, false, true);
        ffmpegParamsData.horizontalSpan = 2;
        ffmpegParamsData.widthHint = 200;
        ffmpegParamsText.setLayoutData(ffmpegParamsData);
        ffmpegParamsText.setText(settings.getFfmpegParams());
        ffmpegParamsText
                .setToolTipText("The params used for the ffmpeg call. You don't need to change something here.");
    }

    /**
     * Builds the Generate and Close buttons; the Generate handler owns the whole run, from
     * validation through polling to the completion or error message.
     */
    private void addButtons(Composite parent) {

        // generate Button, start generation
        generateButton = new Button(parent, SWT.PUSH);
        generateButton.setText("Generate");
        // Grabs the spare width and aligns to the end of its cell, so Generate sits at the right
        // next to Close.
        generateButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        generateButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            // Nothing starts unless validate accepts every field; the inputs stay editable until
            // generate has been called.
            public void widgetSelected(SelectionEvent e) {

                if (validate()) {

                    // Called with no arguments, after validate has stored the form values in the
                    // Settings object the generator was built with.
                    movieGenerator.generate();

                    // Disable elements
                    setDialogState(false);

                    // Start watching for return value
                    new Thread() {

                        // Runs off the UI thread, so it touches no widget itself; each refresh is
                        // queued onto the UI thread through asyncExec.
                        @Override
                        public void run() {
                            // While process goes
                            while (!done) {
                                // Update
                                dialog.getDisplay().asyncExec(new Runnable() {

                                    // Each tick replaces the whole text with the generator's
                                    // complete output so far, then checks for completion and for
                                    // an error. Either case calls setDialogState(true), which sets
                                    // done and lets the polling loop end.
                                    public void run() {

                                        // Update textarea
                                        String output = movieGenerator.getOutput();
                                        // ...Fix windows CRLF
                                        output = output.replaceAll("\r\n", "\n");
                                        // ...Fix windows CR
                                        output = output.replaceAll("\r", "\n");
                                        // Line endings are normalized first, so that
                                        // carriage-return-only progress updates each start a new
                                        // line. For example, "a\r\nb\rc" becomes "a\nb\nc".
                                        // Setting the selection at the end of the text then
                                        // scrolls to the newest output.
                                        outputText.setText(output + "\n");
                                        // Scroll down
                                        outputText.setSelection(output.length());

                                        // Are we done?
                                        if (!movieGenerator.isWorking()) {

                                            // Reenable elements
                                            setDialogState(true);

                                            // Show the completion message
                                            MessageBox messageBox = new MessageBox(dialog, SWT.ICON_INFORMATION);
                                            // Reports the output folder from Settings; the process
                                            // output above is the only place that shows why a
                                            // movie might be missing.
                                            messageBox.setMessage("Movie generated in "
                                                    + settings.getPath()
                                                    + ".\nIf movie is not there, please check the ouput above for errors.");
                                            messageBox.setText("Generation completed");
                                            messageBox.open();
                                        }

                                        // Checked separately from the completion test, so an error
                                        // re-enables the controls and ends polling even while
                                        // isWorking still reports true.
                                        if (movieGenerator.hasErrorMessage()) {
                                            // Reenable elements
                                            setDialogState(true);

                                            MessageBox messageBox =
                                                    new MessageBox(dialog, SWT.ICON_ERROR);
                                            messageBox.setMessage(movieGenerator
                                                    .getErrorMessage());
                                            messageBox.setText("Error");
                                            messageBox.open();
                                        }
                                    }
                                });

                                // Polls ten times a second; an interrupt ends the loop.
                                try {
                                    // Wait for 0.1 sec
                                    Thread.sleep(100);
                                } catch (InterruptedException e1) {
                                    break;
                                }
                            }
                        }
                    }.start();
                }
            }
        });

        // Close Button
        closeButton = new Button(parent, SWT.PUSH);
        // Disabled by setDialogState while a generation runs, so the dialog cannot be closed
        // mid-run through this button.
        closeButton.setText("Close");
        closeButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            public void widgetSelected(SelectionEvent e) {

                // Disposing the shell ends the constructor's event loop, so the constructor
                // returns.
                dialog.dispose();
            }
        });
    }

    /**
     * Activate or deactivate the dialog, and the possible HourGlass-Cursor.
     * 
     * @param enabled
     *            Enable or disable the dialog?
     */
    private void setDialogState(boolean enabled) {

        // Set flag
        done = enabled;

        // Enable components
        dialog.setEnabled(enabled);
        // The shell and every input and button follow the flag, so no second generation can start
        // while one runs.
        bitrateText.setEnabled(enabled);
        ffmpegText.setEnabled(enabled);
        ffmpegParamsText.setEnabled(enabled);
        generateButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        // A null cursor restores the shell's default cursor.
        if (!enabled)
            dialog.setCursor(waitCursor);
        else
            dialog.setCursor(null);
    }

    /**
     * Checks the fields in order and stops at the first failure with an error box. Each value that
     * passes is stored in Settings at once, so a later failure, such as a missing ffmpeg file,
     * still leaves a new bitrate saved.
     */
    private boolean validate() {

        // Bitrate
        String bitrateString = bitrateText.getText();
        if ("".equals(bitrateString)) {
            showError("Please insert the bitrate");
            return false;
        }
        int bitrate;
        try {
            // Text such as "12.5", "abc" or a value beyond the int range throws
            // NumberFormatException here.
            bitrate = Integer.valueOf(bitrateString);
        } catch (NumberFormatException ex) {
            showError("Please enter a valid number for the bitrate");
            return false;
        }
        // Only negatives are refused, so a bitrate of 0 passes.
        if (bitrate < 0) {
            showError("Please enter only positive values for the bitrate");
            return false;
        }
        settings.setBitrate(bitrate);

        // ffmpeg
        String ffmpeg = ffmpegText.getText();
        if ("".equals(ffmpeg)) {
            showError("Please choose the ffmpeg executable");
            return false;
        }
        File ffmpegFile = new File(ffmpeg);
        if (!ffmpegFile.exists()) {
            showError("The ffmpeg executable doesn't exist");
            return false;
        }
        // The file must be both readable and executable for this process.
        if (!ffmpegFile.canRead() || !ffmpegFile.canExecute()) {
            showError("The ffmpeg executable is not executable");
            return false;
        }
        settings.setFfmpeg(ffmpeg);
        // The params text is stored without any check and may be empty.
        settings.setFfmpegParams(ffmpegParamsText.getText());

        return true;
    }

    /**
     * Opens a modal error box that blocks until the user dismisses it.
     */
    private void showError(String message) {

        MessageBox messageBox = new MessageBox(dialog, SWT.OK | SWT.ICON_ERROR);
        messageBox.setText("Error");
        messageBox.setMessage(message);
        messageBox.open();
    }
}

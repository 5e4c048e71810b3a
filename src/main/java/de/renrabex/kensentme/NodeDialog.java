/*
 * Shows a modal form for editing one Node's move and stop flags and their durations, with Delete,
 * OK and Cancel buttons. The constructor runs its own event loop and returns only after the shell
 * is disposed, so callers read the outcome afterwards: isDelete tells whether deletion was
 * confirmed, and the node itself holds any accepted edits. Only OK writes to the node, through
 * validate; Cancel, Delete and closing the window write nothing further, though values from an
 * earlier failed OK stay on the node.
 */
package de.renrabex.kensentme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NodeDialog {

    private Shell dialog;

    private Node node;

    private Button moveButton;
    private Text moveDurationText;
    private Button stopButton;
    private Text stopDurationText;

    /**
     * Set only when the user confirms deletion; callers read it through isDelete after the
     * constructor returns.
     */
    private boolean delete = false;

    public NodeDialog(Shell parent, Node node) {

        // Initialize
        this.node = node;

        // Main window, no resize
        dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.CLOSE
                | SWT.TITLE);
        dialog.setText("Node settings");
        RowLayout dialogLayout = new RowLayout();
        dialogLayout.type = SWT.VERTICAL;
        dialogLayout.marginHeight = 10;
        dialogLayout.marginWidth = 10;
        dialog.setLayout(dialogLayout);

        // Form-Group
        Composite formComposite = new Composite(dialog, SWT.NONE);
        // Fixed 300-pixel width with natural height.
        RowData formCompositeData = new RowData(300, SWT.DEFAULT);
        formComposite.setLayoutData(formCompositeData);
        // Two columns: the checkboxes span both, and each duration row holds a label and its
        // field.
        GridLayout formCompositeLayout = new GridLayout(2, false);
        formComposite.setLayout(formCompositeLayout);

        // Buttons
        Composite buttonComposite = new Composite(dialog, SWT.NONE);
        RowData buttonGroupData = new RowData(300, SWT.DEFAULT);
        buttonComposite.setLayoutData(buttonGroupData);
        // Three columns, one each for Delete, OK and Cancel.
        GridLayout buttonGroupLayout = new GridLayout(3, false);
        buttonComposite.setLayout(buttonGroupLayout);

        addFormElements(formComposite);
        addButtons(buttonComposite);

        dialog.pack();
        dialog.open();

        // Blocks the constructor until one of the buttons or the window's close control disposes
        // the shell.
        Display display = Display.getDefault();
        while (!dialog.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private void addFormElements(Composite parent) {

        // Move
        moveButton = new Button(parent, SWT.CHECK);
        moveButton.setText("Move");
        GridData moveButtonData = new GridData();
        moveButtonData.horizontalSpan = 2;
        moveButton.setLayoutData(moveButtonData);
        // Starts from the node's flag; the listener keeps the duration field enabled only while
        // the box is checked.
        moveButton.setSelection(this.node.isMove());
        moveButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            public void widgetSelected(SelectionEvent e) {

                moveDurationText.setEnabled(moveButton.getSelection());
            }
        });
        // The checkbox stays editable only for the first node; for every other node it shows the
        // stored flag read-only, and its duration field follows that flag.
        if (!this.node.isFirst())
            moveButton.setEnabled(false);
        moveButton
                .setToolTipText("Enables the movement to this node. At first node this means, that there is a movement from last node to first (loop).");

        // Move duration
        Label moveDurationLabel = new Label(parent, SWT.NONE);
        moveDurationLabel.setText("Move duration [s]");
        moveDurationText = new Text(parent, SWT.BORDER | SWT.SINGLE);
        moveDurationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        moveDurationText.setText(String.valueOf(this.node.getMoveDuration()));
        // Enabled only while the node's move flag is set when the dialog opens.
        moveDurationText.setEnabled(this.node.isMove());
        moveDurationText
                .setToolTipText("Enter the needed duration in second from the node before to this node.");

        // Stop
        stopButton = new Button(parent, SWT.CHECK);
        stopButton.setText("Stop");
        GridData stopButtonData = new GridData();
        stopButtonData.horizontalSpan = 2;
        stopButton.setLayoutData(stopButtonData);
        stopButton.setSelection(this.node.isStop());
        stopButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            public void widgetSelected(SelectionEvent e) {

                stopDurationText.setEnabled(stopButton.getSelection());
            }
        });
        stopButton.setToolTipText("Make the camera pauses at this node.");

        // Stop duration
        Label stopDurationLabel = new Label(parent, SWT.NONE);
        stopDurationLabel.setText("Stop duration [s]");
        stopDurationText = new Text(parent, SWT.BORDER | SWT.SINGLE);
        stopDurationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        stopDurationText.setText(String.valueOf(this.node.getStopDuration()));
        // Enabled only while the node's stop flag is set when the dialog opens; validate still
        // parses the text when it is disabled.
        stopDurationText.setEnabled(this.node.isStop());
        stopDurationText
                .setToolTipText("Enter the duration of the pause in seconds. 0s is possible to make a hard turn.");
    }

    /**
     * Creates Delete, OK and Cancel in the three-column row; OK is also the shell's default
     * button.
     */
    private void addButtons(Composite parent) {

        // Delete-Button, asks for confirmation before deleting
        Button deleteButton = new Button(parent, SWT.PUSH);
        deleteButton.setText("Delete");
        // Grabs the spare width at the start of the row, pushing OK and Cancel to the right.
        deleteButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        deleteButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            public void widgetSelected(SelectionEvent e) {

                MessageBox messageBox =
                        new MessageBox(dialog, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
                messageBox.setMessage("Do you really want to delete this node?");
                messageBox.setText("Delete node");

                // Only YES marks the node for deletion and closes the dialog; NO leaves the dialog
                // open and the node unchanged.
                if (messageBox.open() == SWT.YES) {
                    delete = true;
                    dialog.dispose();
                }
            }
        });

        // OK-Button
        Button okButton = new Button(parent, SWT.PUSH);
        okButton.setText("OK");
        // Pressing Enter in a single-line field triggers OK.
        dialog.setDefaultButton(okButton);
        okButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            public void widgetSelected(SelectionEvent e) {

                // On a validation failure the dialog stays open after the error box.
                if (validate())
                    dialog.dispose();
            }
        });

        // Cancel-Button
        Button cancelButton = new Button(parent, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // ignore
            }

            public void widgetSelected(SelectionEvent e) {

                // Closes without touching the node; isDelete stays false.
                dialog.dispose();
            }
        });
    }

    /**
     * Copies each flag to the node first, then parses its duration, and stops at the first failure
     * with an error box while keeping the values already copied. Durations are parsed even when
     * their checkbox is off and the field disabled, so leftover invalid text there still blocks
     * OK.
     */
    private boolean validate() {

        // Move
        this.node.setMove(moveButton.getSelection());
        String moveDurationString = moveDurationText.getText();
        if ("".equals(moveDurationString)) {
            showError("Please insert the move duration in seconds");
            return false;
        }
        double moveDuration;
        try {
            // Double.valueOf accepts forms such as "1.5" or "2e1"; other text throws
            // NumberFormatException.
            moveDuration = Double.valueOf(moveDurationString);
        } catch (NumberFormatException ex) {
            showError("Please enter a valid number for the move duration");
            return false;
        }
        // Only negatives are refused, so 0 passes.
        if (moveDuration < 0) {
            showError("Please enter only positive values for the move duration");
            return false;
        }
        this.node.setMoveDuration(moveDuration);

        // Stop
        this.node.setStop(stopButton.getSelection());
        String stopDurationString = stopDurationText.getText();
        if ("".equals(stopDurationString)) {
            showError("Please insert the stop duration in seconds");
            return false;
        }
        double stopDuration;
        try {
            stopDuration = Double.valueOf(stopDurationString);
        } catch (NumberFormatException ex) {
            showError("Please enter a valid number for the stop duration");
            return false;
        }
        // Zero is accepted, matching the tooltip's 0-second hard turn.
        if (stopDuration < 0) {
            showError("Please enter only positive values for the stop duration");
            return false;
        }
        this.node.setStopDuration(stopDuration);

        return true;
    }

    /**
     * Opens a modal error box over this dialog that blocks until dismissed.
     */
    private void showError(String message) {

        MessageBox messageBox = new MessageBox(dialog, SWT.OK | SWT.ICON_ERROR);
        messageBox.setText("Error");
        messageBox.setMessage(message);
        messageBox.open();
    }

    /**
     * Is the delete button pressed?
     * 
     * @return Delete-Button pressed?
     */
    public boolean isDelete() {
        // Stays false after OK, Cancel or closing the window.
        return delete;
    }
}

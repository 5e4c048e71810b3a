package de.renrabex.kensentme;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The main KenSentMe application.
 */
public class Application {

	/**
	 * Current action state.
	 */
	private enum Actions {
		/**
		 * NONE is the only state in which mouseDown starts a new action; stopAction resets to NONE
		 * after every finished or cancelled drag.
		 */
		NONE, ADD_NODE, MOVE_NODE, RESIZE_NODE
	}

	/**
	 * SWT display.
	 */
	private Display display;

	/**
	 * SWT shell.
	 */
	private Shell shell;

	/**
	 * Toolbar on top.
	 */
	private ToolBar bar;

	/**
	 * Canvas for the image.
	 */
	private Canvas canvas = null;

	/**
	 * Scrollbars for the image.
	 */
	private ScrollBar hBar, vBar;

	/**
	 * View port for the image.
	 */
	private ViewPort oldViewPort, viewPort;

	/**
	 * Current action state.
	 */
	private Actions action = Actions.NONE;

	/**
	 * Currently moving or resizing node.
	 */
	private Node currentNode = null;

	/**
	 * Recognized last mouse position. Used for distance calculation.
	 */
	private Point mousePosition = null;

	/**
	 * Global settings.
	 */
	private Settings settings;

	/**
	 * Source image.
	 */
	private SourceImage sourceImage;

	/**
	 * Track info.
	 */
	private Track track;

	/**
	 * Temporary dragtangle.
	 */
	private Dragtangle dragtangle;

	/**
	 * Basic constructor
	 */
	public Application() {
		// Get display
		display = new Display();

		// Create shell
		createShell();

		// Create toolbar
		createToolbar();

		// Create settings
		settings = new Settings();

		// Create track
		track = new Track(settings);

		// Open shell
		shell.open();

		// Bring the shell to the front
		shell.forceActive();
		shell.forceFocus();

		// Save or load box
		MessageBox saveOrLoadBox = new MessageBox(shell, SWT.YES | SWT.NO
				| SWT.ICON_QUESTION);
		saveOrLoadBox.setMessage("Do you want to load an existing project?");
		saveOrLoadBox.setText("New or load");
		// Any answer other than YES, including closing the box, goes straight to a new project.
		boolean load = saveOrLoadBox.open() == SWT.YES;

		// Load given project
		if (load) {
			DirectoryDialog directoryDialog = new DirectoryDialog(shell,
					SWT.OPEN);
			directoryDialog.setText("Choose an existing project folder");
			directoryDialog.setFilterPath(null);
			// Dialog loop
			while (true) {
				// The dialog is reopened after each failed load, so the loop ends only on a
				// successful load or on cancel. After a cancel, settings keep the path of the last
				// failed attempt.
				String s = directoryDialog.open();
				// No selectiion --> end
				if (s == null) {
					break;
				} else {
					settings.setPath(s);
					// Load project
					if (settings.loadProject() && track.load()) {
						break;
					} else {
						MessageBox messageBox = new MessageBox(shell,
								SWT.ICON_ERROR);
						messageBox.setMessage("Couldn't load project.");
						messageBox.setText("Project not loaded");
						messageBox.open();
					}
				}
			}
		}

		// Project dialog and break up if necessary
		ProjectDialog dialog = new ProjectDialog(shell, true, settings);
		// Disposing the display also disposes the shell. canvas is still null at this point, so
		// the dispose listener skips the save prompt.
		if (!dialog.isValid()) {
			display.dispose();
		} else {

			// Correct aspect ratio for old nodes
			track.correctAspect();
			track.updateFrames();

			// Create source image
			sourceImage = new SourceImage(dialog.getSourceImageData());

			// Create canvas
			createCanvas();

			// Shrink the shell by one pixel to force a relayout
			shell.setSize(shell.getSize().x - 1, shell.getSize().y - 1);

			// Run program
			run();
		}
	}

	/**
	 * The main loop.
	 */
	public void run() {
		// The shell is already open from the constructor. The loop dispatches events until the
		// shell is disposed, and then the display is released.
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * Create the application shell.
	 */
	private void createShell() {
		shell = new Shell(display);
		shell.setLayout(new FormLayout());
		shell.setText("KenSentMe");
		// Save before quit
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Was something loaded eventually?
				if (canvas != null) {
					// Save settings
					settings.saveGlobal();
					// Ask for saving project
					MessageBox messageBox = new MessageBox(shell, SWT.YES
							| SWT.NO | SWT.ICON_QUESTION);
					messageBox.setMessage("Do you want to save your project?");
					messageBox.setText("Save project?");
					if (messageBox.open() == SWT.YES) {
						saveProject();
					}
				}
			}
		});
	}

	/**
	 * Create toolbar.
	 */
	private void createToolbar() {
		// Create toolbar
		bar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL | SWT.MULTI);
		// The toolbar spans the full width at the top; the canvas attaches below it.
		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(0);
		layoutData.right = new FormAttachment(100);
		layoutData.top = new FormAttachment(0);
		bar.setLayoutData(layoutData);
		// Save file
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setText("Save project");
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				saveProject();
			}
		});
		// Settings
		item = new ToolItem(bar, SWT.PUSH);
		item.setText("Project settings");
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				ProjectDialog projectDialog = new ProjectDialog(shell, false,
						settings);
				if (projectDialog.isValid()) {
					track.correctAspect();
					track.updateFrames();
					canvas.redraw();
				}
			}
		});
		// Separator
		new ToolItem(bar, SWT.SEPARATOR);
		// Generate mjpeg
		item = new ToolItem(bar, SWT.PUSH);
		item.setText("Generate mjpeg movie");
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only usable with more than one frame
				if (track.getFrames().size() > 1) {
					new FrameGeneratorDialog(shell, settings, sourceImage,
							track, true);
				} else {
					MessageBox messageBox = new MessageBox(shell,
							SWT.ICON_ERROR);
					messageBox
							.setMessage("Please add at least two nodes to the image first.");
					messageBox.setText("No nodes - no movie");
					messageBox.open();
				}
			}
		});
		// Separator
		new ToolItem(bar, SWT.SEPARATOR);
		// Generate frames
		item = new ToolItem(bar, SWT.PUSH);
		item.setText("Generate frames");
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only usable with more than one frame
				if (track.getFrames().size() > 1) {
					new FrameGeneratorDialog(shell, settings, sourceImage,
							track, false);
				} else {
					MessageBox messageBox = new MessageBox(shell,
							SWT.ICON_ERROR);
					messageBox
							.setMessage("Please add at least two nodes to the image first.");
					messageBox.setText("No nodes - no frames");
					messageBox.open();
				}
			}
		});
		// Generate the movie
		item = new ToolItem(bar, SWT.PUSH);
		item.setText("Generate movie with ffmpeg");
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				FrameGenerator frameGenerator = new FrameGenerator(settings,
						sourceImage, track);
				// A movie is offered only if the destination folder already holds at least one
				// file.
				File[] frameFiles = frameGenerator.getDestFolder().listFiles();
				// Only generate movie if frames exist
				if (frameFiles.length > 0) {
					new MovieGeneratorDialog(shell, settings);
				} else {
					MessageBox messageBox = new MessageBox(shell,
							SWT.ICON_ERROR);
					messageBox
							.setMessage("Please generate frames first.");
					messageBox.setText("No frames - no movie");
					messageBox.open();
				}
			}
		});
		// Separator
		new ToolItem(bar, SWT.SEPARATOR);
		// Help
		item = new ToolItem(bar, SWT.PUSH);
		item.setText("Help");
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					Desktop.getDesktop().browse(
							new URI("http://docs.example/kensentme/index.html#help"));
				} catch (IOException | URISyntaxException | UnsupportedOperationException e1) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
					messageBox.setMessage("Couldn't open the help page in the browser.");
					messageBox.setText("Help not opened");
					messageBox.open();
				}
			}
		});
	}

	/**
	 * Create canvas with image, tracks and dragtangle.
	 */
	public void createCanvas() {
		// Create canvas
		canvas = new Canvas(shell, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.NO_MERGE_PAINTS);
		// The canvas uses NO_BACKGROUND, so paint must cover every pixel itself. It also uses
		// NO_REDRAW_RESIZE, so the resize listener below must trigger any redraw.
		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(0);
		layoutData.right = new FormAttachment(100);
		layoutData.top = new FormAttachment(bar);
		layoutData.bottom = new FormAttachment(100);
		canvas.setLayoutData(layoutData);

		// Bars
		hBar = canvas.getHorizontalBar();
		vBar = canvas.getVerticalBar();
		// Scrollbar values are in image pixels, matching the viewPort position; the thumb is set
		// in recalibrate.
		hBar.setMaximum(sourceImage.getWidth());
		vBar.setMaximum(sourceImage.getHeight());

		// Handle scrollbar events
		hBar.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				viewPort.setPositionX(hBar.getSelection());
				recalibrate();
			}
		});
		vBar.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				viewPort.setPositionY(vBar.getSelection());
				recalibrate();
			}
		});

		// Handle resize events
		canvas.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				Rectangle canvasArea = canvas.getClientArea();
				// viewPort is assigned only at the end of createCanvas. The constructor's
				// one-pixel shrink causes a resize afterwards, which sets the real view size in
				// image units.
				int width = viewPort.convertDistanceFromScreen(canvasArea.width);
				int height = viewPort
						.convertDistanceFromScreen(canvasArea.height);
				viewPort.setViewWidth(width);
				viewPort.setViewHeight(height);
				recalibrate();
			}
		});

		// Handle mouse wheel events
		canvas.addListener(SWT.MouseWheel, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int wheelRotation = event.count;
				// A negative count zooms in. Clearing doit stops the canvas from also scrolling
				// its bars on the wheel event.
				if (wheelRotation < 0) {
					viewPort.zoomIn();
				} else {
					viewPort.zoomOut();
				}
				recalibrate();
				event.doit = false;
			}
		});

		// Handle mouse pressed and released events
		canvas.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// The press of a double click has already gone through mouseDown and started an
				// action. It is cancelled here so the dragtangle cannot change the node on the
				// following mouseUp.
				stopAction();
				Point position = viewPort.convertPositionFromScreen(e.x, e.y);
				Node node = track.getNodeAt(position);
				if (node != null) {
					// Open dialog
					NodeDialog nodeDialog = new NodeDialog(shell, node);
					if (nodeDialog.isDelete()) {
						track.removeNode(node);
					}
					track.updateFrames();
					canvas.redraw();
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
				if (action == Actions.NONE) {
					Point position = viewPort.convertPositionFromScreen(e.x,
							e.y);
					Node node = track.getNodeAt(position);
					if (node != null) {
						// Hit a node
						Rectangle rect = viewPort.convertRectangleToScreen(node
								.getRectangle());
						// Prepare for moving or resizing, setting the
						// corresponding dragtangle informations
						action = Actions.RESIZE_NODE;
						currentNode = node;
						// For a corner, start is set to the opposite corner and end to the grabbed
						// one, so setEnd moves only the grabbed corner. A hit away from the
						// corners moves the whole rectangle instead.
						switch (node.getEdge(position)) {
						case TOP_LEFT:
							dragtangle = new Dragtangle(settings, rect.x
									+ rect.width, rect.y + rect.height, rect.x,
									rect.y);
							break;
						case TOP_RIGHT:
							dragtangle = new Dragtangle(settings, rect.x, rect.y
									+ rect.height, rect.x + rect.width, rect.y);
							break;
						case BOTTOM_LEFT:
							dragtangle = new Dragtangle(settings, rect.x
									+ rect.width, rect.y, rect.x, rect.y
									+ rect.height);
							break;
						case BOTTOM_RIGHT:
							dragtangle = new Dragtangle(settings, rect.x, rect.y,
									rect.x + rect.width, rect.y + rect.height);
							break;
						default:
							dragtangle = new Dragtangle(settings, rect.x, rect.y,
									rect.x + rect.width, rect.y + rect.height);
							action = Actions.MOVE_NODE;
						}
					} else {
						// Didn't hit a node -> start adding a node
						dragtangle = new Dragtangle(settings, e.x, e.y, e.x, e.y);
						action = Actions.ADD_NODE;
					}
				}
			}

			@Override
			public void mouseUp(MouseEvent e) {
				switch (action) {
				case ADD_NODE:
					// Add new node
					Rectangle rect = viewPort.convertRectangleFromScreen(dragtangle
							.getRectangle());
					// The threshold applies in image units after conversion. Too small a new node
					// is ignored, while too small an edited node is removed.
					if (rect.width > 10 && rect.height > 10) {
						track.addNode(rect);
					}
					stopAction();
					break;
				case RESIZE_NODE:
				case MOVE_NODE:
					// Change current node
					rect = viewPort
							.convertRectangleFromScreen(dragtangle.getRectangle());
					if (rect.width > 10 && rect.height > 10) {
						currentNode.setRectangle(rect);
						track.updateFrames();
					} else {
						track.removeNode(currentNode);
					}
					stopAction();
				default:
					break;
				}
			}
		});

		// Mouse movement
		canvas.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// Calculate movement between the last and the current position
				if (mousePosition == null) {
					mousePosition = new Point(e.x, e.y);
				}
				// The delta is taken before mousePosition is updated, so it is relative to the
				// previous move event.
				Point move = new Point(e.x - mousePosition.x, e.y
						- mousePosition.y);
				mousePosition.x = e.x;
				mousePosition.y = e.y;
				// Update the dragtangle according to the current action
				switch (action) {
				case ADD_NODE:
				case RESIZE_NODE:
					// Get new rectangle and redraw old and new place
					Rectangle union = dragtangle.setEnd(e.x, e.y);
					canvas.redraw(union.x, union.y, union.width, union.height,
							false);
					break;
				case MOVE_NODE:
					// Get new rectangle and redraw old and new place
					union = dragtangle.move(move.x, move.y);
					canvas.redraw(union.x, union.y, union.width, union.height,
							false);
					break;
				default:
					// Get current position and node
					Point position = viewPort.convertPositionFromScreen(e.x, e.y);
					Node node = track.getNodeAt(position);
					if (node != null) {
						// If a node is selected
						switch (node.getEdge(position)) {
						// Change the cursor to the according direction
						case TOP_LEFT:
						case BOTTOM_RIGHT:
							changeCursor(SWT.CURSOR_SIZENWSE);
							break;
						case TOP_RIGHT:
						case BOTTOM_LEFT:
							changeCursor(SWT.CURSOR_SIZENESW);
							break;
						default:
							changeCursor(SWT.CURSOR_SIZEALL);
						}
					} else {
						changeCursor(SWT.CURSOR_ARROW);
					}
				}
			}
		});

		// Focus the canvas when the mouse enters it
		canvas.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				// Focusing on entry lets wheel events reach the canvas without a click first.
				canvas.forceFocus();
			}
		});

		// Paint listener
		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paint(e);
			}
		});

		// Tooltip
		canvas.setToolTipText("Click and drag to create new nodes. "
				+ "Double click on a node to edit it.");

		// Calculate view port
		Rectangle area = shell.getClientArea();
		// This initial size includes the toolbar height; the resize handler replaces it with the
		// canvas client area.
		viewPort = new ViewPort(new Point(area.width, area.height), new Point(
				sourceImage.getWidth(), sourceImage.getHeight()));
		viewPort.setZoom(viewPort.getMaxZoom());

		// Copy old view port
		oldViewPort = viewPort.clone();
	}

	/**
	 * Recalibrate scrollbars and decide wether redraw is necessary.
	 */
	private void recalibrate() {
		// Detect changes
		Point positionChanges = viewPort.getPositionDifference(oldViewPort
				.getPosition());
		// A zoom change alters every pixel and needs a full redraw. A pure pan scrolls the
		// existing pixels, repaints only the exposed strip, and update() paints it at once.
		int zoomChanges = viewPort.getZoomDifference(oldViewPort.getZoom());
		// Set scrollbars up
		hBar.setThumb(viewPort.getVisibleWidth());
		vBar.setThumb(viewPort.getVisibleHeight());
		Point position = viewPort.getPosition();
		// The position is read back from viewPort, so the bars follow whatever position viewPort
		// settled on.
		hBar.setSelection(position.x);
		vBar.setSelection(position.y);
		// Change display
		if (zoomChanges != 0) {
			// Redraw canvas
			canvas.redraw();
		} else if (positionChanges.x != 0 || positionChanges.y != 0) {
			// Scroll canvas
			Rectangle canvasArea = canvas.getClientArea();
			int moveX = viewPort.convertDistanceToScreen(positionChanges.x);
			int moveY = viewPort.convertDistanceToScreen(positionChanges.y);
			// Content moves opposite to the view position. If convertDistanceToScreen(20) is 40, a
			// pan of 20 shifts the pixels 40 to the left.
			canvas.scroll(-moveX, -moveY, 0, 0, canvasArea.width,
					canvasArea.height, false);
			canvas.update();
		}
		// Copy old view port
		oldViewPort = viewPort.clone();
	}

	/**
	 * General paint method, paints source image, tracks and dragtangle.
	 * 
	 * @param event
	 *            Paint event.
	 */
	private void paint(PaintEvent event) {

		// Paint source image
		sourceImage.paint(viewPort, event);

		// Paint track
		track.paint(viewPort, event);

		// Paint dragtangle
		if (dragtangle != null) {
			// The dragtangle is already in screen coordinates and is drawn last, on top of the
			// track.
			event.gc.setForeground(event.display
					.getSystemColor(SWT.COLOR_DARK_GRAY));
			Rectangle rect = dragtangle.getRectangle();
			// drawRectangle covers width+1 pixels, so 1 is subtracted to stay inside rect.
			event.gc.drawRectangle(rect.x, rect.y,
					rect.width - 1, rect.height - 1);
		}

		// Paint margins outside the image
		event.gc.setBackground(canvas.getDisplay().getSystemColor(
				SWT.COLOR_BLACK));
		Rectangle canvasArea = canvas
				.getClientArea();
		// The strips right of and below the visible image are filled black. For example, with an
		// 800 px canvas and 700 px of image, a 100 px strip is filled at x=700.
		int widthInScreen = viewPort.convertDistanceToScreen(viewPort
				.getVisibleWidth());
		int heightInScreen = viewPort.convertDistanceToScreen(viewPort
				.getVisibleHeight());
		int marginWidth = canvasArea.width - widthInScreen;
		if (marginWidth > 0) {
			event.gc.fillRectangle(widthInScreen, 0, marginWidth,
					canvasArea.height);
		}
		int marginHeight = canvasArea.height - heightInScreen;
		if (marginHeight > 0) {
			event.gc.fillRectangle(0, heightInScreen, canvasArea.width,
					marginHeight);
		}

	}

	/**
	 * Change cursor.
	 * 
	 * @param cursorType
	 *            One of SWT CURSOR.
	 */
	public void changeCursor(int cursorType) {
		// Each non-arrow call creates a new Cursor, so the previous one is disposed after it has
		// been replaced. The arrow uses null, the default cursor, so there is nothing to dispose.
		Cursor old = canvas.getCursor();
		Cursor cursor = null;
		if (cursorType != SWT.CURSOR_ARROW) {
			cursor = new Cursor(canvas.getDisplay(), cursorType);
		}
		canvas.setCursor(cursor);
		if (old != null)
			old.dispose();
	}

	/**
	 * Stop an action.
	 */
	public void stopAction() {
		// redraw only schedules a paint, which runs after dragtangle is cleared, so the outline
		// disappears.
		canvas.redraw();
		dragtangle = null;
		action = Actions.NONE;
	}

	/**
	 * Save project.
	 */
	private void saveProject() {
		// Try to save project
		if (settings.saveProject() && track.save()) {
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION);
			messageBox.setMessage("Project saved!");
			messageBox.setText("Project saved");
			messageBox.open();
		} else {
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
			messageBox
					.setMessage("Couldn't save project! Please check the project folder.");
			messageBox.setText("Project not saved");
			messageBox.open();
		}
	}

	/**
	 * Invoke the application.
	 */
	public static void main(String[] args) {
		// Create application
		new Application();
	}

}

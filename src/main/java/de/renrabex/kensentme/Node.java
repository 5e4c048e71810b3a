/*
 * Holds one camera position as a rectangle, in the coordinates that ViewPort converts to screen
 * space, together with its move and stop flags and their durations. It draws itself as a red
 * outline when it overlaps a repaint area, reports which corner zone a point falls in, fixes its
 * height to an aspect ratio, and saves or loads its fields as a Properties file. NodeDialog edits
 * the flags and durations through the setters.
 */
package de.renrabex.kensentme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Represents one single node in the whole node structure. This structure will be used to drive the
 * camera during the movie generation.
 */
public class Node {

    /**
     * Possible edges of the rectangle.
     */
    public enum Edges {
        /**
         * getEdge returns NONE when the point lies in no corner zone.
         */
        NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    };

    // Basic
    protected Rectangle rect;

    // First node?
    protected boolean first = false;

    // Movement
    protected boolean move = true;
    /**
     * In seconds, as labelled in NodeDialog; 10 until set or loaded.
     */
    protected double moveDuration = 10f;

    // Stop
    protected boolean stop = false;
    protected double stopDuration = 10f;

    /**
     * Keeps the given Rectangle object itself, so changes made by correctAspect or load also
     * appear through any other reference the caller holds.
     */
    public Node(Rectangle setRect) {

        this.rect = setRect;
    }

    /**
     * Skips drawing when the rectangle lies wholly outside the dirty area. The tests use strict
     * inequalities, so edges that only touch still count as overlap: a node at x=0 with width 10
     * is drawn for a dirty area starting at x=10.
     */
    public void paint(ViewPort viewPort, PaintEvent event, Rectangle dirtyRect) {

        // Paint or not?
        if (this.rect.x > dirtyRect.x + dirtyRect.width
                || this.rect.x + this.rect.width < dirtyRect.x
                || this.rect.y > dirtyRect.y + dirtyRect.height
                || this.rect.y + this.rect.height < dirtyRect.y)
            return;

        // Set forecolor
        event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_RED));

        // Paint nodes
        event.gc.drawRectangle(viewPort.convertRectangleToScreen(this.rect));
    }

    /**
     * Getter / Setter
     */
    public Rectangle getRectangle() {

        return rect;
    }

    public void setRectangle(Rectangle rect) {

        this.rect = rect;
    }

    public boolean isFirst() {

        return first;
    }

    /**
     * Also clears the move flag, whichever value is passed.
     */
    public void setFirst(boolean first) {

        this.first = first;
        this.move = false;
    }

    public boolean isMove() {

        return move;
    }

    public double getMoveDuration() {

        return moveDuration;
    }

    public double getStopDuration() {

        return stopDuration;
    }

    public boolean isStop() {

        return stop;
    }

    public void setMove(boolean move) {

        this.move = move;
    }

    public void setMoveDuration(double moveDuration) {

        this.moveDuration = moveDuration;
    }

    public void setStop(boolean stop) {

        this.stop = stop;
    }

    public void setStopDuration(double stopDuration) {

        this.stopDuration = stopDuration;
    }

    /**
     * The corner zone size is the mean of a tenth of the width and a tenth of the height, using
     * integer division: a 200x100 rectangle gives (20+10)/2 = 15, so each zone is a 15x15 square
     * inside a corner. Corners are tested in the order top-left, bottom-right, top-right,
     * bottom-left, so where zones overlap the earlier one wins. Below 10 pixels in both sides the
     * size is 0 and the result is always NONE.
     */
    public Edges getEdge(Point position) {

        int fuzzy = (rect.width / 10 + rect.height / 10) / 2;

        return (new Rectangle(rect.x, rect.y, fuzzy, fuzzy).contains(position) ? Edges.TOP_LEFT
                : ((new Rectangle(rect.x + rect.width - fuzzy, rect.y + rect.height - fuzzy, fuzzy,
                        fuzzy).contains(position)) ? Edges.BOTTOM_RIGHT
                        : ((new Rectangle(rect.x + rect.width - fuzzy, rect.y, fuzzy, fuzzy)
                                .contains(position)) ? Edges.TOP_RIGHT
                                : ((new Rectangle(rect.x, rect.y + rect.height - fuzzy, fuzzy, fuzzy)
                                        .contains(position)) ? Edges.BOTTOM_LEFT : Edges.NONE))));
    }

    /**
     * Correct the rectangles height for a given aspect ration.
     * 
     * @param aspect
     *            The aspect ratio of the node.
     */
    public void correctAspect(double aspect) {

        // The width is kept and the height is truncated: width 100 with aspect 1.5 gives 66.67,
        // stored as 66.
        this.rect.height = (int) (this.rect.width / aspect);
    }

    /**
     * Writes the position, size, both flags and both durations as a Properties text file,
     * returning false instead of throwing when the file cannot be opened or written. The first
     * flag is not written.
     */
    public boolean save(File file) {

        Properties props = new Properties();

        props.setProperty("x", String.valueOf(rect.x));
        props.setProperty("y", String.valueOf(rect.y));
        props.setProperty("width", String.valueOf(rect.width));
        props.setProperty("height", String.valueOf(rect.height));
        props.setProperty("move", String.valueOf(move));
        props.setProperty("moveDuration", String.valueOf(moveDuration));
        props.setProperty("stop", String.valueOf(stop));
        props.setProperty("stopDuration", String.valueOf(stopDuration));

        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "");
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Reads a file in the format written by save. It returns false when the file cannot be read or
     * lacks any of x, y, width and height, and then no field is changed. Missing flag or duration
     * keys keep their current values. A non-numeric value makes the parse calls throw
     * NumberFormatException out of this method.
     */
    public boolean load(File file) {

        Properties props = new Properties();

        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }

        if (props.containsKey("x") && props.containsKey("y") && props.containsKey("width")
                && props.containsKey("height")) {

            // Written into the existing Rectangle in place rather than replacing it.
            this.rect.x = Integer.parseInt(props.getProperty("x"));
            this.rect.y = Integer.parseInt(props.getProperty("y"));
            this.rect.width = Integer.parseInt(props.getProperty("width"));
            this.rect.height = Integer.parseInt(props.getProperty("height"));

            if (props.containsKey("move"))
                this.move = Boolean.parseBoolean(props.getProperty("move"));
            if (props.containsKey("moveDuration"))
                this.moveDuration = Double.parseDouble(props.getProperty("moveDuration"));
            if (props.containsKey("stop"))
                this.stop = Boolean.parseBoolean(props.getProperty("stop"));
            if (props.containsKey("stopDuration"))
                this.stopDuration = Double.parseDouble(props.getProperty("stopDuration"));

            return true;
        }

        return false;
    }
}

/*
 * Holds one drawable element: its type, a single shape kept as either a Rect or a Path, and an
 * optional diagnostic message. The typed getters return the shape only when it is of the requested
 * kind. The hit test reads a line component's endpoints from that Rect.
 */
package com.obbebex.android.hermione.widget;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.obbebex.android.hermione.utils.Utils;

public class DrawComponent {

    public enum DrawComponentType {
        NONE,
        DRAW_COMPONENT_TYPE_LINE,
        DRAW_COMPONENT_TYPE_PATH,
        CLEAR,
        ANNOTATION
    }

    private DrawComponentType drawComponentType;
    /**
     * Only one shape is kept, so setRect replaces a Path and setPath a Rect; getRect and getPath
     * return null when the stored object is of the other kind or when nothing was set.
     */
    private Object rectOrPath;
    private String diagMessage;

    public DrawComponent(DrawComponentType _drawComponentType) {
        this.drawComponentType = _drawComponentType;
    }

    public DrawComponentType getDrawComponentType() {
        return this.drawComponentType;
    }

    public void setDrawComponentType(DrawComponentType drawComponentType) {
        this.drawComponentType = drawComponentType;
    }

    public void setRect(Rect _rect) {
        this.rectOrPath = _rect;
    }

    public void setPath(Path _paths) {
        this.rectOrPath = _paths;
    }

    public Rect getRect() {
        Rect ret = null;
        if (this.rectOrPath instanceof Rect) {
            ret = (Rect) this.rectOrPath;
        }
        return ret;
    }

    public Path getPath() {
        Path ret = null;
        if (this.rectOrPath instanceof Path) {
            ret = (Path) this.rectOrPath;
        }
        return ret;
    }

    public String getDiagMessage() {
        return diagMessage;
    }

    public void setDiagMessage(String diagMessage) {
        this.diagMessage = diagMessage;
    }

    public boolean isPointOnDrawComponent(float x, float y)
    {
        boolean ret = false;
        // A line's endpoints are the Rect's (left, top) and (right, bottom) corners, so the Rect
        // must hold the raw endpoints rather than a normalised box; a line component needs setRect
        // first, since getRect would otherwise return null.
        if (this.getDrawComponentType() == DrawComponentType.DRAW_COMPONENT_TYPE_LINE) {
            Rect rect = getRect();
            Point ep1 = new Point(rect.left, rect.top);
            Point ep2 = new Point(rect.right, rect.bottom);
            // The touch point is truncated to whole pixels before the line test.
            Point cp  = new Point((int)x, (int)y);
            ret = Utils.isOnLine(ep1, ep2, cp);
        }

        if (this.getDrawComponentType() == DrawComponentType.DRAW_COMPONENT_TYPE_PATH) {
            Path path = getPath();
        }
        return ret;
    }
}

/*
 * Base for shapes stored as points relative to a movable origin, with some points marked by index
 * as draggable edit points. Selecting an annotation starts a Timer that sends an empty message
 * through the Handler every 16 ms. Each draw call steps a shared dash phase, so selected
 * subclasses that stroke with getCurEffect look animated. initConstants must run before sizes are
 * read, and setHandler before selection, because the timer task calls the handler. Copies keep the
 * source's UUID, which equals and restore use to match a snapshot to its live annotation.
 */
package net.bririvex.nomad.data.annotation;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.os.Handler;

import com.qoppa.android.pdfProcess.PDFCanvas;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.bririvex.nomad.R;
import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.vwcommon.utils.PointMath;

public abstract class Annotation
{
    protected UUID fUUID = UUID.randomUUID();
    
    /**
     * Ten dash patterns with the same rhythm (5 on, 10 off) but phases 0, 2, ..., 18; stepping
     * through them in order makes a dashed outline appear to crawl.
     */
    private static final ArrayList<PathEffect> fPathEffects = new ArrayList<PathEffect>();

    static
    {
        for (int i = 0; i < 10; i++)
        {
            fPathEffects.add(new DashPathEffect(new float[] { 5, 10 }, i * 2));
        }
    }

    /**
     * Must run before any hit test or drawing reads the static size fields, which stay 0 until
     * then; each dimension is read as whole device pixels.
     */
    public static void initConstants(Resources resources)
    {
        kOnEditPointOval = resources.getDimensionPixelSize(R.dimen.annotation_on_edit_point_oval);
        kOnEditPoint = resources.getDimensionPixelSize(R.dimen.annotation_on_edit_point);
        kOnLineEpsilon = resources.getDimensionPixelSize(R.dimen.annotation_on_line_epsilon);
        kTextSize = resources.getDimensionPixelSize(R.dimen.annotation_text_size);
        kWidthMd = resources.getDimensionPixelSize(R.dimen.annotation_line_width_md);
        kWidth = resources.getDimensionPixelSize(R.dimen.annotation_line_width);
        kFreehandWidthMd = resources.getDimensionPixelSize(R.dimen.annotation_freehand_width_md);
        kFreehandWidth = resources.getDimensionPixelSize(R.dimen.annotation_freehand_width);
    }

    public Annotation()
    {
        fIsCompound = false;
        // fEditPointRadius is static, so every construction through this constructor resets the
        // radius shared by all annotations.
        fEditPointRadius = 20;
    }

    /**
     * The copy keeps the source's UUID, so equals and restore treat it as the same annotation;
     * points and origin get new PointF objects, and edit point indices are copied as values.
     */
    public Annotation(Annotation src)
    {
        fUUID = src.fUUID;
        fIsCompound = false;
        for (PointF pt : src.fPoints)
        {
            fPoints.add(new PointF(pt.x, pt.y));
        }
        fEditPoints.addAll(src.fEditPoints);
        fOrigin.set(new PointF(src.fOrigin.x, src.fOrigin.y));
    }
    
    public abstract Annotation clone();

    /**
     * About one frame at 60 frames per second (1000 / 60 ≈ 16.7, truncated); used both as the
     * timer period and as the minimum gap between dash phase steps.
     */
    public static final int MS_IN_60FPS = 16;

    public void setHandler(Handler handler)
    {
        fHandler = handler;
    }

    public void setIsCompound(boolean isCompound)
    {
        fIsCompound = isCompound;
    }
    
    public boolean isCompound()
    {
        return fIsCompound;
    }

    public boolean getIsSelected()
    {
        return fIsSelected;
    }

    public void setIsSelected(boolean value)
    {
        // Returning on an unchanged value keeps startTimer from running twice, which would
        // overwrite fTimer and leave the first Timer running with no reference left to cancel it.
        if (fIsSelected == value)
        {
            return;
        }

        fIsSelected = value;

        if (value)
        {
            startTimer();
        }
        else
        {
            stopTimer();
        }
    }

    /**
     * From now on, every 16 ms on the Timer's background thread, message 0 is sent through
     * fHandler, so setHandler must have been called first.
     */
    public void startTimer()
    {
        fTimer = new Timer();
        fTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                fHandler.sendEmptyMessage(0);
            }
        }, 0, MS_IN_60FPS);
    }

    public void stopTimer()
    {
        // The null check makes repeated calls do nothing; clearing the field lets a later
        // startTimer begin fresh.
        if (fTimer != null)
        {
            fTimer.cancel();
            fTimer = null;
        }
    }

    public boolean getIsHighlighted()
    {
        return fIsHighlighted;
    }

    public void setIsHighlighted(boolean value)
    {
        fIsHighlighted = value;
    }
    
    /**
     * Overloads rather than overrides Object.equals, so code calling equals(Object) still compares
     * identity; this version compares UUIDs only.
     */
    public boolean equals(Annotation src)
    {
        return fUUID.equals(src.fUUID);
    }
    
    /**
     * Copies state back from a snapshot with the same UUID and exact class, and returns false
     * without changes otherwise. Lists are copied into temporaries before clearing, so passing
     * this itself keeps its contents. PointF objects are taken over rather than copied, so
     * afterwards this and src share point instances.
     */
    public boolean restore(Annotation src)
    {
        if (fUUID.equals(src.fUUID) && getClass().equals(src.getClass()))
        {
            fIsSelected = false;
            fIsHighlighted = false;
            ArrayList<Integer> editPoints = new ArrayList<Integer>(src.fEditPoints);
            fEditPoints.clear();
            fEditPoints.addAll(editPoints);
            ArrayList<PointF> points = new ArrayList<PointF>(src.fPoints);
            fPoints.clear();
            for (PointF pt : points)
            {
                fPoints.add(pt);
            }
            fOrigin.set(src.fOrigin.x,  src.fOrigin.y);
            return true;
        }
        return false;
    }

    /**
     * Base drawing only advances the dash phase: once more than 16 ms have passed since the last
     * step, fCurEffect moves on by one and wraps, e.g. 9 becomes (9 + 1) % 10 = 0. Subclasses call
     * this first so getCurEffect sees the new phase; fLastEffectTime starts at 0, so the first
     * call always steps.
     */
    public void draw(Canvas canvas, Matrix matrix, GraphicAttributes attributes)
    {
        Date now = new Date();
        long delta = now.getTime() - fLastEffectTime;
        if (delta > MS_IN_60FPS)
        {
            fCurEffect = (fCurEffect + 1) % fPathEffects.size();
            fLastEffectTime = now.getTime();
        }
    }

    protected void drawEditPoints(Canvas canvas, Matrix matrix, GraphicAttributes attributes)
    {
        Paint stroke = attributes.getEditPointStroke();
        Paint fill = attributes.getEditPointFill();
        stroke.setStrokeWidth(fEditPointStrokeWidth);

        for (int index : fEditPoints)
        {
            PointF pt = fPoints.get(index);
            // Indices refer into fPoints, which are relative to fOrigin; adding the origin gives
            // document coordinates, the matrix maps them to the screen, and the radius stays in
            // screen pixels.
            float[] pts = { fOrigin.x + pt.x, fOrigin.y + pt.y };
            matrix.mapPoints(pts);
            canvas.drawCircle(pts[0], pts[1], fEditPointRadius, stroke);
            canvas.drawCircle(pts[0], pts[1], fEditPointRadius, fill);
        }
    }
    
    public abstract double getClosestPointDistance(float x, float y);
    
    public abstract boolean isOnPoint(float x, float y, float pad);

    public Annotation getTouchedChild(float x, float y, float pad)
    {
        return this;
    }

    public Annotation getMovingChild(float x, float y, float pad)
    {
        return this;
    }

    public abstract void draw(PDFCanvas canvas);

    protected PathEffect getCurEffect()
    {
        return fPathEffects.get(fCurEffect);
    }

    /**
     * Returns a position within fEditPoints, not an index into fPoints, or -1 when no edit point
     * lies strictly closer than kOnEditPoint * pad. The nearest qualifying one wins: with
     * tolerance 30 * 1.5 = 45 and edit points at distances 40 and 20, the one at 20 is returned.
     */
    public int getTouchedEditPointIndex(float x, float y, float pad)
    {
        int numEditPoints = fEditPoints.size();
        // Moves the touch into the same origin-relative space as fPoints.
        PointF pt = new PointF(x - fOrigin.x, y - fOrigin.y);

        double pixelTolerance = kOnEditPoint * pad;
        int index = -1;
        float minDist = Float.MAX_VALUE;
        
        for (int i = 0; i < numEditPoints; i++)
        {
            int ptIndex = fEditPoints.get(i);
            PointF curPt = fPoints.get(ptIndex);
            
            float dist = PointMath.distance(curPt, pt);
            if (dist < pixelTolerance && minDist > dist) 
            {
                index = i;
                minDist = dist;
            }
        }

        return index;
    }

    public abstract void moveEditPoint(int index, float offsetx, float offsety, float screenx, float screeny);
    
    public void stopMoveEditPoint(int index, UndoManager undoManager)
    {
        // Do nothing here
    }

    /**
     * Records this annotation in an undo event that is opened and closed at once, before any
     * movement happens, then logs a resize metric.
     */
    public void startMoveEditPoint(int index, UndoManager undoManager)
    {
        undoManager.startUndoEvent().addAnnotationOffsetEditPt(this);
        undoManager.endUndoEvent();
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "annotation_resized", 0);
    }

    /**
     * Same undo recording as startMoveEditPoint, logged as a move instead.
     */
    public void startMove(UndoManager undoManager)
    {
        undoManager.startUndoEvent().addAnnotationOffsetEditPt(this);
        undoManager.endUndoEvent();
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "annotation_moved", 0);
    }

    /**
     * Only the origin moves; fPoints stay relative to it, so the whole shape translates without
     * its points changing.
     */
    public void offset(float dx, float dy)
    {
        fOrigin.offset(dx, dy);
    }

    protected static float fEditPointRadius;

    /**
     * Indices into fPoints of the points the user can drag.
     */
    protected final ArrayList<Integer> fEditPoints = new ArrayList<Integer>();
    protected final ArrayList<PointF> fPoints = new ArrayList<PointF>();

    private boolean fIsCompound;

    protected static float kOnEditPoint;
    protected static float kOnEditPointOval;
    protected static float kOnLineEpsilon;
    protected static float kWidth;
    protected static float kWidthMd;
    protected static float kFreehandWidth;
    protected static float kFreehandWidthMd;
    protected static float kTextSize;
    protected static float fEditPointStrokeWidth;

    protected final PointF fOrigin = new PointF();

    private boolean fIsSelected;
    private boolean fIsHighlighted;
    private Timer fTimer;
    protected Handler fHandler;
    /**
     * Epoch milliseconds of the last dash phase step; like fCurEffect it is per instance, so each
     * annotation animates on its own clock.
     */
    long fLastEffectTime;
    int fCurEffect = 0;
}

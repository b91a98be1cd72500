/*
 * Groups child annotations so they act as one: drawing, PDF output, offsets, the handler,
 * selection and highlight are passed to each child in list order. Selection and highlight read
 * true when any child has them, and hit tests, distances and edit point lookups are answered from
 * the children. The touch helpers pick different children: setSelected and getEditChild take the
 * first match, getMovingChild and getTouchedChild the last. Restoring walks the children pairwise
 * once the base checks pass.
 */
package net.bririvex.nomad.data.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;

import com.qoppa.android.pdfProcess.PDFCanvas;

import java.util.ArrayList;

import net.bririvex.nomad.data.GraphicAttributes;

public abstract class CompoundAnnotation extends Annotation
{
    public CompoundAnnotation()
    {
        super();
        setIsCompound(true);
    }

    public CompoundAnnotation(CompoundAnnotation src)
    {
        super(src);

        // Children are copied through clone rather than shared by reference with the source.
        for (Annotation ann : src.fChildren)
        {
            addChild(ann.clone());
        }

        setIsCompound(true);
    }

    @Override
    public void draw(Canvas canvas, Matrix matrix, GraphicAttributes attributes)
    {
        // Children draw in list order, so later ones paint over earlier ones; super.draw is not
        // called, so the compound's own dash phase never steps.
        for (Annotation ann : fChildren)
        {
            ann.draw(canvas, matrix, attributes);
        }
    }

    public void draw(PDFCanvas canvas)
    {
        for (Annotation ann : fChildren)
        {
            ann.draw(canvas);
        }
    }

    @Override
    public boolean isOnPoint(float x, float y, float pad)
    {
        for (Annotation ann : fChildren)
        {
            if (ann.isOnPoint(x, y, pad))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void offset(float dx, float dy)
    {
        for (Annotation ann : fChildren)
        {
            ann.offset(dx, dy);
        }
    }

    /**
     * True when any child is selected; a compound with no children never reads as selected.
     */
    @Override
    public boolean getIsSelected()
    {
        for (Annotation ann : fChildren)
        {
            if (ann.getIsSelected())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setIsSelected(boolean value)
    {
        // Only the children change; the compound's own flag and timer are left untouched, and each
        // child applies the value through its own setIsSelected.
        for (Annotation ann : fChildren)
        {
            ann.setIsSelected(value);
        }
    }

    @Override
    public boolean getIsHighlighted()
    {
        for (Annotation ann : fChildren)
        {
            if (ann.getIsHighlighted())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setIsHighlighted(boolean value)
    {
        for (Annotation ann : fChildren)
        {
            ann.setIsHighlighted(value);
        }
    }

    @Override
    public boolean restore(Annotation src)
    {
        if (super.restore(src))
        {
            // Children are restored pairwise by position, so src must have no more children than
            // this one or get(i) throws IndexOutOfBoundsException; a child whose UUID or class
            // differs is left as it was.
            CompoundAnnotation thatFeather = (CompoundAnnotation) src;
            for (int i = 0; i < thatFeather.fChildren.size(); i++)
            {
                fChildren.get(i).restore(thatFeather.fChildren.get(i));
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Selects only the first child in list order under the point and deselects every other, even
     * other hits: with A and B both hit, A is selected and B cleared. Returns whether any child
     * was hit.
     */
    public boolean setSelected(float x, float y, float pad)
    {
        boolean wasSet = false;
        for (Annotation ann : fChildren)
        {
            if (ann.isOnPoint(x, y, pad) && !wasSet)
            {
                ann.setIsSelected(true);
                wasSet = true;
            }
            else
            {
                ann.setIsSelected(false);
            }
        }
        return wasSet;
    }

    protected void addChild(Annotation annot)
    {
        fChildren.add(annot);
    }

    protected Annotation getChild(int index)
    {
        return fChildren.get(index);
    }

    @Override
    public void setHandler(Handler handler)
    {
        super.setHandler(handler);

        for (Annotation ann : fChildren)
        {
            ann.setHandler(handler);
        }
    }

    /**
     * First child in list order with an edit point under the touch, or null when there is none.
     */
    public Annotation getEditChild(float x, float y, float pad)
    {
        for (Annotation child : fChildren)
        {
            if (child.getTouchedEditPointIndex(x, y, pad) != -1)
            {
                return child;
            }
        }

        return null;
    }

    protected int getNumChildren()
    {
        return fChildren.size();
    }

    @Override
    public double getClosestPointDistance(float x, float y)
    {
        // Smallest child distance; with no children the result stays Double.MAX_VALUE.
        double minDist = Double.MAX_VALUE;
        for (Annotation child : fChildren)
        {
            double dist = child.getClosestPointDistance(x, y);
            if (dist < minDist)
            {
                minDist = dist;
            }
        }

        return minDist;
    }

    @Override
    public Annotation getMovingChild(float x, float y, float pad)
    {
        // The last hit child in list order wins, which is the one drawn on top; with no hit the
        // compound itself is returned to move.
        Annotation movingChild = this;
        for (Annotation child : fChildren)
        {
            if (child.isOnPoint(x, y, pad))
            {
                movingChild = child;
            }
        }

        return movingChild;
    }

    public Annotation getSelectedChild()
    {
        return fSelectedChild;
    }

    public void setSelectedChild(Annotation child)
    {
        fSelectedChild = child;
    }

    @Override
    public Annotation getTouchedChild(float x, float y, float pad)
    {
        // Same scan as getMovingChild, but yields null rather than this when no child is hit.
        Annotation touchedChild = null;
        for (Annotation child : fChildren)
        {
            if (child.isOnPoint(x, y, pad))
            {
                touchedChild = child;
            }
        }

        return touchedChild;
    }

    /**
     * Children in drawing order; package-private, so subclasses in other packages reach them
     * through addChild, getChild and getNumChildren.
     */
    ArrayList<Annotation> fChildren = new ArrayList<Annotation>();
    /**
     * Only stored and returned here; nothing in this class sets it from a touch.
     */
    Annotation fSelectedChild;
}

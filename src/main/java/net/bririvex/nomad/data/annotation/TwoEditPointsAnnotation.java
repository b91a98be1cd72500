package net.bririvex.nomad.data.annotation;

import android.graphics.PointF;

/**
 * A base class to simplify some of the common behavior among annotation classes that 
 * are defined by two edit points.
 * 
 */
public abstract class TwoEditPointsAnnotation extends Annotation
{
    /**
     * Constructs a new <code>TwoEditPointsAnnotation</code> using the provided 
     * points as the coordinates of the two edit points.
     * 
     * @param   pt1 point coordinates used to describe the first edit point
     * @param   pt2 point coordinates used to describe the second edit point
     */
    public TwoEditPointsAnnotation(PointF pt1, PointF pt2)
    {
        super();
        
        // Stores copies, so later changes to the caller's points don't move the annotation.
        fPoints.add(new PointF(pt1.x, pt1.y));
        fPoints.add(new PointF(pt2.x, pt2.y));
        
        // Edit point indices 0 and 1 map to fPoints entries 0 and 1.
        fEditPoints.add(Integer.valueOf(0));
        fEditPoints.add(Integer.valueOf(1));
    }
    
    /**
     * Adds no points itself.
     */
    public TwoEditPointsAnnotation(Annotation src)
    {
        super(src);
    }

    /**
     * Returns the stored instance. Mutating it moves the point.
     */
    public PointF getFirstPoint()
    {
        return fPoints.get(0);
    }
    
    public PointF getSecondPoint()
    {
        return fPoints.get(1);
    }

    @Override
    public void moveEditPoint(int theIdx, float theAbsDx, float theAbsDy, float x, float y) 
    {
        // x and y are not used here. Subclasses use them to constrain the drag.
        fPoints.get(theIdx).offset(theAbsDx, theAbsDy);
    }
}

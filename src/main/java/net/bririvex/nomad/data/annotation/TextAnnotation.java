/*
 * Represents a free-standing text box annotation whose two edit points are its corners, and draws
 * it both on screen and into a PDF. On screen, draw rebuilds a StaticLayout whenever a setter has
 * flagged a change, sizes the box to that layout while auto-resizing is on, then paints the
 * background, the text and the selection marks. For PDF output the text goes in as standard-font
 * lines split on newline characters, or as a bitmap when the locale or a preference asks for it or
 * the font fails. Both PDF paths rely on the line breaks that the layout step writes back into the
 * comment. Moves and resizes record an undo snapshot through the undo manager.
 */
package net.bririvex.nomad.data.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.ImageParam;
import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFFont;
import com.qoppa.android.pdfProcess.PDFFontStandard;
import com.qoppa.android.pdfProcess.PDFPaint;

import java.util.Locale;

import net.bririvex.nomad.data.GraphicAttributes;
import net.bririvex.nomad.data.PreferencesConstants;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.utils.StringUtils;

/**
 * Defines behavior required to allow a class to serve as a free-standing 
 * text-type annotation.
 * 
 * @see        net.bririvex.nomad.data.annotation.AnnotationWithText
 */
public class TextAnnotation extends TwoEditPointsAnnotation implements AnnotationWithText
{
    private String fComment;
    private int fTextSize = fInitialTextSize;
    private int fTextColor;
    private int fTextBgColor;
    private StaticLayout fStaticLayout;
    /**
     * Set by every setter that changes text, size, colours or wrap width, and by restore; draw
     * rebuilds the layout only while this is true. It starts true, so a fresh instance or a clone
     * builds its layout on its first draw.
     */
    private boolean fLayoutHasChanged = true;
    /**
     * While true, each draw moves the second point so the box exactly fits the layout; the first
     * manual edit-point drag turns it off for good unless setAutoResizable is called.
     */
    private boolean fIsAutoResizable = true;
    /**
     * Width and height of the box measured when the annotation was created, copied by the copy
     * constructor.
     */
    private PointF fSizeMin;

    private final static int INITIAL_TEXT_COLOR = 0xFFFF0000;
    private final static int INITIAL_BACKGROUND_COLOR = 0xFFFFFFFF;
    private static final int fInitialTextSize = 15;
    /**
     * Static, so setMaxWidth on any instance changes the wrap width used by every text annotation
     * at its next layout rebuild.
     */
    private static float fMaxWidth;
    
    /**
     * Create a new text annotation object with the specified comment,
     * top-left point and max width of one line.
     *
     * @param   comment text comment
     * @param   point   top left text point
     * @param   maxWidth max width of one line
     * @return  new text annotation containing the specified data
     */
    public static TextAnnotation newInstance(String comment, PointF point, float maxWidth)
    {       
        // Sizes the initial box from the measured text at the initial font size, so the second
        // point starts at the top-left point plus the padded text bounds.
        TextInfo textInfo = getTextInfo(comment, fInitialTextSize);
        float x2 = point.x + textInfo.bounds.width();
        float y2 = point.y + textInfo.bounds.height();
        TextAnnotation annotation = new TextAnnotation(point, new PointF(x2, y2));
        annotation.fSizeMin = new PointF(annotation.getSecondPoint().x - point.x, annotation.getSecondPoint().y - point.y);
        annotation.applyComment(comment);
        // Must run after the constructor because it writes the shared static wrap width and flags
        // this instance for a layout rebuild.
        annotation.setMaxWidth(maxWidth);
        return annotation;
    }
    
    private TextAnnotation(PointF inPoint1, PointF inPoint2)
    {
        super(inPoint1, inPoint2);
        fTextColor = INITIAL_TEXT_COLOR;
        fTextBgColor = INITIAL_BACKGROUND_COLOR;          
    }
    
    /**
     * Copies the text settings but not the layout or the auto-resize flag; the fresh copy starts
     * with fLayoutHasChanged true and rebuilds its layout when drawn.
     */
    private TextAnnotation(TextAnnotation src)
    {
        super(src);
        fComment = src.fComment;
        fTextSize = src.fTextSize;
        fTextColor = src.fTextColor;
        fTextBgColor = src.fTextBgColor;
        if (src.fSizeMin != null) {
            fSizeMin = new PointF(src.fSizeMin.x, src.fSizeMin.y);
        }
    }
    
    /**
     * Get text/ description assigned to the annotation object.
     * Can be empty or <code>null</code>.
     * 
     * @return annotation description text
     */
    @Override
    public String getComment()
    {
        return fComment;
    }
  
    @Override
    public void applyComment(String comment)
    {
        fLayoutHasChanged = true;
        // Trimming happens here, so getComment returns the trimmed text rather than the argument
        // as passed.
        fComment = StringUtils.trimWhitespaceMultiline(comment);
    }

    @Override
    public Annotation clone()
    {
        return new TextAnnotation(this);
    }
 
    @Override
    public void draw(Canvas canvas, Matrix theMatrix, GraphicAttributes graphicAttributes)
    {
        super.draw(canvas, theMatrix, graphicAttributes);
        // Must come before the auto-resize step and drawText, which both read fStaticLayout.
        if (fLayoutHasChanged)
            setupStaticLayout(graphicAttributes);      
        if (fIsAutoResizable) {
            float x2 = getFirstPoint().x + fStaticLayout.getWidth();
            float y2 = getFirstPoint().y + fStaticLayout.getHeight();
            getSecondPoint().set(x2, y2);
        }
        // Bounds are the min and max of both points plus the origin, so the rectangle stays valid
        // even if a drag has crossed the points over.
        float[] boundCords = calculateBounds();
        theMatrix.mapPoints(boundCords);
        
        Paint paint = graphicAttributes.getShapeNormalPaint();
        paint.setColor(fTextBgColor);
        paint.setStrokeWidth(0f);
        paint.setStyle(Paint.Style.FILL);
        // The background is filled before the text so it does not cover it; the same paint is then
        // switched to a stroke in the text colour for the outline.
        canvas.drawRect(boundCords[0], boundCords[1], boundCords[2], boundCords[3], paint);  
               
        drawText(canvas, theMatrix);
       
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(fTextColor);

        if (getIsSelected() || getIsHighlighted())
        {         
            canvas.drawRect(boundCords[0], boundCords[1], boundCords[2], boundCords[3], paint);  
            Bitmap b = GraphicAttributes.getShapeEditPtBitmap();
            // Centres the edit-point bitmap inside the mapped box, for example a box from 10 to
            // 110 with a 20 pixel bitmap gives x = 10 + 50 - 10 = 50.
            float x = boundCords[0] + (boundCords[2] - boundCords[0]) / 2f - b.getWidth() / 2f;
            float y = boundCords[1] + (boundCords[3] - boundCords[1]) / 2f - b.getHeight() / 2f;
            canvas.drawBitmap(b, x, y, null);
            drawEditPoints(canvas, theMatrix, graphicAttributes);
        }
    }
        
    private void drawText(Canvas canvas, Matrix theMatrix)
    {
        canvas.save();
        // The layout is drawn in page coordinates, so the view matrix replaces the canvas matrix
        // and the translation moves the layout origin to the box's top-left corner; save and
        // restore put the canvas back for later drawing.
        canvas.setMatrix(theMatrix);
        canvas.translate(fOrigin.x + getFirstPoint().x, fOrigin.y + getFirstPoint().y);
        fStaticLayout.draw(canvas);
        canvas.restore();
    }

    private float[] calculateBounds()
    {
        float x1 = fOrigin.x + Math.min(getFirstPoint().x, getSecondPoint().x);
        float y1 = fOrigin.y + Math.min(getFirstPoint().y, getSecondPoint().y);
        float x2 = fOrigin.x + Math.max(getFirstPoint().x, getSecondPoint().x);
        float y2 = fOrigin.y + Math.max(getFirstPoint().y, getSecondPoint().y);
        float[] boundCords = {x1, y1, x2, y2};
        return boundCords;
    }
      
    /*
     * Builds the layout for the comment and inserts line breaks into the comment
     * where the layout wraps the text.
     */
    private void setupStaticLayout(GraphicAttributes graphicAttributes)
    {
        TextPaint paint = new TextPaint(graphicAttributes.getShapeNormalPaint());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fTextSize);
        paint.setColor(fTextColor);
        // The layout width is the measured text width capped at the shared maximum, so short
        // comments get a narrow box and long ones wrap at fMaxWidth.
        float optimalTextWidth = Math.min(getTextInfo(fComment, fTextSize).bounds.width(), fMaxWidth);
        fStaticLayout =
                new StaticLayout(fComment, paint, (int) optimalTextWidth, 
                                 Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
        // Runs after the layout is built from the unbroken text, so the line starts it reports
        // index into the old string.
        fComment = breakLines(fComment);
        fLayoutHasChanged = false;
    }
     
    private String breakLines(String comment)
    {
      StringBuilder stringBuilder = new StringBuilder(comment);
      for (int j = fStaticLayout.getLineCount() - 1; j >= 1; j--) {
          int lineStart = fStaticLayout.getLineStart(j);
          if (comment.charAt(lineStart - 1) != '\n')
              stringBuilder.insert(lineStart, "\n");
      }
      return stringBuilder.toString();
    }
    
    @Override
    public void draw(PDFCanvas pc)
    {
        // Rasterize the text for Japanese or when the preference asks for it
        if (!Locale.getDefault().getLanguage().equals("ja") &&
                !PreferencesConstants.getRasterizeText()) 
            drawTextAsAnnotation(pc);
        else
            drawRasterizedText(pc);
    }
    
    /**
     * Lays the text out from the stored points alone; it uses the line breaks already in the
     * comment and does no wrapping of its own.
     */
    private void drawTextAsAnnotation(PDFCanvas pc)
    {
        float x1 = fOrigin.x + getFirstPoint().x;
        float y1 = fOrigin.y + getFirstPoint().y;
        float x2 = fOrigin.x + getSecondPoint().x;
        float y2 = fOrigin.y + getSecondPoint().y;

        // Draw the background first
        if (fTextBgColor != Color.TRANSPARENT)
        {
            PDFPaint bgPaint = new PDFPaint();
            bgPaint.setFillColor(fTextBgColor);
            bgPaint.setStyle(PDFPaint.Style.FILL);
            pc.drawRect(x1, y1, x2, y2, bgPaint);
        }
        
        // Draw the text
        PDFFontStandard font = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, fTextSize);                
        Paint.FontMetrics fm = font.getFontMetrics();
        try {
            String[] textLines = getComment().split("\n");
            
            // Draw the text line by line
            float left = x1;
            // The first baseline sits one font height below the top edge; each following line
            // moves down by the height plus the font's leading.
            float top = y1 + fm.bottom - fm.top;
            for (String l : textLines)
            {
                pc.drawText(l, fTextColor, left, top, font);
                top += fm.bottom - fm.top + fm.leading;
            }
        } catch (PDFException e) {
            // The standard font cannot show this text, so it goes in as an image instead.
            drawRasterizedText(pc);
        }   
        
    }

    /**
     * Fills the box with the background colour, then places the text bitmap at the box's top-left
     * corner rounded to whole units.
     */
    private void drawRasterizedText(PDFCanvas pc)
    {
        PDFPaint paint = new PDFPaint();
        paint.setStrokeColor(fTextBgColor);
        paint.setFillColor(fTextBgColor);
        paint.setStyle(PDFPaint.Style.FILLANDSTROKE);
        pc.drawRect(fOrigin.x + getFirstPoint().x, fOrigin.y + getFirstPoint().y, fOrigin.x + getSecondPoint().x, fOrigin.y + getSecondPoint().y, paint);
        Bitmap bitmapText = drawTextToBitmap(fComment, fTextSize);
        if (bitmapText != null) {
            try {
                pc.drawBitmap(bitmapText, (int) (fOrigin.x + getFirstPoint().x), (int) (fOrigin.y + getFirstPoint().y), new ImageParam(1, 1f));
            } catch (PDFException e) {
                bitmapText.recycle();
                throw new RuntimeException(e);
            }
            // On failure the bitmap is recycled before the exception is rethrown; on success it is
            // recycled here once the PDF canvas has drawn it.
            if (!bitmapText.isRecycled()) bitmapText.recycle();
        }
    }
    
    private Bitmap drawTextToBitmap(String text, int fontSize) {       
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fTextSize);
        String[] textParts = getComment().split("\n");
        TextInfo textInfo = getTextInfo(text, fontSize);
        RectF textBounds = textInfo.bounds;
        int lineH = textInfo.lineHeight;
        // The bitmap is the measured text bounds plus 20 units each way, and each line's baseline
        // steps down by the tallest single-line height.
        Bitmap bitmap = Bitmap.createBitmap((int)textBounds.width() + 20, (int)textBounds.height() + 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(fTextColor);
        float y = lineH;
        for (String region : textParts) {
            canvas.drawText(region, 2f, y, paint);
            y += lineH;
        }
        return bitmap;
    }
    
    @Override
    public boolean isOnPoint(float x, float y, float theMaxDistance)
    {
        // The hit test is the box grown on every side by the given distance scaled by
        // kOnLineEpsilon.
        double tolerance = theMaxDistance * kOnLineEpsilon;
        
        if (x < fOrigin.x + Math.min(getFirstPoint().x, getSecondPoint().x)-tolerance
                || x > fOrigin.x + Math.max(getFirstPoint().x, getSecondPoint().x)+tolerance 
                || y < fOrigin.y + Math.min(getFirstPoint().y, getSecondPoint().y)-tolerance
                || y > fOrigin.y + Math.max(getFirstPoint().y, getSecondPoint().y)+tolerance)
        {
            return false;
        }
        
        return true;
    }

    @Override
    public void moveEditPoint(int theIdx, float theAbsDx, float theAbsDy, float x, float y) 
    {
        // Index 0 moves the first point and any other index moves the second. Each drag is clamped
        // so the box never gets smaller than the current layout. For example, with the first x at
        // 0, the second at 100, a layout width of 80 and no origin, dragging point 0 to x = 30
        // passes 100 - 80 = 20, so dx becomes -80 + 100 = 20 and the box ends up exactly 80 wide.
        boolean switchPoints = (theIdx == 0);
        PointF leftUpperPoint = new PointF(Math.min(getFirstPoint().x, getSecondPoint().x) + fOrigin.x, Math.min(getFirstPoint().y, getSecondPoint().y) + fOrigin.y);
        PointF rightLowerPoint = new PointF(Math.max(getFirstPoint().x, getSecondPoint().x) + fOrigin.x, Math.max(getFirstPoint().y, getSecondPoint().y) + fOrigin.y);
        if (switchPoints) {
            if (x > rightLowerPoint.x - fStaticLayout.getWidth()) {
                theAbsDx = -fStaticLayout.getWidth() + (getSecondPoint().x - getFirstPoint().x);
            }
            if(y > rightLowerPoint.y - fStaticLayout.getHeight()) {
                theAbsDy = -fStaticLayout.getHeight() + (getSecondPoint().y - getFirstPoint().y);
            }
        } else {
            if (x < leftUpperPoint.x + fStaticLayout.getWidth()) {
                theAbsDx =  fStaticLayout.getWidth() - (getSecondPoint().x - getFirstPoint().x);
            } 
            if(y < leftUpperPoint.y + fStaticLayout.getHeight()) {
                theAbsDy = fStaticLayout.getHeight() - (getSecondPoint().y - getFirstPoint().y);
            }
        }
        fPoints.get(theIdx).offset(theAbsDx, theAbsDy);
        // Any manual resize stops draw from snapping the box back to the layout size.
        fIsAutoResizable = false;
    }

    @Override
    public boolean restore(Annotation annotation) 
    {
        if (super.restore(annotation)) {
            TextAnnotation txt = (TextAnnotation) annotation;
            fComment = txt.fComment;
            fTextSize = txt.fTextSize;
            fTextColor = txt.fTextColor;
            fTextBgColor = txt.fTextBgColor;
            // The restored text or size may differ from the current layout, so it is rebuilt at
            // the next draw.
            fLayoutHasChanged = true;
            return true;
        }
        return false;
    }

    @Override
    public int getTextFontSize()
    {
        return fTextSize;
    }
    
    @Override
    public void setTextFontSize(int size)
    {
        fLayoutHasChanged = true;
        fTextSize = size;
    }
    
    @Override
    public int getTextFontColor()
    {
        return fTextColor;
    }
    
    @Override
    public void setTextFontColor(int color)
    {
        fLayoutHasChanged = true;
        fTextColor = color;
    }
    
    @Override
    public int getTextBgColor()
    {
        return fTextBgColor;
    }
    
    @Override
    public void setTextBgColor(int color)
    {
        fLayoutHasChanged = true;
        fTextBgColor = color;
    }
    
    @Override
    public void setMaxWidth(float maxWidth) 
    {
        fLayoutHasChanged = true;
        fMaxWidth = maxWidth;
    }
    
    @Override
    public void setAutoResizable(boolean isAutoResizable) {
        fIsAutoResizable = isAutoResizable;
    }
    
    private static TextInfo getTextInfo(String text, float fontSize) {
        RectF textBounds = new RectF();
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        String[] textParts = text.split("\n");
        Rect textRegionBounds = new Rect();
        int originalTextHeight = 0;
        int maxRegionWidth = 0;
        for (String region : textParts) {
            paint.getTextBounds(region, 0, region.length(), textRegionBounds);
            if (textRegionBounds.width() > maxRegionWidth)
                maxRegionWidth = 10 + textRegionBounds.width();
            if (textRegionBounds.height() > originalTextHeight)
                originalTextHeight = textRegionBounds.height();
        }
        int totalHeight = textParts.length * originalTextHeight;
        textBounds.set(0, 0, maxRegionWidth, 10 + totalHeight);
        return new TextInfo(textBounds,originalTextHeight);
    }

    private static class TextInfo {
    	public final RectF bounds;
    	final int lineHeight;
		TextInfo(RectF bounds,int lineHeight) {
			this.bounds = bounds;
			this.lineHeight = lineHeight;
		}
    }
    
    @Override
    public double getClosestPointDistance(float xPos, float yPos) 
    {
        return 0;
    }

    @Override
    public void startMoveEditPoint(int theIdx, UndoManager undoMgr)
    {
        // Start by creating a new undo event
        UndoEvent undoEvent = undoMgr.startUndoEvent();

        // Add annotation for undo
        undoEvent.addAnnotationOffsetEditPt(this);

        // End the current undo event
        undoMgr.endUndoEvent();
        // Logged once when the resize starts, after the undo snapshot is recorded.
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "text_annotation_resized", 0L);
    }
    
    @Override
    public void startMove(UndoManager undoMgr)
    {
        // Start by creating a new undo event
        UndoEvent undoEvent = undoMgr.startUndoEvent();

        // Add annotation for undo
        undoEvent.addAnnotationOffsetEditPt(this);

        // End the current undo event
        undoMgr.endUndoEvent();
        // A whole-box move takes the same edit-point snapshot as a resize, because restoring the
        // clone puts back both points either way.
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "drawing", "text_annotation_moved", 0L);
    }

}

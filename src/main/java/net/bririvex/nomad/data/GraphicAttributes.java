/*
 * Holds the Paint objects, bitmap and drawable used to draw shapes, edit points and measurements.
 * All of them are built once from the Context's resources when the single instance is first
 * requested. Several paints start as copies of an earlier paint and then override only a few
 * settings. Every caller gets the same mutable Paint objects, so a change made through a getter is
 * seen by all later drawing.
 */
package net.bririvex.nomad.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import net.bririvex.nomad.R;

public class GraphicAttributes
{
	/**
	 * Created on the first getInstance call and reused afterwards; contexts passed to later calls
	 * are not used.
	 */
	private static GraphicAttributes fInstance = null;
	/**
	 * Static, but it is only assigned in the constructor, so getShapeEditPtBitmap returns null
	 * until getInstance has run once.
	 */
	private static Bitmap fEditPtBitmap = null;
	private Drawable fAnnotationNoteDrawable = null;

	private Paint fShape_Normal;
	private Paint fShape_Selected;
	private Paint fShape_Highlighted;

	private Paint fEditPointStroke;
	private Paint fEditPointFill;

	private Paint fShapeRefLine;
	private Paint fMeasureLine;
	private TextPaint fMeasureText;
	private TextPaint fMeasureTextStroke;

	/**
	 * Only the first call's context loads resources; each later call returns that same object.
	 */
	public static GraphicAttributes getInstance(Context context) {
		if (fInstance == null)
			fInstance = new GraphicAttributes(context);
		return fInstance;
	}
	private GraphicAttributes(Context context)
	{
		Resources res = context.getResources();
		fEditPtBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_shape_edit);
		fAnnotationNoteDrawable = res.getDrawable(R.drawable.ic_annotation_note);

		fShape_Normal = new Paint();
	    fShape_Normal.setAntiAlias(true);
	    fShape_Normal.setDither(true);
	    fShape_Normal.setColor(0xFFFF0000);
	    fShape_Normal.setStyle(Paint.Style.STROKE);
	    fShape_Normal.setStrokeJoin(Paint.Join.ROUND);
	    fShape_Normal.setStrokeCap(Paint.Cap.SQUARE);
	    fShape_Normal.setStrokeWidth(4);

	    // The copy keeps anti-alias, dither, stroke style, round join and square cap. Only the
	    // colour changes and the width goes from 4 to 12.
	    fShape_Selected = new Paint(fShape_Normal);
	    fShape_Selected.setColor(0xFF8CBA08);
	    fShape_Selected.setStrokeWidth(12);

	    // Inherits the selected paint's width of 12 and differs from it only in colour.
	    fShape_Highlighted = new Paint(fShape_Selected);
	    fShape_Highlighted.setColor(0xFFBD047C);

	    // Takes the selected colour's RGB with alpha 0x80 instead of 0xFF, about half opacity, and
	    // fills instead of stroking.
	    fShapeRefLine = new Paint(fShape_Selected);
	    fShapeRefLine.setStyle(Paint.Style.FILL);
	    fShapeRefLine.setColor(0x808CBA08);

	    fMeasureLine = new Paint();
	    fMeasureLine.setAntiAlias(true);
	    fMeasureLine.setDither(true);
	    fMeasureLine.setColor(Color.BLUE);
	    fMeasureLine.setStyle(Paint.Style.STROKE);
	    fMeasureLine.setStrokeJoin(Paint.Join.ROUND);
	    fMeasureLine.setStrokeCap(Paint.Cap.ROUND);
	    fMeasureLine.setStrokeWidth(4);

	    fMeasureText = new TextPaint();
	    fMeasureText.setColor(Color.BLUE);
	    fMeasureText.setAntiAlias(true);
	    fMeasureText.setTextAlign(Paint.Align.LEFT);
	    fMeasureText.setTypeface(Typeface.DEFAULT);
	    fMeasureText.setTextSize(24);

	    // Copies size 24, left alignment and typeface from fMeasureText, then strokes glyph
	    // outlines in white at width 2.
	    fMeasureTextStroke = new TextPaint(fMeasureText);
	    fMeasureTextStroke.setColor(Color.WHITE);
	    fMeasureTextStroke.setStyle(Paint.Style.STROKE);
	    fMeasureTextStroke.setStrokeWidth(2);

	    // Unlike the shape and measure paints, the two edit-point paints leave anti-alias at its
	    // default.
	    fEditPointStroke = new Paint();
	    fEditPointStroke.setStyle(Paint.Style.STROKE);
	    fEditPointStroke.setStrokeWidth(24);
	    fEditPointStroke.setColor(Color.RED);

	    fEditPointFill = new Paint();
	    fEditPointFill.setStyle(Paint.Style.FILL);
	    fEditPointFill.setStrokeWidth(24);
	    fEditPointFill.setColor(Color.WHITE);
	}

	public Paint getEditPointFill(){ return fEditPointFill; }

	public Paint getEditPointStroke() { return fEditPointStroke; }
	public Paint getShapeRefLine() { return fShapeRefLine; }
	public Paint getMeasureLine() { return fMeasureLine; }
	public TextPaint getMeasureText() { return fMeasureText; }
	public TextPaint getMeasureTextStroke() { return fMeasureTextStroke; }

	public static Bitmap getShapeEditPtBitmap() {
		return fEditPtBitmap;
	}

	public Drawable getAnnotationNoteDrawable() {
		return fAnnotationNoteDrawable;
	}

	public Paint getShapeNormalPaint() { return fShape_Normal; }

	/**
	 * Both variants draw at width 12; only the colour tells highlighted and plain selected shapes
	 * apart.
	 */
	public Paint getShapeSelectedPaint(boolean highlighted)	{	return highlighted ? fShape_Highlighted : fShape_Selected;	}
}

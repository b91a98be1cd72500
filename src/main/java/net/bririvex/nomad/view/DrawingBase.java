/*
 * Renders pages and thumbnails of one DrawingDocument off the UI thread with AsyncTask and hands
 * the results back through listeners on the UI thread. loadDocument sets the document that tasks
 * read when they run. Without one, a page task reports null data and a thumbnail task reports
 * nothing. Page tasks run in parallel on the thread-pool executor and can chain through later
 * pages when prerendering. Thumbnail tasks go through the default executor and are kept in a list
 * so cancelThumbnailTasks can stop them.
 */
package net.bririvex.nomad.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.bririvex.nomad.data.DrawingDocument;

public class DrawingBase
{
	/**
	 * Page indices treated as in progress; a page task removes its index when it finishes.
	 */
	private HashSet<Integer> fCurrentRenders;
	private DrawingDocument fDrawingDocument;
	private PdfRenderListener fListener;
	/**
	 * Thumbnail tasks still pending; each removes itself in onPostExecute, and
	 * cancelThumbnailTasks empties the list.
	 */
	private final List<ThumbnailRendererTask> fThumbnailRenderers;

	public interface ThumbnailRenderListener {
		void renderDone(int page_index, Bitmap thumb);
	}

	/**
	 * Listener for finished loading data
	 */
	public interface PdfRenderListener {

		void renderDone(int page_index, DrawingDocument.PageRenderData data);
	}

	public DrawingBase(PdfRenderListener listener) {
		super();
		fCurrentRenders = new HashSet<Integer>();
		fThumbnailRenderers = new ArrayList<>();
		fListener = listener;
	}

	public void setListener(PdfRenderListener listener) {
		fListener = listener;
	}

	/**
	 * Sets the document whose pages are rendered
	 * 
	 * @param doc
	 */
	public void loadDocument(DrawingDocument doc) {
		fDrawingDocument = doc;
	}

	/**
	 * Render page async
	 * 
	 * @param page_index
	 */
	public void renderPage(int page_index, boolean prerender) {
		// The thread-pool executor lets several page renders run at once instead of queuing one
		// behind another on the default serial executor.
		new PageRendererTask(page_index, prerender).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);;
	}

	/** Asynchronously render the specified thumbnail and return the result via the callback listener. */
	public void renderThumbnail(Matrix matrix, int width, int height, int drawingIndex, ThumbnailRenderListener listener) {
		final ThumbnailRendererTask task = new ThumbnailRendererTask(matrix, width, height, drawingIndex, listener);
		fThumbnailRenderers.add(task);
		task.execute();
	}
  
	/**
	 * Returns the first index at or after startPage that is not in fCurrentRenders, or the page
	 * count if there is none; for example, with pages 2 and 3 in progress, startPage 2 gives 4.
	 */
	private int getNextUnrenderedPage(int startPage) {
		while (startPage < fDrawingDocument.getPagesCount() &&
				 fCurrentRenders.contains(startPage)) {
			startPage++;
		}
		return startPage;
	}

	public void cancelThumbnailTasks() {
		for (ThumbnailRendererTask task : fThumbnailRenderers) {
			// Cancelled tasks get onCancelled instead of onPostExecute, so their listeners are not
			// called and they do not remove themselves, which is why the list is cleared here.
			task.cancel(true);
		}
		fThumbnailRenderers.clear();
	}

	/**
	 * Async task for rendering a document page
	 * 
	 */
	private class PageRendererTask extends AsyncTask<Void, Void, Boolean> {
		
		int fPageToRender;
		boolean fPrerenderMore;
		DrawingDocument.PageRenderData fRenderedPage;

		PageRendererTask(int page_index, boolean prerenderMore) {
			super();
			fPageToRender = page_index;
			fPrerenderMore = prerenderMore;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result = false;
	        if (fDrawingDocument == null)
	        	return null;
			try {
				synchronized (this) {					
					fRenderedPage = fDrawingDocument.generateRenderingData(fPageToRender);
					result = true;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			fCurrentRenders.remove(fPageToRender);
	        if (fDrawingDocument == null) {
	        	fListener.renderDone(fPageToRender, null);
				return;
	        }
			fListener.renderDone(fPageToRender, fRenderedPage); 
	        // Each successful prerender queues the next page, so the chain ends when a render
	        // fails or the last page is reached.
	        if (Boolean.TRUE.equals(result) && fPrerenderMore && fPageToRender + 1 < fDrawingDocument.getPagesCount())
	        	renderPage(fPageToRender + 1, true);
		}
	}

	/** Async task to render thumbnails. */
	private class ThumbnailRendererTask extends AsyncTask<Void, Void, Bitmap> {
		private final Matrix fMatrix;
		private ThumbnailRenderListener fRenderListener;
		private DrawingDocument.PageRenderData fRenderedPage;
		private int fPageToRender;   // the index of the rendered thumbnail.
		private final int fWidth;
		private final int fHeight;

		public ThumbnailRendererTask(Matrix matrix, int width, int height, int pageToRender, ThumbnailRenderListener listener) {
			super();
			fPageToRender = pageToRender;
			fRenderListener = listener;
			fWidth = width;
			fHeight = height;
			fMatrix = matrix;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result = null;
	        if (fDrawingDocument == null)
	        	return null;
			synchronized (this) {					
				fRenderedPage = fDrawingDocument.generateRenderingData(fPageToRender);
				// Bitmap.createBitmap throws IllegalArgumentException when width or height is zero
				// or negative.
				result = Bitmap.createBitmap(fWidth, fHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(result);
				canvas.save();
				canvas.setMatrix(fMatrix);
				// The canvas is filled before the page background is drawn, so areas the
				// background leaves empty keep a fixed color.
				canvas.drawColor(-8025720);
				if (fRenderedPage.fPageBackground != null)
					fRenderedPage.fPageBackground.draw(canvas);
				canvas.restore();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			fThumbnailRenderers.remove(this);
			// A null bitmap, which comes only from a missing document, is dropped without calling
			// the listener.
			if (result != null)
				fRenderListener.renderDone(fPageToRender, result);
		}
	}
}

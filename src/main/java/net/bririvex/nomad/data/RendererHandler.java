/*
 * On a MESSAGE_INVALIDATE message, calls invalidate on a DrawingRenderer that is held only weakly.
 * Queued messages therefore do not keep the renderer alive, and other message codes are ignored.
 */
package net.bririvex.nomad.data;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import net.bririvex.nomad.view.DrawingRenderer;

public class RendererHandler extends Handler {
    public static final int MESSAGE_INVALIDATE = 0;

    private final WeakReference<DrawingRenderer> fDrawingRendererRef;

    public RendererHandler(DrawingRenderer drawingRenderer) {
        fDrawingRendererRef = new WeakReference<>(drawingRenderer);
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == MESSAGE_INVALIDATE) {
            DrawingRenderer drawingRenderer = fDrawingRendererRef.get();
            // If the renderer has already been collected, the message is simply dropped.
            if(drawingRenderer != null) {
                drawingRenderer.invalidate();
            }
        }
    }
}

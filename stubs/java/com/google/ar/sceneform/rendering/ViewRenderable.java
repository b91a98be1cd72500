// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ViewRenderable: an Android view shown in the scene as a
// flat card (as data: the view, its sizer and alignment; the bounding box follows the sizer).
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;
import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    public enum VerticalAlignment { BOTTOM, CENTER, TOP }

    public enum HorizontalAlignment { LEFT, CENTER, RIGHT }

    private final View view;
    private ViewSizer sizer;
    private VerticalAlignment verticalAlignment;
    private HorizontalAlignment horizontalAlignment;

    private ViewRenderable(View view, ViewSizer sizer, VerticalAlignment v, HorizontalAlignment h) {
        this.view = view;
        this.sizer = sizer;
        verticalAlignment = v;
        horizontalAlignment = h;
        addSubmesh("view", new Material().withParameter("viewTexture", view));
        updateBounds();
    }

    private ViewRenderable(ViewRenderable other) {
        super(other);
        view = other.view;
        sizer = other.sizer;
        verticalAlignment = other.verticalAlignment;
        horizontalAlignment = other.horizontalAlignment;
    }

    private void updateBounds() {
        Vector3 size = sizer.getSize(view);
        float cy = verticalAlignment == VerticalAlignment.BOTTOM ? size.y / 2 : verticalAlignment == VerticalAlignment.TOP ? -size.y / 2 : 0f;
        float cx = horizontalAlignment == HorizontalAlignment.LEFT ? size.x / 2 : horizontalAlignment == HorizontalAlignment.RIGHT ? -size.x / 2 : 0f;
        setBounds(new Box(size, new Vector3(cx, cy, 0f)));
    }

    public View getView() { return view; }

    public ViewSizer getSizer() { return sizer; }

    public void setSizer(ViewSizer sizer) { this.sizer = sizer; updateBounds(); }

    public VerticalAlignment getVerticalAlignment() { return verticalAlignment; }

    public void setVerticalAlignment(VerticalAlignment a) { verticalAlignment = a; updateBounds(); }

    public HorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }

    public void setHorizontalAlignment(HorizontalAlignment a) { horizontalAlignment = a; updateBounds(); }

    @Override
    public ViewRenderable makeCopy() { return new ViewRenderable(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Context context;
        private int layout;
        private View view;
        private ViewSizer sizer = new FixedHeightViewSizer(0.25f);
        private VerticalAlignment verticalAlignment = VerticalAlignment.BOTTOM;
        private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;

        public Builder setView(Context context, int layoutResource) {
            this.context = context;
            this.layout = layoutResource;
            return this;
        }

        public Builder setView(Context context, View view) {
            this.context = context;
            this.view = view;
            return this;
        }

        public Builder setSizer(ViewSizer sizer) { this.sizer = sizer; return this; }

        public Builder setVerticalAlignment(VerticalAlignment a) { verticalAlignment = a; return this; }

        public Builder setHorizontalAlignment(HorizontalAlignment a) { horizontalAlignment = a; return this; }

        /** Inflates the layout (in a plain frame, so its layout parameters apply) and measures it. */
        public CompletableFuture<ViewRenderable> build() {
            // The view is only measured and laid out, never attached to a window, and the future
            // is already complete or failed on return; Sceneform attaches the view off screen to
            // draw it and completes the future later.
            CompletableFuture<ViewRenderable> result = new CompletableFuture<>();
            try {
                View v = view != null ? view : LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
                v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                result.complete(new ViewRenderable(v, sizer, verticalAlignment, horizontalAlignment));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
            return result;
        }
    }
}

/*
 * Rebuilds a horizontal strip of views for each path handed to setPath. The path parser splits the
 * path into a root id and component names; the root becomes an image and each component a text
 * item after a separator. Every view's click listener captures the root id and its own index and
 * forwards both to the listener, if one is set. The parser must be set before setPath, or the bar
 * stays empty.
 */
package net.bririvex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of breadcrumbs for a path: the root's icon, then one item per path component. Tapping
 * the root reports index {@link BreadcrumbBarKt#ROOT_INDEX}, tapping a component reports its
 * 1-based position.
 */
public class BreadcrumbBar extends HorizontalScrollView {

    public interface BreadcrumbClickListener {
        void onClick(String storagePrefix, int index);
    }

    private final LinearLayout fItems;
    private PathParser fPathParser;
    private IconProvider fIconProvider;
    private BreadcrumbClickListener fListener;

    public BreadcrumbBar(Context context) {
        this(context, null);
    }

    public BreadcrumbBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        fItems = new LinearLayout(context);
        fItems.setOrientation(LinearLayout.HORIZONTAL);
        fItems.setGravity(Gravity.CENTER_VERTICAL);
        // The inner row wraps its content, so it can grow wider than the bar and be scrolled.
        addView(fItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setPathParser(PathParser pathParser) {
        fPathParser = pathParser;
    }

    public void setIconProvider(IconProvider iconProvider) {
        fIconProvider = iconProvider;
    }

    public void setListener(BreadcrumbClickListener listener) {
        fListener = listener;
    }

    /**
     * Shows the breadcrumbs of this path, parsed by the path parser.
     */
    public void setPath(String path) {
        clear();
        if (fPathParser == null) {
            return;
        }
        fPathParser.setPath(path);
        final String rootUID = fPathParser.getRootUID();

        ImageView root = new ImageView(getContext());
        // The root view is added even with no icon provider or an empty root id, so it stays
        // tappable, just blank.
        if (fIconProvider != null && !rootUID.isEmpty()) {
            root.setImageResource(fIconProvider.provideIconResourceForRootComponent(rootUID));
        }
        root.setOnClickListener(v -> notifyClick(rootUID, BreadcrumbBarKt.ROOT_INDEX));
        fItems.addView(root);

        List<String> components = fPathParser.getPathComponents();
        for (int i = 0; i < components.size(); i++) {
            // Two components give the children root, separator, item 1, separator, item 2; there
            // are always 1 + 2n children for n components.
            final int index = i + 1;
            TextView separator = new TextView(getContext());
            separator.setText(" / ");
            fItems.addView(separator);

            TextView item = new TextView(getContext());
            item.setText(components.get(i));
            item.setOnClickListener(v -> notifyClick(rootUID, index));
            fItems.addView(item);
        }
        // Posted so the scroll runs after the new children are laid out, which keeps the last
        // crumb in view.
        post(() -> fullScroll(View.FOCUS_RIGHT));
    }

    public void clear() {
        fItems.removeAllViews();
    }

    /**
     * Clicks are dropped while no listener is set.
     */
    private void notifyClick(String rootUID, int index) {
        if (fListener != null) {
            fListener.onClick(rootUID, index);
        }
    }
}

package app.alerts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Paints red into the gap while the remaining rows slide after a removal.
 */
public class SwipeBackgroundDecoration extends RecyclerView.ItemDecoration {

   public boolean initialized = false;
   public Drawable background;
    /**
     * The fragment argument is not stored or used.
     */
    public SwipeBackgroundDecoration(AlertsFragment alertsFragment) {
    }
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // Created on the first draw and reused afterwards.
        if (!initialized) {
            background = new ColorDrawable(Color.RED);
            initialized = true;
        }
            // The fill is drawn only when this check is true. Otherwise only super.onDraw runs.
            if (parent.getItemAnimator().isRunning()) {
                View lastViewComingDown = null;
                View firstViewComingUp = null;

                // items are animating; go through the list of views, and find the first one coming up, and the
// last one coming down

                int left = 0;
                int right = parent.getWidth();
                int top = 0;
                int bottom = 0;

                int childCount = parent.getLayoutManager().getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View child = parent.getLayoutManager().getChildAt(i);
                    // Negative translationY means a view is still above its final place and moving
                    // down. The last such view sits just above the gap.
                    if (child.getTranslationY() < 0) {
// view is coming down
                        lastViewComingDown = child;
                    } else if (child.getTranslationY() > 0) {
// view is coming up
                        if (firstViewComingUp == null) {
                            firstViewComingUp = child;
                        }
                    }
                }

                // Example: a bottom of 400 with translation -50 gives top 350, and a top of 400
                // with translation 120 gives bottom 520.
                if (lastViewComingDown != null && firstViewComingUp != null) {
// views are coming down AND going up to fill the void
                    top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                    bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                } else if (lastViewComingDown != null) {
// views are going down to fill the void
                    top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                    bottom = lastViewComingDown.getBottom();
                } else if (firstViewComingUp != null) {
// views are coming up to fill the void
                    top = firstViewComingUp.getTop();
                    bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                }

                    // When no view is moving, top and bottom stay 0, so the bounds are empty and
                    // nothing shows.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }

            super.onDraw(c, parent, state);
    }
}

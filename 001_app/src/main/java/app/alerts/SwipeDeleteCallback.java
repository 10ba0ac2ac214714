/*
 * Implements swipe-to-delete for the alert list. A swipe in the direction set by AlertsFragment
 * removes that alert from the fragment's shared adapter. While the row slides, onChildDraw paints
 * a red strip and a white clear icon in the uncovered area. onMove returning false turns off
 * dragging. The drawables and the icon margin are loaded on the first draw from the fragment's
 * context, so the fragment must be attached by then.
 */
package app.alerts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.tordaro.pandemic.R;

import app.ui.AlertAdapter;
import app.ui.model.Alert;

public class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public Drawable deleteIcon;
    public Drawable background;
    public boolean initialized;
    public int iconMargin;
    public final AlertsFragment fragment;
    public SwipeDeleteCallback(AlertsFragment alertFragment, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.fragment = alertFragment;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Remove from the adapter, the swipe event receives the index to remove
        int index = viewHolder.getAdapterPosition();
        AlertAdapter adapter = this.fragment.getAlertStore();
        Alert alert = adapter.alerts.get(index);
        if(adapter.alerts.contains(alert)){
            adapter.alerts.remove(index);
            // Reporting a single removed row lets RecyclerView animate the rows below it upward
            // rather than redraw the whole list.
            adapter.notifyItemRangeRemoved(index,1);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returns flags built from the drag and swipe directions passed to the constructor.
        return super.getMovementFlags(recyclerView, viewHolder);
    }

    // Drawing the delete icon & the background as we swipe
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // Skip items that no longer have an adapter position
        if(viewHolder.getAdapterPosition() == -1)
            return;

        // Create background & delete icon on the first draw
        if(!initialized) {
            background = new ColorDrawable(Color.RED);
            deleteIcon = ContextCompat.getDrawable(this.fragment.getContext(), R.drawable.ic_clear_24dp);
            deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            iconMargin = (int) this.fragment.getContext().getResources().getDimension(R.dimen.ic_clear_margin);
            initialized = true;
        }

        // Draw the red background
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        // The strip runs from right + dX to the right edge. For a left swipe dX is negative, so
        // with right 1080 and dX -200 the strip covers 880 to 1080.
        background.draw(c);

        // Calculate position of delete icon (the intrinsic width is used for both sides)
        int iconTop = itemView.getTop() + (itemView.getBottom() - itemView.getTop() - deleteIcon.getIntrinsicWidth()) / 2;
        int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
        int iconRight = itemView.getRight() - iconMargin;
        // Worked example: a row with top 100 and bottom 260, a 48-pixel icon and a margin of 16
        // gives iconTop 100 + (160 - 48) / 2 = 156, iconBottom 204, iconLeft 1016 and iconRight
        // 1064.
        int iconBottom = iconTop + deleteIcon.getIntrinsicWidth();

        // Draw the delete icon
        deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        deleteIcon.draw(c);

        // The superclass applies the dX translation to the row itself, so the row slides over the
        // strip drawn above.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}

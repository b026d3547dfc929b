/*
 * Binds a list of GridDefinition entries to RecyclerView cards and keeps its own selected
 * position, moved by D-pad keys rather than by view focus. Keys reach the adapter through a
 * listener set on the RecyclerView when the adapter is attached. Left and right shift
 * mSelectedItem and rebind the old and new rows. Center hands the selected entry to onSelected,
 * which has an empty body in this class.
 */
package com.lanvetix.android.grid;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;

import java.util.List;

public class GridViewAdapter extends RecyclerView.Adapter<GridViewAdapter.GridCustomViewHolder> {

    private static final String TAG = "GridViewAdapter";

    private List<GridDefinition> mList;
    private Context mContext;
    /**
     * Index of the highlighted card; it starts at the first item and only tryMoveSelection changes
     * it.
     */
    private int mSelectedItem = 0;


    public GridViewAdapter(Context context, List<GridDefinition> feedItemList) {
        this.mList = feedItemList;
        this.mContext = context;
    }

    /**
     * Moves the highlight by direction (+1 or -1 from the key listener) only when the target is in
     * range. For example, at position 0 with direction -1 the target is -1, so nothing changes and
     * false is returned, leaving the key unconsumed.
     */
    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        int tryPosition = mSelectedItem + direction;

        if (tryPosition >= 0 && tryPosition < getItemCount()) {
            // Rebinding both the old and the new position lets onBindViewHolder recolor the old
            // card as unselected and the new one as selected.
            notifyItemChanged(mSelectedItem);
            mSelectedItem = tryPosition;
            notifyItemChanged(mSelectedItem);
            // Scrolls so the newly selected card is visible.
            lm.scrollToPosition(mSelectedItem);
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != mList ? mList.size() : 0);
    }


    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
                                          @Override
                                          public boolean onKey(View v, int keyCode, KeyEvent event) {

                                              RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

                                              // Only key-down events move or activate the
                                              // selection; key-up events reach the final return
                                              // true and are consumed.
                                              if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                                  if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                                      return tryMoveSelection(lm, 1);
                                                  } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                                      return tryMoveSelection(lm, -1);
                                                  } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){

                                                      // Returning false for BACK lets the key go on to
                                                      // other handlers.
                                                      return  false;
                                                  } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                                      // Assumes the list has at least one entry, since
                                                      // mSelectedItem starts at 0.
                                                      final GridDefinition gridDefinition = mList.get(mSelectedItem);
                                                      onSelected(mContext, gridDefinition);
                                                  }
                                              }

                                              // Every other key, including up, down and center, is
                                              // consumed here.
                                              return true;
                                          }
                                      }
        );
    }

    public void onBindViewHolder(GridCustomViewHolder holder, int position) {
        final GridDefinition app = mList.get(position);
        holder.textView.setText(app.getTitleResId());
        // The selected card's title gets the selected label color, and every other card gets the
        // normal one.
        if (mSelectedItem == position) {
            Resources res = App.getContext().getResources();
            holder.textView.setTextColor(res.getColor(R.color.settings_label_selected));
        } else {
            Resources res = App.getContext().getResources();
            holder.textView.setTextColor(res.getColor(R.color.settings_label));
        }
        holder.imageView.setBackgroundResource(app.getThumbnailResId());

        // Copies the highlight into the view's selected state, so state-based drawables follow it.
        holder.itemView.setSelected(mSelectedItem == position);
    }
    @Override
    public GridCustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_card, null, false);
        GridCustomViewHolder gridCustomViewHolder = new GridCustomViewHolder(view);
        // New cards start with a transparent background; the highlight comes from the text color
        // and selected state set in onBindViewHolder.
        gridCustomViewHolder.itemView.setBackgroundResource(android.R.color.transparent);

        return gridCustomViewHolder;
    }

    /**
     * Looks up the thumbnail and title views once for each inflated card.
     */
    class GridCustomViewHolder extends RecyclerView.ViewHolder
    {
        protected ImageView imageView;
        protected TextView textView;

        public GridCustomViewHolder(View view)
        {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.thumbnail);
            textView = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * Called on D-pad center with the selected entry.
     */
    public void onSelected(Context context, GridDefinition gridDefinition) {
    }

} // end of class

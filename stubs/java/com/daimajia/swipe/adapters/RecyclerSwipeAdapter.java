// STAND-IN for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (the swipe library is not served here):
// a plain RecyclerView.Adapter with the one extra method the app's adapters implement.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public RecyclerSwipeAdapter() {
        super();
    }

    /** The id of the SwipeLayout in the row at position. */
    public abstract int getSwipeLayoutResourceId(int position);
}

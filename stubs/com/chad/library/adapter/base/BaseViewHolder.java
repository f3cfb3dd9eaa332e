// Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder: finds an item's views by id.
package com.chad.library.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View view) {
        super(view);
    }

    public View getView(int viewId) {
        // Searches on every call, while the library caches found views by id.
        return itemView.findViewById(viewId);
    }
}

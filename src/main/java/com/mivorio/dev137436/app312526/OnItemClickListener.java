/*
 * Callback that receives the clicked view and its holder, which gives access to the binding.
 */
package com.mivorio.dev137436.app312526;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, ItemViewHolder vh);
}

/*
 * Contract for extracting the item image view from a layout binding.
 */
package com.mivorio.dev137436.app312526;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageProvider {
    View getItemImageViewFromBinding(ViewDataBinding binding);
}

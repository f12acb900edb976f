/*
 * Contract for finding five standard item views inside a generic binding. BindingViewProvider
 * implements it and returns null for any binding that is not a ContentBinding.
 */
package com.mivorio.dev137436.app312526;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ViewProvider {
    View getIconView(ViewDataBinding binding);

    View getTitleView(ViewDataBinding binding);

    View getBadgeView(ViewDataBinding binding);

    View getSubtitleView(ViewDataBinding binding);

    View getActionView(ViewDataBinding binding);
}

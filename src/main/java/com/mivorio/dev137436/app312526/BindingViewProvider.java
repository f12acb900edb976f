/*
 * Picks the icon, title, badge, subtitle and action views out of a binding for callers that only
 * hold the generic ViewDataBinding type. Each getter checks whether the binding is a
 * ContentBinding and returns that field, so one provider serves any binding without the caller
 * casting.
 */
package com.mivorio.dev137436.app312526;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev137436.app312526.databinding.ContentBinding;

public final class BindingViewProvider implements ViewProvider {

    @Override
    public final View getIconView(ViewDataBinding binding) {
        if (binding instanceof ContentBinding) {
            return ((ContentBinding)binding).iconView;
        }
        // Any other binding type gives null, and so does a null binding because instanceof is
        // false for null. Callers must therefore handle a missing view.
        return null;
    }

    @Override
    public final View getTitleView(ViewDataBinding binding) {
        if (binding instanceof ContentBinding) {
            return ((ContentBinding)binding).titleView;
        }
        return null;
    }

    @Override
    public final View getBadgeView(ViewDataBinding binding) {
        if (binding instanceof ContentBinding) {
            return ((ContentBinding)binding).badgeView;
        }
        return null;
    }

    @Override
    public final View getSubtitleView(ViewDataBinding binding) {
        if (binding instanceof ContentBinding) {
            return ((ContentBinding)binding).subtitleView;
        }
        return null;
    }

    @Override
    public final View getActionView(ViewDataBinding binding) {
        if (binding instanceof ContentBinding) {
            return ((ContentBinding)binding).actionView;
        }
        return null;
    }
}

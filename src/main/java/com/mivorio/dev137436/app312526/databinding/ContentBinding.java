/*
 * Holds direct references to the five views of one content row, found once by id when the binding
 * is built. The ViewDataBinding hooks are no-ops, so binding, rebinding and invalidating never
 * change what the views show.
 */
package com.mivorio.dev137436.app312526.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev137436.app312526.R;

/**
 * Binding of the list row layout res/layout/content.xml, written by hand in the form the
 * data-binding compiler would generate it. The layout holds no binding expressions: the holder
 * bound as variable 26 is accepted but not kept, and the adapter fills the views itself.
 */
public class ContentBinding extends ViewDataBinding {
    /**
     * Id of the holder variable (ItemViewHolder binds itself under it).
     */
    private static final int VARIABLE_HOLDER = 26;

    public final ImageView iconView;
    public final TextView titleView;
    public final TextView badgeView;
    public final TextView subtitleView;
    public final ImageButton actionView;

    protected ContentBinding(View root) {
        // Passes no DataBindingComponent and 0 observable local fields, which matches
        // onFieldChange having nothing to track.
        super(null, root, 0);
        // findViewById returns null for an id the row lacks, and the field then stays null.
        this.iconView = (ImageView) root.findViewById(R.id.iconView);
        this.titleView = (TextView) root.findViewById(R.id.titleView);
        this.badgeView = (TextView) root.findViewById(R.id.badgeView);
        this.subtitleView = (TextView) root.findViewById(R.id.subtitleView);
        this.actionView = (ImageButton) root.findViewById(R.id.actionView);
    }

    /**
     * Inflates content.xml and binds its views.
     *
     * @param inflater     the inflater to use
     * @param root         the future parent of the row, used for its layout params
     * @param attachToRoot whether the row is added to root
     * @return the binding of the new row
     */
    public static ContentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(R.layout.content, root, attachToRoot);
        // With attachToRoot, LayoutInflater returns the parent rather than the row. The row is
        // then taken back as the parent's last child, where addView put it, so root must be
        // non-null in that case.
        if (attachToRoot) {
            // inflate returned the parent; the row is its last child
            view = root.getChildAt(root.getChildCount() - 1);
        }
        return new ContentBinding(view);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning true tells the caller that the variable id is known, even though the value is
        // dropped. Any other id returns false.
        if (variableId == VARIABLE_HOLDER) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The layout has no binding expressions, so there is nothing to write into the views.
    }

    @Override
    public void invalidateAll() {
        // Only schedules a rebind, which then runs the empty executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // With no expressions there is never anything left to bind.
        return false;
    }
}

package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base type of DisabledFeatureA and DisabledFeatureB: a view or menu feature with a priority,
 * an enabled flag and two view hooks that return true when they handled the view. Nothing in the
 * app runs the hooks.
 */
public abstract class AbstractMenuHandler {
    /**
     * @return the order of this handler among the others; higher runs first
     */
    protected abstract int getPriority();

    /**
     * @return true if this handler takes part at all
     */
    protected abstract boolean isEnabled();

    /**
     * Called when a view the handler may decorate is attached to the activity's window.
     *
     * @return true if the handler acted on the view
     */
    protected abstract boolean onViewAttached(Activity act, View view);

    /**
     * Called when a view of the given type has been created inside the parent group.
     *
     * @return true if the handler acted on the view
     */
    public abstract boolean onViewCreated(Activity act, ViewGroup vg, int viewType);
}

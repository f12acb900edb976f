package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pluggable view or menu feature. Handlers are ordered by priority and skipped while disabled;
 * each view hook returns true when it handled the view.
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

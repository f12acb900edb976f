/*
 * Menu handler that is always off. It reports itself disabled with priority 0 and declines both
 * the view-creation and the view-attach callbacks by returning false.
 */
package com.mivorio.dev137436.app312526;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledFeatureA extends AbstractMenuHandler {
    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean onViewAttached(Activity act, View view) {
        return false;
    }

    @Override
    public final boolean onViewCreated(Activity act, ViewGroup vg, int viewtype) {
        return false;
    }
}

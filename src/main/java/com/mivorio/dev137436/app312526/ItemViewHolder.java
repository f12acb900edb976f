/*
 * RecyclerView holder that wraps a data-binding layout. It registers itself into the binding so
 * layout expressions can reach it, and it carries a Glide request payload and a set of observers
 * for the Selectable contract.
 */
package com.mivorio.dev137436.app312526;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements Selectable {
    public final ViewDataBinding binding;
    /**
     * Holds the last request given to setPayload; it is null until then.
     */
    private Request payload;
    public Set<ItemObserver> observers = new android.support.v4.util.ArraySet<>();

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // Bind this holder as variable 26 of the layout binding
        binding.setVariable(26, this);
    }

    @Override
    public final Request getPayload() {
        return payload;
    }

    @Override
    public final void setPayload(Request payload) {
        this.payload = payload;
    }
}

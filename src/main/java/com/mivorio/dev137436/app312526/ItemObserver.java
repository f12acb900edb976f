package com.mivorio.dev137436.app312526;

/**
 * Element type of ItemViewHolder.observers; it declares no members.
 */
public interface ItemObserver {
}

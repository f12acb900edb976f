/*
 * Predicate that decides for each ItemViewHolder whether its item is accepted.
 */
package com.mivorio.dev137436.app312526;

public interface SelectionFilter {
    boolean accept(ItemViewHolder vh);
}

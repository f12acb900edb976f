/*
 * Marker type that adds no members beyond BaseItem and only distinguishes item types.
 */
package com.mivorio.dev137436.app312526;

public interface Dispatchable extends BaseItem {
    
}

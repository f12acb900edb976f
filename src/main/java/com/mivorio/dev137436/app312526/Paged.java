/*
 * Exposes a current position and a total count for paged content.
 */
package com.mivorio.dev137436.app312526;

public interface Paged<T> {
    int getPosition();
    
    int getCount();

}

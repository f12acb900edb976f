/*
 * Lets an item hold the Glide Request that loads its image.
 */
package com.mivorio.dev137436.app312526;

import com.bumptech.glide.request.Request;

/**
 * An item that carries the Glide request loading its image, so the request can be cleared when
 * the item's view is recycled.
 */
public interface Selectable {
    Request getPayload();

    void setPayload(Request payload);
}

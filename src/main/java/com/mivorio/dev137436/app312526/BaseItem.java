package com.mivorio.dev137436.app312526;

/**
 * Root type of the item markers such as Dispatchable; it declares no members.
 */
public interface BaseItem {
}

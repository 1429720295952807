package com.elvotix.free;

/**
 * A screen with a PIN pad: the pad's OK key calls nextClick.
 */
public interface PinIfc {
	void nextClick();
}

package com.bravator.sdk.cache;

/**
 * Base of the bridges that the ad pages call from JavaScript.
 */
public abstract class BaseBridge {
}

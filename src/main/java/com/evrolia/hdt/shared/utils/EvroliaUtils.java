package com.evrolia.hdt.shared.utils;

/**
 * Marks the utility classes of Evrolia's products.
 */
public interface EvroliaUtils {
}

/*
 * Single-method contract through which each share target receives a local image file path.
 */
package com.valnofen.kt03.share;

public interface BaseShare {
    void shareImgLocal(String path);
}

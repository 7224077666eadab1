package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK v2 Overlay: the element type of MapView.getOverlays().
 */
public abstract class Overlay {
}

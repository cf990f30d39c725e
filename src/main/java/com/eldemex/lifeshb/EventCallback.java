/*
 * Marker interface: a FlutterBoost EventListener that adds no methods.
 */
package com.eldemex.lifeshb;

import com.idlefish.flutterboost.EventListener;

public interface EventCallback extends EventListener {
}

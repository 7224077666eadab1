/*
 * Declares a single-method callback that receives a new boolean check state.
 */
package com.oblarix.dcar.widget;

 public interface OnChangedListener {
     public void OnChanged(boolean CheckState);
 }

/*
 * Callback for when a full-screen player is cancelled; it receives the current player position.
 */
package com.zalvanor.android.app.ebookreader;

public interface FullScreenPlayerListener {
  public void onCancel(int currentPlayerPostion);
}

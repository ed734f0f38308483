/*
 * A black RelativeLayout that holds one VideoView, which fills the layout and is centred both
 * ways. Callers reach the video only through getVideo, since the layout adds no playback logic
 * itself.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class FullScreenVideoPlayer extends RelativeLayout {
  private VideoView video = null;

  public FullScreenVideoPlayer(Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);
    video = new VideoView(getContext());
    addView(video);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    video.setLayoutParams(lp);
  }

  public VideoView getVideo() {
    return video;
  }
}

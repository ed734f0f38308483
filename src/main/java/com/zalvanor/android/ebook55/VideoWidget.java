/*
 * Places a video element on a page. onCreated looks up the newest file extension for the element's
 * data id in a local database and builds the file path under the ebook's temp folder. It then
 * either embeds a VideoView for 3gp or mp4, or shows an image that opens the file in an external
 * player when touched. The animation builders turn the inherited enterMode and exitMode into pools
 * that Widget2 plays later.
 */
package com.zalvanor.android.ebook55;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class VideoWidget extends Widget2 {
	private VideoView videoView = null;
	private ImageView player;

	public VideoWidget(EbookActivity ebookActivity) {
		super(ebookActivity);
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onCreated() {
		DBFactory mDBFactory = null;
		try {			
			// A missing dataId fails the unboxing and lands in the catch below, which leaves the
			// widget without content.
			final int dataId = (Integer) elemData.get(VideoElem.key_dataId);
			mDBFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			// When a data id has several extension rows, ordering by _Time descending with limit 1
			// keeps only the latest one.
			String sql="select _extName from T_Video_extName where _dataId"+
			"= "+dataId+" order by _Time desc limit 1";
			Map<String,Object> map=mDBFactory.queryMap(sql);
			// Closed straight after the single query; the catch also closes it if anything in this
			// method throws.
			mDBFactory.close();
			// A missing column value becomes the text "null", which then falls into the image
			// branch below.
			final String extName = "" + map.get("_EXTNAME");

			String url = SDCardUtil.APP_FORDER_PATH + "/temp/res/" + ebookId
					+ "/video/" + dataId+"."+extName;
			Uri tempUri = null;
			File file = new File(url);
			if (file.exists()) {
				tempUri = Uri.fromFile(file);
			}

			// Only these two extensions play inline; any other extension gets the placeholder
			// image.
			if (extName.equals("3gp") || extName.equals("mp4")) {
				videoView = new VideoView(ebookActivity);
				contextView.addView(videoView, new AbsoluteLayout.LayoutParams(
						layoutParams.width, layoutParams.height, 0, 0));
				statusEventAlpha = 255;
				videoView.setMediaController(new MediaController(ebookActivity));
				videoView
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								MyLog.i("VideoWidget", "完成");
							}
						});

				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						MyLog.i("VideoWidget", "播放中出现错误");
						// Returning true marks the error as handled, so the view shows no error
						// dialog of its own and the failure is only logged.
						return true;
					}
				});

				videoView.setVideoURI(tempUri);
				// Seeks to 1 ms without calling start, so playback waits for the media controller.
				videoView.seekTo(1);

			} else {
				player = new ImageView(ebookActivity);
				contextView.addView(player, new AbsoluteLayout.LayoutParams(
						layoutParams.width, layoutParams.height, 0, 0));
				player.setImageResource(RResource.getDrawable("video_error"));
				player.setScaleType(ImageView.ScaleType.FIT_XY);
				final Uri uri = tempUri;
				player.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// A hidden or fully transparent widget returns false, which leaves the
						// touch unhandled.
						if (!statusEventVisible || statusEventAlpha == 0) {
							return false;
						}

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							try {
								Intent it = new Intent(Intent.ACTION_VIEW);
								// The MIME type comes from the extension, so "avi" gives
								// "video/avi".
								it.setDataAndType(uri, "video/" + extName);
								ebookActivity.startActivity(it);
							} catch (Exception e1) {
								Toast
										.makeText(
												ebookActivity
														.getApplicationContext(),
												"手机内没有安装视频播放器",
												Toast.LENGTH_LONG).show();
							}
						}
						return true;
					}
				});

			}

			folowElemsList = (List<Integer>) elemData
					.get(VideoElem.key_folowElemsList);

			contextView.postInvalidate();

		} catch (Exception e) {
			if(mDBFactory!=null){
				mDBFactory.close();
			}
			e.printStackTrace();
		}

	}

	@Override
	public void onRecieveTouchEvent(MotionEvent event) {

	}

	@Override
	public void createEnterAnimation() {
		EnterAnimationPool pool = new EnterAnimationPool(this, (Integer)
				elemData.get(VideoElem.key_enterAnimTime));
		// Mode 0 and any value above 4 add nothing to the pool.
		switch (enterMode) {
		case 0:
			break;
		case 1:
			pool.createAnimation_FLY_FROM_TOP(getHeight());
			break;
		case 2:
			pool.createAnimation_FLY_FROM_BOTTOM();
			break;
		case 3:
			pool.createAnimation_FLY_FROM_LEFT(getWidth());
			break;
		case 4:
			pool.createAnimation_FLY_FROM_RIGHT();
			break;
		}

		pool.getAnimationSet().setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Only the inline branch has a videoView; it is sought back to 1 ms when entry
				// ends.
				if(videoView!=null){
					videoView.seekTo(1);
				}
				
			}
		});


		enterAnimationPool = pool;
	}

	@Override
	public void createExitAnimation() {
		ExitAnimationPool pool = new ExitAnimationPool(this);
		// Each exit mode gets the current position and size from layoutParams.
		switch (exitMode) {
		case 0:
			break;
		case 1:
			pool.createAnimation_FLY_TO_TOP(getX(), getY(), getWidth(),
					getHeight());
			break;
		case 2:
			pool.createAnimation_FLY_TO_BOTTOM(getX(), getY(), getWidth(),
					getHeight());
			break;
		case 3:
			pool.createAnimation_FLY_TO_LEFT(getX(), getY(), getWidth(),
					getHeight());
			break;
		case 4:
			pool.createAnimation_FLY_TO_RIGHT(getX(), getY(), getWidth(),
					getHeight());
			break;
		}
		exitAnimationPool = pool;
	}

}

/*
 * Shows a panel anchored to the bottom left with font-size down and up buttons and a
 * screen-brightness seek bar. onCreate calls initViewShort, which inflates the layout and sizes
 * and places each view as a fraction of the screen width. It then wires the buttons to the
 * FontControlBarListener and seeds the seek bar with the brightness saved by the activity, or with
 * the system brightness if none is saved. Dragging the bar changes only the activity window's
 * brightness through setBrightness, which also updates the shared brightness field. When the drag
 * ends, the field's value is handed to the activity to save.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.view.SwitchImageButton;

public class BrightnessSetDialog extends Dialog {
	/** 显示当前字体大小 */
	private TextView fontSizeTypeTv;

	/** 屏幕的亮度 */
	private int brightness = 0;
	/** 调整亮度的工具 */
	private SeekBar seekBar = null;
	/** EBookActivity */
	private EbookActivity ebookActivity = null;
	/** 控制面板监听器 */
	private FontControlBarListener fontControlBarListener = null;

	/** 屏幕宽度 */
	private int screenWidth = 480;
	/** 屏幕高度 */
	private int screenHeight = 800;

	public BrightnessSetDialog(Context context, EbookActivity ebookActivity, char readBg) {
		super(context);
		// 初始化

		try {
			this.ebookActivity = ebookActivity;
			// The theme is applied to the dialog's context before onCreate inflates its layout.
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // A touch outside the panel dismisses it.
        setCanceledOnTouchOutside(true);
        initViewShort();

	}

    private void initViewShort() {
        // The layout is inflated without a parent, so its size comes only from the params passed
        // to setContentView below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.e_font_seekbar_dialog, null);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // With BOTTOM gravity, y lifts the panel above the bottom edge: on an 800-high screen that
        // is (int)(800 * 0.083) = 66 px.
        lp.y = (int) (screenHeight * 0.083F); // 新位置Y坐标

        getWindow().setAttributes(lp);

        // The height follows the screen width, not the height: 480 wide gives (int)(480 * 0.43125)
        // = 207 px.
        setContentView(view, new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * 0.43125)));// 设置布局文件

        SwitchImageButton smallBut = (SwitchImageButton) findViewById(R.id.small);
        // On a 480-wide screen each button and the label are 112x43 px. The small button starts
        // 123 px from the left and 48 px from the top, and the label and big button follow it to
        // the right, ending at 123 + 3 * 112 = 459 px.
        RelativeLayout.LayoutParams smallLay = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2343), (int) (screenWidth * 0.0906));
        smallLay.setMargins((int) (screenWidth * 0.25625), (int) (screenWidth * 0.1F), 0, 0);
        smallLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        smallBut.setLayoutParams(smallLay);
        fontSizeTypeTv = (TextView) findViewById(R.id.fontSizeType);
        fontSizeTypeTv.setGravity(Gravity.CENTER);
        fontSizeTypeTv.setTextColor(Color.BLACK);// 设置字体颜色
        RelativeLayout.LayoutParams fontSizeTypeLay = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2343), (int) (screenWidth * 0.0906));
        fontSizeTypeLay.setMargins(0, (int) (screenWidth * 0.1F), 0, 0);
        // RIGHT_OF depends on the ids in the inflated layout; the row is chained as small, label,
        // big.
        fontSizeTypeLay.addRule(RelativeLayout.RIGHT_OF, R.id.small);
        fontSizeTypeTv.setLayoutParams(fontSizeTypeLay);
        SwitchImageButton bigBut = (SwitchImageButton) findViewById(R.id.big);
        RelativeLayout.LayoutParams bigLay = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2343), (int) (screenWidth * 0.0906));
        bigLay.setMargins(0, (int) (screenWidth * 0.1F), 0, 0);
        bigLay.addRule(RelativeLayout.RIGHT_OF, R.id.fontSizeType);
        bigBut.setLayoutParams(bigLay);

        // 设置点击事件监听器
        smallBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener both font buttons do nothing.
                if (fontControlBarListener != null) {
                    fontControlBarListener.onDown();
                }

            }
        });
        bigBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {//字体加大
                if (fontControlBarListener != null) {
                    fontControlBarListener.onUp();
                }
            }
        });

        // 调整滑动条位置
        seekBar = (SeekBar) findViewById(R.id.seek);
        // On a 480-wide screen the bar is 264 px wide, 133 px from the left and 120 px from the
        // top, below the font buttons.
        RelativeLayout.LayoutParams lpSeek = new RelativeLayout.LayoutParams((int) (screenWidth * 0.55F), ViewGroup.LayoutParams.WRAP_CONTENT);

        lpSeek.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpSeek.setMargins((int) (screenWidth * 0.279F), (int) (screenWidth * 0.25), 0, 0);
        seekBar.setLayoutParams(lpSeek);
        int bright = ebookActivity.getBrightNess();
        // -1 means the activity has no saved value; the system SCREEN_BRIGHTNESS setting is read
        // instead, and 255 is the fallback if that setting cannot be found.
        if (bright == -1) {
            // 获取系统亮度
            brightness = 255;// 最亮
            brightness = Settings.System.getInt(ebookActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
        } else {
            brightness = bright;
        }
        // A range of 0–255 matches the scale of both the system setting and the value the activity
        // saves.
        seekBar.setMax(255);// 最大值
        // Setting the progress in code reports fromUser as false, so opening the panel does not
        // change the window's brightness.
        seekBar.setProgress(brightness);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {// 如果是手动拖动
                    // Values below 2 are raised to 2, so the screen is never fully dark: a drag to
                    // 0 gives 2/255 ≈ 0.008.
                    progress = (progress < 2) ? 2 : progress;
                    setBrightness(ebookActivity, progress);// 设置屏幕亮度
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the last value that setBrightness recorded; if the drag changed nothing,
                // the starting value is saved again.
                ebookActivity.saveBrightNess(brightness);
            }
        });
    }

    /**
	 * 初始化
	 */

	private void initView() {
		try {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.e_font_seekbar_dialog, null);
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.y = (int) (screenHeight * 0.083F); // 新位置Y坐标

			getWindow().setAttributes(lp);

			setContentView(view, new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * 0.634375)));// 设置布局文件

			SwitchImageButton smallBut = (SwitchImageButton) findViewById(R.id.small);
			RelativeLayout.LayoutParams smallLay = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2343), (int) (screenWidth * 0.0906));
			smallLay.setMargins((int) (screenWidth * 0.25625), (int) (screenWidth * 0.1F), 0, 0);
			smallLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			smallBut.setLayoutParams(smallLay);
			fontSizeTypeTv = (TextView) findViewById(R.id.fontSizeType);
			fontSizeTypeTv.setGravity(Gravity.CENTER);
			fontSizeTypeTv.setTextColor(Color.BLACK);// 设置字体颜色
			RelativeLayout.LayoutParams fontSizeTypeLay = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2343), (int) (screenWidth * 0.0906));
			fontSizeTypeLay.setMargins(0, (int) (screenWidth * 0.1F), 0, 0);
			fontSizeTypeLay.addRule(RelativeLayout.RIGHT_OF, R.id.small);
			fontSizeTypeTv.setLayoutParams(fontSizeTypeLay);
			SwitchImageButton bigBut = (SwitchImageButton) findViewById(R.id.big);
			RelativeLayout.LayoutParams bigLay = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2343), (int) (screenWidth * 0.0906));
			bigLay.setMargins(0, (int) (screenWidth * 0.1F), 0, 0);
			bigLay.addRule(RelativeLayout.RIGHT_OF, R.id.fontSizeType);
			bigBut.setLayoutParams(bigLay);

			// 设置点击事件监听器
			smallBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fontControlBarListener != null) {
						fontControlBarListener.onDown();
					}

				}
			});
			bigBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {//字体加大
					if (fontControlBarListener != null) {
						fontControlBarListener.onUp();
					}
				}
			});

			// 调整滑动条位置
			seekBar = (SeekBar) findViewById(R.id.seek);
			RelativeLayout.LayoutParams lpSeek = new RelativeLayout.LayoutParams((int) (screenWidth * 0.55F), ViewGroup.LayoutParams.WRAP_CONTENT);

			lpSeek.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpSeek.setMargins((int) (screenWidth * 0.279F), (int) (screenWidth * 0.25), 0, 0);
			seekBar.setLayoutParams(lpSeek);
			int bright = ebookActivity.getBrightNess();
			if (bright == -1) {
				// 获取系统亮度
				brightness = 255;// 最亮
				brightness = Settings.System.getInt(ebookActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
						brightness);
			} else {
				brightness = bright;
			}
			seekBar.setMax(255);// 最大值
			seekBar.setProgress(brightness);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {// 如果是手动拖动
						progress = (progress < 2) ? 2 : progress;
						setBrightness(ebookActivity, progress);// 设置屏幕亮度
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					ebookActivity.saveBrightNess(brightness);
				}
			});

			// 调整slide位置
			ImageView menu_bg_green = (ImageView) findViewById(R.id.menu_bg_yellow);
			RelativeLayout.LayoutParams menu_bg_greenLp = new RelativeLayout.LayoutParams((int) (screenWidth * 0.125D),
					(int) (screenWidth * 0.125D));
			menu_bg_greenLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			menu_bg_greenLp.setMargins((int) (screenWidth * 0.279F), (int) (screenWidth * 0.4395), 0, 0);
			menu_bg_green.setLayoutParams(menu_bg_greenLp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		saveBrightness(getContext().getContentResolver(), brightness);
	}

	/**
	 * 设置亮度
	 * 
	 * @param activity
	 *            activity
	 * @param progress
	 *            亮度
	 */
	private void setBrightness(Activity activity, int progress) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Maps 0–255 to the 0–1 window brightness: 128 gives about 0.502. This sets only the
		// activity window's brightness and leaves the system setting unchanged.
		lp.screenBrightness = Float.valueOf(progress) * (1f / 255f);
		activity.getWindow().setAttributes(lp);
		// Kept so that onStopTrackingTouch saves the brightness the user actually ended on.
		brightness = progress;
	}

	/**
	 * 保存亮度设置状态
	 * 
	 * @param resolver
	 * @param brightness
	 */
	private void saveBrightness(ContentResolver resolver, int brightness) {
	}

	/**
	 * 设置FontSeekBarDialog监听器
	 * 
	 * @param fontControlBarListener
	 *            FontControlBarListener
	 */
	public void setFontControlBarListener(FontControlBarListener fontControlBarListener) {
		// Should be set before the dialog is shown; button taps check for null at the moment they
		// happen.
		this.fontControlBarListener = fontControlBarListener;
	}

	/**
	 * 设置fontSizeType
	 * 
	 * @param str
	 *            fontSizeType
	 */
	public void setFontSizeTypeText(String str) {
		// Works only after onCreate has run, because fontSizeTypeTv is null until initViewShort
		// finds it.
		fontSizeTypeTv.setText(str);

	}

	/**
	 * 根据状态设置背景
	 * 
	 * @param readBg
	 *            背景
	 */
	private void turnDayOrNight(char readBg) {
		DBFactory sysFactory = null;
		try {
			sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
			switch (readBg) {
			default:
				fontControlBarListener.turnDayOrNight(readBg);
				String sql = "update Basic_Params set _Value=" + readBg + " where _ID='dayOrNight'";
				sysFactory.executeUpdate(sql);
				Toast.makeText(ebookActivity, "白天模式", Toast.LENGTH_SHORT).show();
				sysFactory.close();
				break;
			}
		} catch (Exception e) {
			if (sysFactory != null) {
				sysFactory.close();
			}
		}
	}

	/**
	 * onDown and onUp are called by the small and big buttons of this panel.
	 */
	public interface FontControlBarListener {
		/**
		 * 字体加一
		 */
		void onUp();

		/**
		 * 字体减一
		 */
		void onDown();

		/**
		 * 改变背景色（白天、夜晚）
		 */
		void turnDayOrNight(char readBg);
	}

	public interface SeekBarDialogListener {
		/**
		 * 选择页码，跳转阅读页
		 * 
		 * @param pageNo
		 *            页码
		 */
		void onPageSelected(int pageNo);
	}
}

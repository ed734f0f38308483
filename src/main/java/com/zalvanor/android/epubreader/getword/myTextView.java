/*
 * Computes one rectangle per character on the current page from the glyph positions in
 * page.listFontElem, and lets a long press followed by a drag select a run of those characters.
 * onDraw rebuilds the rectangle list through measureText on every pass, then shades the selected
 * rectangles and draws a handle at each end. onLongPress arms selection; later move and up events
 * map the start and end points to character indexes, fill listTouch with the index range and copy
 * the matching rectangles into listSelectWordAreas. On release the selected text is stored in
 * GetWord and a popup appears; after that, dragging either handle (offset by SelectCurser)
 * reshapes the range until a popup callback resets the state.
 */
package com.zalvanor.android.epubreader.getword;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.epubreader.FontElem;
import com.zalvanor.android.epubreader.PageView;
import com.zalvanor.android.view.ShowConstant;

import java.util.ArrayList;
import java.util.Iterator;

public class myTextView extends PageView {
	public static int countNumber = 0;
	class Point {
		int x, y;
	}

	/**
	 * One WordArea per character in page order. It is replaced on every draw, and the indexes held
	 * in listTouch, mStartIndex and mEndIndex point into it.
	 */
	private ArrayList<WordArea> listWordArea = new ArrayList<WordArea>();
	/**
	 * Indexes into listWordArea for the current range, kept free of duplicates by upListTouch.
	 */
	private ArrayList<Integer> listTouch = new ArrayList<Integer>();
	private ArrayList<WordArea> listSelectWordAreas = new ArrayList<WordArea>();
	private String selectString = "";
	private Context mContext = null;
	Point startPoint = new Point();
	Point endPoint = new Point();
	Point movePoint = new Point();
	/**
	 * Padding added to the measured glyph width; it is raised to 1.5 when measureFontSpace finds a
	 * gap between the first two glyphs.
	 */
	private float mFontSpace = 0.5f; // 字间距
	private final byte LONG_PRESS = 0;
	/**
	 * Holds LONG_PRESS while the first range is being dragged and AFTER_LONG_PRESS_TOUCH once it
	 * is released; as a byte field it starts at 0, which equals LONG_PRESS.
	 */
	private byte mCurrentAction;// 记录上一条命令
	private final byte AFTER_LONG_PRESS_TOUCH = 1;
	/**
	 * Gates the LONG_PRESS move and up branches, so a drag that did not follow onLongPress selects
	 * nothing; the popup callbacks reset it to false.
	 */
	private boolean mIsLongPress;
	private boolean mIsLeftPoint = false;
	private boolean mIsRightPoint = false;
	/**
	 * Indexes of the characters under startPoint and endPoint; a point that hits no character
	 * keeps the previous value.
	 */
	private int mStartIndex, mEndIndex;

	private SelectCurser mSelectCurser;

	public myTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;
	}

	/**
	 * Only this constructor calls init, so mSelectCurser stays null after the XML constructor
	 * until init is called, and the handle drawing and hit tests need it.
	 */
	public myTextView(EbookActivity ebookActivity, int w, int h) {
		super(ebookActivity, w, h);
		this.mContext = ebookActivity;
		init(ebookActivity);

	}

	public void init(EbookActivity ebookActivity) {
		mSelectCurser = new SelectCurser(ebookActivity);
	}

	/**
	 * Checks whether the first element's second glyph starts past the end of its first glyph.
	 * Example: x 10, measured width 14 plus 0.5 truncates to 14, so the end is 24; if the next x
	 * is 26, the gap of 2 raises the spacing to 1.5. Any exception is only printed.
	 */
	private void measureFontSpace() {
		try {
			ArrayList<FontElem> listFontElem = page.listFontElem;
		    MyLog.i("error", " listFontElem.size() = "+listFontElem.size());
			if (listFontElem.size() != 0) {
				FontElem fontElem = (FontElem) listFontElem.get(0);
				MyLog.i("error", " fontElem.wordXY.length = "+fontElem.wordXY.length);
				// wordXY holds x,y pairs, so a length above 2 means at least two glyphs.
				if (fontElem.wordXY.length > 2) {
					String wordStr = String.valueOf(fontElem.pageStr
							.toString().charAt(0));
					int wordX = (int) fontElem.wordXY[0]; // 每个字符横坐标的起始值
					int wordW = (int) (paint.measureText(wordStr) + mFontSpace); // [0]算出的字符宽度！
					int runned = wordX + wordW;
					MyLog.i("error", " fontElem.wordXY[2] = "+fontElem.wordXY[2]+"");
					MyLog.i("error", " runned = "+runned);
					if (((int) fontElem.wordXY[2] - runned) > 0) {
						// 下一个字符的起点超出当前字符的终点时，加大字间距
						mFontSpace = 1.5f;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Rebuilding here keeps the rectangles in step with the current page and paint before any
		// index is used below.
		measureText();
		if(listSelectWordAreas.size()>0 ){
		drawWordBackground(canvas, listSelectWordAreas);
		// The left handle sits at the start character's top-left and the right handle at the end
		// character's bottom-right.
		if (mStartIndex != -1){
			WordArea wordArea = listWordArea.get(mStartIndex);
			mSelectCurser.drawLeftSelectionCursor(canvas,
					wordArea.mStartX,
					wordArea.mStartY);
		}
		if (mEndIndex != -1) {
			WordArea wordArea = listWordArea.get(mEndIndex);
			mSelectCurser.drawRightSelectionCursor(canvas,
					wordArea.mEndX ,
					wordArea.mEndY);
		}
		}

	}

	private void drawWordBackground(Canvas canvas, ArrayList<WordArea> list) {
		for (Iterator<WordArea> iterator = list.iterator(); iterator.hasNext();) {
			Paint mPaint = new Paint();
			mPaint.setColor(Color.parseColor("#3399ff"));
			mPaint.setAlpha(100);
			Rect rect = new Rect();
			WordArea wa = iterator.next();
			// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
			rect.left = (int) (wa.mStartX + 0.5f);
			rect.right = (int) (wa.mEndX + 0.5f);
			rect.top = (int) (wa.mStartY + 0.5f);
			rect.bottom = (int) (wa.mEndY + 0.5f);
			canvas.drawRect(rect, mPaint);
		}

	}

	/**
	 * 遍历body分块测量文字所占的矩形区域，并创建一个存储有他们序列的列表对象
	 */
	private void measureText() {
		listWordArea = null;
		listWordArea = new ArrayList<WordArea>();
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Example: top -20 and bottom 5 give ceil(25) + 0.5, cast to 25; the line spacing is then
		// 8.75.
		int fontHeight = (int) (Math.ceil(fm.bottom - fm.top) + 0.5);
		float lineSpacing = fontHeight * 0.35f;
		int wordH = fontHeight;
		ArrayList<FontElem> listFontElem = page.listFontElem;
		for (int i = 0; i < listFontElem.size(); i++) {
			FontElem fontElem = (FontElem) listFontElem.get(i);
			String str = fontElem.pageStr.toString();
			int len = str.length();
			char[] chars = str.toCharArray();
			for (int j = 0; j < len; j++) {
				// Character j's x is at wordXY[2j] and its baseline y at wordXY[2j + 1].
				int index = j << 1;
				String string = String.valueOf(str.charAt(j));
				int wordY = (int) fontElem.wordXY[index]; // 每个字符横坐标的起始值
				int wordW = (int) paint.measureText(string); // 算出的字符宽度！
				int y = wordW;
				int startX = wordY;
				// The area starts 2 px right of the glyph x and ends that start plus the measured
				// width.
				startX += 2;
				y += startX ;
				if ((index + 2) < fontElem.wordXY.length) { // 判断是否有下一个字符
					// A positive gap to the next glyph extends the area up to the next glyph.
					// Example: x 10, width 14, next x 30 gives start 12, end 26 and gap 6, so the
					// end becomes 32.
					float wordW1 = fontElem.wordXY[index + 2] - wordY - wordW;
					if (wordW1 >0) { // 与下一个字符之间有空隙
						y = (int) (y + wordW1); // 表示到达下一个这里的起始点
					}
				}
				// The top is the baseline minus the font height. The bottom adds half the line
				// spacing plus 1; with baseline 100 and height 25 that gives 75 to 105.
				int startY =(int) (fontElem.wordXY[index + 1] - wordH);
				int endY = (int) (startY + wordH + lineSpacing / 2 + 1);
				// Each area shares the element's char array with offset j and length 1;
				// initSelectString reads the text back from these fields.
				WordArea wordArea = new WordArea(chars, j, 1, startX, y,
						startY, endY);
				listWordArea.add(wordArea);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = true;
		// Selection handling runs only when the superclass did not consume the event. Afterwards
		// the result is true while the shared isSelectWord flag is set; otherwise the superclass
		// handles the event again, which turns the page.
		if (!super.onTouchEvent(event)) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mCurrentAction == LONG_PRESS) {
					// 设置起始点
					setStartPoint(x, y);
					// 制定清空list逻辑：
					clearSelect();
				} else if (mCurrentAction == AFTER_LONG_PRESS_TOUCH) {
					// 判断按下点是否在左选择点，或者在右选择点
					mIsLeftPoint = isLeftPoint(x, y);
					mIsRightPoint = isRightPoint(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mCurrentAction == LONG_PRESS) {
					if (mIsLongPress) { // 是否是长按trigger后的move
						// listTouch only ever grows, so each move clears it and rebuilds the range
						// from the fixed start to the new end.
						clearSelect();
						// 设置终点
						setEndPoint(x, y);
						upListTouch(startPoint, endPoint);
						getSelectWordAreaList(LONG_PRESS);
						// 重绘
						postInvalidateDelayed(200);
					}
				} else if (mCurrentAction == AFTER_LONG_PRESS_TOUCH) {
					clearSelect();
					if (mIsRightPoint) {
						
						// Subtracting the handle offset makes the point refer to the character
						// rather than to the finger on the handle graphic.
						x -= getRightOffsetX();
						y -= getRightOffsetY();
						
						// 设置终点
						setEndPoint(x, y);
					
						// 取消popupwindow
						dismisssPopupWindow();
						upListTouch(startPoint, endPoint);
						// Passing LONG_PRESS updates the rectangles but skips rebuilding the
						// string during the drag.
						getSelectWordAreaList(LONG_PRESS);
						// 重绘
						postInvalidateDelayed(200);
					} else if (mIsLeftPoint) {
						x -= getLeftOffsetX() ;
						y -= getLeftOffsetY();
						// 设置起始点
						setStartPoint(x, y);
				
						// 取消popupwindow
						dismisssPopupWindow();
						upListTouch(startPoint, endPoint);
						getSelectWordAreaList(LONG_PRESS);
						// 重绘
						postInvalidateDelayed(200);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mCurrentAction == LONG_PRESS) {
					if (mIsLongPress) {
						setEndPoint(x, y);
						upListTouch(startPoint, endPoint);
						// The rectangles are cleared and rebuilt with AFTER_LONG_PRESS_TOUCH, so
						// the published string matches the final range.
						assertListSelectWordArea();
						getSelectWordAreaList(AFTER_LONG_PRESS_TOUCH);
						postInvalidate();
						// Later down events now hit-test the handles instead of starting a new
						// range.
						mCurrentAction = AFTER_LONG_PRESS_TOUCH;
						// 终点确定，弹窗
						initPoputWindow();
					}
				} else if (mCurrentAction == AFTER_LONG_PRESS_TOUCH) {
					if (mIsRightPoint) {
						x -= getRightOffsetX();
						y -= getRightOffsetY();
						setEndPoint(x, y);
						upListTouch(startPoint, endPoint);
						assertListSelectWordArea();
						getSelectWordAreaList(AFTER_LONG_PRESS_TOUCH);
						postInvalidate();
						// 终点确定，弹窗
						showPopupWindow();
					} else if(mIsLeftPoint){
						x -= getLeftOffsetX() ;
						y -= getLeftOffsetY();
						setStartPoint(x, y);
						upListTouch(startPoint, endPoint);
						assertListSelectWordArea();
						getSelectWordAreaList(AFTER_LONG_PRESS_TOUCH);
						postInvalidate();
						// 起始点确定，弹窗
						showPopupWindow();
					}
				}
				break;
			default:
				break;
			}
			flag = DocinUtil.PageUtil.isSelectWord ? true: super.onTouchEvent(event);// 普通文字滑动是翻页
		}
		return flag;
	}

	/*
	 * 第一触发，质变触发
	 */
	public void onLongPress(MotionEvent event) {
		// The mode is forced to LONG_PRESS before the switch, so the branch taken depends only on
		// the event's action.
		measureFontSpace();
		MyLog.d("onLongPress", " MyTextView");
		mCurrentAction = LONG_PRESS;
		mIsLongPress = true;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mCurrentAction == LONG_PRESS) {
				// 设置起始点
				setStartPoint(x, y);
				// 制定清空list逻辑：
				clearSelect();
			} else if (mCurrentAction == AFTER_LONG_PRESS_TOUCH) {
				// 判断按下点是否在左选择点，或者在右选择点
				mIsLeftPoint = isLeftPoint(x, y);
				mIsRightPoint = isRightPoint(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrentAction == LONG_PRESS) {
				if (mIsLongPress) { // 是否是长按trigger后的move
					clearSelect();
					// 设置终点
					setEndPoint(x, y);
					upListTouch(startPoint, endPoint);
					getSelectWordAreaList(LONG_PRESS);
					// 重绘
					postInvalidateDelayed(200);
				}
			} else if (mCurrentAction == AFTER_LONG_PRESS_TOUCH) {
				clearSelect();
				if (mIsRightPoint) {
					
					x -= getRightOffsetX();
					y -= getRightOffsetY();
					// 设置终点
					setEndPoint(x, y);
				
					// 取消popupwindow
					dismisssPopupWindow();
					upListTouch(startPoint, endPoint);
					getSelectWordAreaList(LONG_PRESS);
					// 重绘
					postInvalidateDelayed(200);
				} else if (mIsLeftPoint) {
					x -= getLeftOffsetX() ;
					y -= getLeftOffsetY();
					// 设置起始点
					setStartPoint(x, y);
			
					// 取消popupwindow
					dismisssPopupWindow();
					upListTouch(startPoint, endPoint);
					getSelectWordAreaList(LONG_PRESS);
					// 重绘
					postInvalidateDelayed(200);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mCurrentAction == LONG_PRESS) {
				if (mIsLongPress) {
					setEndPoint(x, y);
					upListTouch(startPoint, endPoint);
					assertListSelectWordArea();
					getSelectWordAreaList(AFTER_LONG_PRESS_TOUCH);
					postInvalidate();
					mCurrentAction = AFTER_LONG_PRESS_TOUCH;
					// 终点确定，弹窗
					initPoputWindow();
				}
			} else if (mCurrentAction == AFTER_LONG_PRESS_TOUCH) {
				if (mIsRightPoint) {
					x -= getRightOffsetX();
					y -= getRightOffsetY();
					setEndPoint(x, y);
					upListTouch(startPoint, endPoint);
					assertListSelectWordArea();
					getSelectWordAreaList(AFTER_LONG_PRESS_TOUCH);
					postInvalidate();
					// 终点确定，弹窗
					showPopupWindow();
				} else if(mIsLeftPoint){
					x -= getLeftOffsetX();
					y -= getLeftOffsetY();
					setStartPoint(x, y);
					upListTouch(startPoint, endPoint);
					assertListSelectWordArea();
					getSelectWordAreaList(AFTER_LONG_PRESS_TOUCH);
					postInvalidate();
					// 起始点确定，弹窗
					showPopupWindow();
				}
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 弹窗代码
	 */
	private void initPoputWindow() {
		// The popup goes in whichever vertical band measurePopupWindowLocation finds largest.
		switch (measurePopupWindowLocation()) {
		case topEnum:
			initPoputWindow(Gravity.TOP);
			break;
		case centerEnum:
			initPoputWindow(Gravity.CENTER);
			break;
		case bottomEnum:
			initPoputWindow(Gravity.BOTTOM);
			break;
		default:
			break;
		}
	}

	private void showPopupWindow() {
		switch (measurePopupWindowLocation()) {
		case topEnum:
			showPopupWindow(Gravity.TOP);
			break;
		case centerEnum:
			showPopupWindow(Gravity.CENTER);
			break;
		case bottomEnum:
			showPopupWindow(Gravity.BOTTOM);
			break;
		default:
			break;
		}
	
	}

	private void initPoputWindow(int position) {
		// The panel is 90% of the display width and 9% of its height, offset down by 5% of the
		// height. Every callback resets the selection the same way: clear it, redraw, set both
		// indexes to 0, return to LONG_PRESS and clear both long-press flags.
		SelectionPopup selectionPop = SelectionPopup.getInstance(getContext(),
				(int) (ShowConstant.displayWidth * 0.90),
				(int) (ShowConstant.displayHeight * 0.09));
		selectionPop.createControlPanel();
		selectionPop.showPopupWindow(this, position, 0,
				(int) (ShowConstant.displayHeight * 0.05));

		selectionPop
				.setOnselectWordListener(new ButtonsPopupPanel.selectWordListener() {

					@Override
					public void copy() {
						clearSelect();
						postInvalidate();
						mStartIndex = 0;
						mEndIndex = 0;
						mCurrentAction = LONG_PRESS;
						mIsLongPress = false;
						DocinUtil.PageUtil.isSelectWord = false;
						// The toast text means "copied successfully".
						Toast.makeText(mContext, "复制成功！", Toast.LENGTH_SHORT)
								.show();
						
					}

					@Override
					public void share() {
						clearSelect();
						postInvalidate();
						mStartIndex = 0;
						mEndIndex = 0;
						mCurrentAction = LONG_PRESS;
						mIsLongPress = false;
						DocinUtil.PageUtil.isSelectWord = false;
					}

					@Override
					public void translate() {
						clearSelect();
						postInvalidate();
						mStartIndex = 0;
						mEndIndex = 0;
						mCurrentAction = LONG_PRESS;
						mIsLongPress = false;
						DocinUtil.PageUtil.isSelectWord = false;

					}

					@Override
					public void cancel() {
						clearSelect();
						postInvalidate();
						mStartIndex = 0;
						mEndIndex = 0;
						mCurrentAction = LONG_PRESS;
						mIsLongPress = false;
						DocinUtil.PageUtil.isSelectWord = false;
					}

				});
	}

	private void showPopupWindow(int position) {
		// Handle drags reuse a smaller panel, 60% by 7%, without registering a listener again.
		SelectionPopup selectionPop = SelectionPopup.getInstance(getContext(),
				(int) (ShowConstant.displayWidth * 0.60),
				(int) (ShowConstant.displayHeight * 0.07));
		selectionPop.createControlPanel();
		selectionPop.showPopupWindow(this, position, 0,
				(int) (ShowConstant.displayHeight * 0.055));

	}

	private void dismisssPopupWindow() {
		// getInstance is asked with the same sizes as in showPopupWindow before dismissing.
		SelectionPopup selectionPop = SelectionPopup.getInstance(getContext(),
				(int) (ShowConstant.displayWidth * 0.60),
				(int) (ShowConstant.displayHeight * 0.07));
		selectionPop.dismisssPopupWindow();
	}

	/**
	 * 设置起始点
	 * 
	 * @param x
	 * @param y
	 */
	private void setStartPoint(int x, int y) {
		// A fresh Point replaces the field rather than changing the old one in place.
		startPoint = null;
		startPoint = new Point();
		startPoint.x = x;
		startPoint.y = y;
	}

	/**
	 * 设置终点
	 * 
	 * @param x
	 * @param y
	 */
	private void setEndPoint(int x, int y) {
		endPoint = null;
		endPoint = new Point();
		endPoint.x = x;
		endPoint.y = y;
	}

	private void clearSelect() {
		assertListTouch(listTouch);
		assertSelectString();
		assertListSelectWordArea();
	}

	private void assertListSelectWordArea() {
		if(listSelectWordAreas !=null){
		listSelectWordAreas.clear();
		}
	}

	private void getSelectWordAreaList(int flag) {
		// Rectangles are appended in listTouch order and duplicates are skipped; the string is
		// rebuilt only for AFTER_LONG_PRESS_TOUCH.
		if (listTouch.size() > 0) {
			for (int i = 0; i < listTouch.size(); i++) {
				Integer integer = (Integer) listTouch.get(i);
				WordArea wordArea = listWordArea.get(integer);
				if (!listSelectWordAreas.contains(wordArea)) {
					listSelectWordAreas.add(wordArea);
				}
			}
		}
		if (AFTER_LONG_PRESS_TOUCH == flag) {
			initSelectString();
		}
	}

	private String initSelectString() {
		selectString = "";
		if(listSelectWordAreas !=null){
		// Joins each selected character in list order, then publishes the result through GetWord's
		// mSelectWord.
		for (int i = 0; i < listSelectWordAreas.size(); i++) {
			Word word = listSelectWordAreas.get(i);
			selectString = selectString
					+ (new String(word.data, word.start, word.length));
		}
		}
		GetWord.getInstance().mSelectWord = selectString;
		return selectString;
	}

	/**
	 * 清空list
	 * 
	 * @param list
	 */
	private void assertListTouch(ArrayList<?> list) {
		list.clear();
	}

	/**
	 * 清空字符
	 */
	private void assertSelectString() {
		selectString = "";
	}

	/**
	 * 上拉操作，不论向上向下
	 */
	private void upListTouch(Point startPoint, Point endPoint) {
	
		int start, end;
		// The range is inclusive and independent of direction: a start on index 12 and an end on
		// index 7 add 7 through 12.
		start = matchWordArea(startPoint.x, startPoint.y);
		// 未命中时沿用上次的起始位置
		start = start == -1 ?  mStartIndex : start;
		mStartIndex = start;
		end = matchWordArea(endPoint.x, endPoint.y);
		// 未命中时沿用上次的结束位置
		end = end == -1 ?  mEndIndex : end;
		mEndIndex = end;
		if (mStartIndex != -1 && mEndIndex != -1) {
			if (mStartIndex > mEndIndex) {
				for (int i = mEndIndex; i <= mStartIndex; i++) {
					if (!listTouch.contains(i)) {
						listTouch.add(i);
					}
				}
			} else {
				for (int i = mStartIndex; i <= mEndIndex; i++) {
					if (!listTouch.contains(i)) {
						listTouch.add(i);
					}
				}
			}
		}
	}

	/**
	 * 坐标
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private int matchWordArea(int x, int y) {
		Point point = new Point();
		point.x = x;
		point.y = y;
		// Searches the whole list, from 0 up to size (exclusive).
		long index = BinarySearchWordArea(listWordArea, 0, listWordArea.size(),
				point);
		return (int) index;
	}

	/**
	 * 代替matchWordArea(int x, int y) 返回这个点所在汉字的index
	 * 
	 * @param x 横坐标
	 * @param y 纵坐标
	 * @return 若不是汉字则返回-1， 是则返回对应的汉字index
	 */
	public int measureCheck(int x, int y) {
		Point point = new Point();
		point.x = x;
		point.y = y;
		// Scans linearly with strict bounds and returns the first area that contains the point, or
		// -1.
		long index =BinarySearchWordAreaLiangZi(point, listWordArea);
		return (int) index;
	}

	/**
	 * 遍历整个list
	 * 
	 * @param listWordArea
	 * @param point(x,y)
	 * @return 返回没找到，返回-1；返回找到index
	 */
	public int BinarySearchWordAreaLiangZi(Point point,
			ArrayList<WordArea> listWordArea) {
		int index = -1;
		int size = listWordArea.size();
		for (int i = 0; i < size; i++) {
			WordArea wordArea = listWordArea.get(i);
			if (point.x > wordArea.mStartX && point.x < wordArea.mEndX) {
				if (point.y > wordArea.mStartY && point.y < wordArea.mEndY) {
					index = i;
					return index;
				}
			}
		}
		return index;
	}

	/**
	 * 二分法验证
	 * 
	 * @param listRects 有序的集合，低序到高序排列
	 * @param fromIndex 检索起始index（包含）
	 * @param toIndex 检索结束index（不包含）
	 * @param key 需要二分法验证的数据
	 * @return 若不包含key，返回-1；否则返回对应的index。
	 */
	static int BinarySearchWordArea(ArrayList<WordArea> listRects,
			int fromIndex, int toIndex, Point key) {
		// Compares the row first, then x, so the list must be ordered top to bottom and left to
		// right. Bounds are inclusive, so a point on an edge counts as a hit.
		int low = fromIndex;
		int high = toIndex;
		int ret2 = -1;

		while (low < high) {
			int mid = (low + high) >>> 1;
			if (listRects.get(mid).mStartY > key.y) {
				high = mid;
			} else if (listRects.get(mid).mEndY < key.y) {
				low = mid + 1;
			} else if (listRects.get(mid).mStartX > key.x) {
				high = mid;
			} else if (listRects.get(mid).mEndX < key.x) {
				low = mid + 1;
			} else {
				ret2 = mid;
				break;
			}
		}

		return ret2;
	}

	/**
	 * @return 获得弹窗在屏幕上的区域位置
	 */
	private mPopupWindowLocation measurePopupWindowLocation() {
		int bottom = getBottom();
		int top = getTop();
		int thirdOne, thirdTwo, thirdThree;
		// Splits the view into the band below the lower point, the band between the two points and
		// the band above the upper point.
		if (startPoint.y >= endPoint.y) {
			thirdOne = bottom - startPoint.y;
			thirdTwo = startPoint.y - endPoint.y;
			thirdThree = endPoint.y - top;
		} else {
			thirdOne = bottom - endPoint.y;
			thirdTwo = endPoint.y - startPoint.y;
			thirdThree = startPoint.y - top;
		}

		// Example: top 0, bottom 1000, start y 300, end y 500 give below 500, between 200 and
		// above 300, so the result is bottomEnum. Ties fall to the later choice.
		return thirdThree > thirdTwo ? (thirdThree > thirdOne ? mPopupWindowLocation.topEnum
				: mPopupWindowLocation.bottomEnum)
				: (thirdTwo > thirdOne ? mPopupWindowLocation.centerEnum
						: mPopupWindowLocation.bottomEnum);
	}

	private enum mPopupWindowLocation {
		topEnum, centerEnum, bottomEnum
	}

	/**
	 * Asks SelectCurser whether the touch lands on the left handle drawn at the start character's
	 * top-left.
	 */
	private boolean isLeftPoint(int pointX, int pointY) {
		boolean result = false;
		if (mStartIndex != -1) {
			WordArea wordArea = listWordArea.get(mStartIndex);
			result = mSelectCurser.isLeftPoint(wordArea.mStartX,
					wordArea.mStartY, pointX, pointY);
		}
		return result;
	}

	/**
	 * Tests the right handle against the end character's bottom-right corner.
	 */
	private boolean isRightPoint(int pointX, int pointY) {
		boolean result = false;
		if (mEndIndex != -1) {
			WordArea wordArea = listWordArea.get(mEndIndex);
			result = mSelectCurser.isRightPoint(wordArea.mEndX,
					wordArea.mEndY, pointX, pointY);
		}
		return result;
	}
	
	private int getLeftOffsetX() {
		return mSelectCurser.getLeftOffsetX();
	}
	
	private int getLeftOffsetY() {
		return mSelectCurser.getLeftOffsetY();
	}
	
	private int getRightOffsetX() {
		return mSelectCurser.getRightOffsetX();
	}
	
	private int getRightOffsetY() {
		return mSelectCurser.getRightOffsetY();
	}

	class LineInfo {
		int start;
		int end;
	}
}

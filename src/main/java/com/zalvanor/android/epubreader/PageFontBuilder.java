/*
 * Lays out one page of text, images, note markers and horizontal rules by moving a pen position:
 * textCacheWidth is the x along the current line and textCacheHeight is the current baseline y,
 * which starts at the first row height given to the constructor. Callers ask widthOK, heightOK,
 * imgOK and the like whether the next item fits, then call an append or line-advance method.
 * Characters go into pageStr, with their x,y pairs in wordXY. newFontElem seals the open run into
 * a FontElem in listFontElem and starts fresh buffers, so a run can carry its own paint. PageView
 * reads the public lists and buffers to draw.
 */
package com.zalvanor.android.epubreader;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PageFontBuilder {

	/**
	 * Interleaved positions for the open run: character i has x at index 2i and y at 2i+1, so one
	 * run has room for 1024 characters.
	 */
	public float[] wordXY = new float[2048];
	public ArrayList<ImgElem> listPageImgPath = new ArrayList<ImgElem>();
	public ArrayList<FontElem> listFontElem = new ArrayList<FontElem>();
	public ArrayList<HrElem> listHrElem = new ArrayList<HrElem>();
	public ArrayList<HrefElem> listHrefElem = new ArrayList<HrefElem>();
	/**
	 * Text of the open run; runs already sealed live in listFontElem, and this buffer with wordXY
	 * is handed to a FontElem when the run is sealed.
	 */
	public StringBuffer pageStr = new StringBuffer();
	
	/**
	 * Characters placed on the current line only; each line advance resets it, and its length
	 * sizes the line passed to turnCharSpace.
	 */
	private StringBuffer lineStr = new StringBuffer();
	private FontElem fontElem = new FontElem();
	
	private int textCacheWidth = 0;
	private float textCacheHeight = 0f;
	
	private int viewWidth;
	private float viewHeight;
	/**
	 * -1 means no colour change is pending; otherwise appendChar seals the run once charIndex
	 * reaches this count.
	 */
	private int fontColorLength=-1;
	
	/**
	 * Characters appended to the open run; newFontElem resets it, so wordXY[charIndex*2-2] is the
	 * x of the last one placed.
	 */
	private int charIndex;
	public PageFontBuilder(int viewWidth, float viewHeight, float firstTextRowHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.textCacheHeight = firstTextRowHeight;
		
	}
	
	public String uid = UUID.randomUUID().toString();
	
	public boolean isFirstLine = true;
	
	private List<Integer> charIndexLineList = new ArrayList<Integer>();
	
	/** new FontElem：fontColorLength为字体颜色变色时字节数，type为变色类型 */
	public void newFontElem(Map<String,Object> fontColorMap, int fontSize, int fontColorLength,int type){
		new StringBuffer();
		// The current buffers are handed to the FontElem being sealed, and fresh ones are made
		// below, so later appends cannot write into a run that is already in the list.
		StringBuffer pageStrTemp = pageStr;
		fontElem.pageStr = pageStrTemp;
		float wordXYTemp[] = wordXY;
		fontElem.wordXY = wordXYTemp;
		// Type 1 bolds the run being sealed, while type 3 sets the colour on the new run, so the
		// colour applies to text appended after this call.
		if(type==1){//chapter
			fontElem.setBoldPaint(fontSize);
		}
		listFontElem.add(fontElem);
		fontElem = new FontElem();
		if(type==3){//font_color
			fontElem.setPaint(fontSize,Color.parseColor(fontColorMap.get("colorStr").toString()));
		}
		pageStr = new StringBuffer();
		wordXY = new float[2048];
		charIndex = 0;
		lineStr = new StringBuffer();
		this.fontColorLength = fontColorLength;
	}
	
	/** 每页第一次吐出FontElem：注意，当刚好无字（循环多次不加字）时不存在对象FontLine */
	public void newPageBefore(int charWidth){
		float linewidth = charWidth;
		if(charIndex>0){
			// The line's width is the x of its last character; with no characters it falls back to
			// charWidth.
			linewidth = wordXY[charIndex*2-2];
		}
		// A line ending between 80% and 88% of the view width, for example at 850 in a 1000 px
		// view, is passed to turnCharSpace with twice its character count.
		if(linewidth < viewWidth*0.88f && linewidth > viewWidth*0.8f && lineStr.length()*2>1 ){
			turnCharSpace(charWidth,lineStr.length()*2);
		}	
		
		if(pageStr.length()>0){//首行为空不需要新建！
			new StringBuffer();
			StringBuffer pageStrTemp = pageStr;
			fontElem.pageStr = pageStrTemp;
			float wordXYTemp[] = wordXY;
			fontElem.wordXY = wordXYTemp;
			listFontElem.add(fontElem);
		}
	}
	
	/**
	 * A page with no image and no text is empty.
	 */
	public boolean isEmpty(){
		if(listPageImgPath.size()>0){
			return false;
		}else{
			if(pageStr.length()==0 && listFontElem.isEmpty()){
				return true;
			}else{
				return false;
			}
		}
	}

	
	/** 空间、文字、图片排字或换页判断 */
	public boolean widthOK(int charWidth,float wordSpacing){//空格
		// Example: at x 900, with charWidth 40 and spacing 4 in a 1000 px view, 944 <= 1000, so
		// the character fits.
		return textCacheWidth+charWidth+wordSpacing <= viewWidth;
	}
	/** 换字符串不分页只有图但必须全部显示完最后一行字 */
	public boolean heightOK(int charHeight){//下行出界
		// Needs one row plus 85% of a row of room: at baseline 1000 with charHeight 40 the sum is
		// 1000+40+34=1074, which must stay below viewHeight.
		return textCacheHeight + charHeight + (int)(charHeight * 0.85f ) < viewHeight ;
	}
	/** 换字符串不分页只有图但必须全部显示完最后一行字 */
	public boolean heightLineOK(int charHeight){//下行出界
		// Stricter than heightOK when the 85% margin is smaller than a row: two full rows must fit
		// below the baseline.
		return textCacheHeight + charHeight*2  < viewHeight ;
	}
	
	/** 空间、文字、图片排字或换页判断 */
	public boolean spaceOK(int charWidth){//空格
		// A space needs 1.5 widths of room: at x 950 with charWidth 40, 950+60=1010 fails in a
		// 1000 px view.
		return textCacheWidth + 1.5*charWidth < viewWidth;
	}
	
	/** 空间、文字、图片排字或换页判断 */
	public boolean imgOK(int charHeight,int imgHeight){//图片
		// The image plus one row above it and one row below it must fit under the baseline.
		return textCacheHeight + charHeight + imgHeight + charHeight   < viewHeight;
	}
	
	/** 推进空格 */
	public void newSpace(int charWidth){
		textCacheWidth += (int)charWidth ;//空格
	}
	
	/** 推进换行(字符) */
	public void newLine(int charHeight,int charWidth, int fontSize){
		// A pending chapter flag seals the chapter run in bold before the break and clears the
		// flag.
		if(BookPageViewFactory.isChapterLine){
			newFontElem(null,fontSize,-1,1);
			BookPageViewFactory.isChapterLine = false;
		}
		
		isFirstLine = false;
		
		textCacheWidth = 0;
		float linewidth = charWidth;
		if(charIndex>0){
			linewidth = wordXY[charIndex*2-2];
		}
		if(linewidth < viewWidth*0.88f && linewidth > viewWidth*0.8f){
			int lineStrLen = lineStr.length()*2;
			if(lineStrLen>1){
				turnCharSpace(charWidth, lineStrLen);
			}
		}
		lineStr = new StringBuffer();
		// Each row advances 1.35 row heights, with the 0.35 part truncated: charHeight 40 adds
		// 14+40=54.
		textCacheHeight += (int)(charHeight * 0.35f ) + charHeight ;
		charIndexLineList.clear();
	}
	/** 推进换行(字符) for every line*/
	public void newLine(int charHeight,int charWidth, int fontSize,int currenIndex,char content[]){
			// Unlike the other overload, the flag stays set when the character before currenIndex
			// is not a line break, so a wrapped chapter title is sealed in bold on the next line
			// too; at index 0 it is cleared.
			if(BookPageViewFactory.isChapterLine){
				newFontElem(null,fontSize,-1,1);
				if(currenIndex>0 && (content[currenIndex-1] !='\r' && content[currenIndex-1] != '\n')){//不换行！不是首行】
					BookPageViewFactory.isChapterLine = true;
				}else{
					BookPageViewFactory.isChapterLine = false;
				}
				
			}
		
		
		isFirstLine = false;
		
		textCacheWidth = 0;
		
		float linewidth = charWidth;
		if(charIndex>0){
			linewidth = wordXY[charIndex*2-2];
		}
		
		if(linewidth < viewWidth*0.88f && linewidth > viewWidth*0.8f){
			int lineStrLen = lineStr.length()*2;
			if(lineStrLen>1){
				turnCharSpace(charWidth, lineStrLen);
			}
		}
		lineStr = new StringBuffer();
		textCacheHeight += (int)(charHeight * 0.35f ) + charHeight ;
		charIndexLineList.clear();
	}
	
	
	
	private void turnCharSpace(int charWidth,int lineStrLen){
	}
	
	/** 推进空行 */
	public void spaceLine(int charHeight){
		lineStr = new StringBuffer();
		
		isFirstLine = false;
		
		textCacheWidth = 0;
		// A blank line moves down only 0.45 of a row: charHeight 40 adds 18, against 54 for
		// newLine.
		textCacheHeight += (int)(charHeight * 0.45000002f) ;
	}
	
	/** 推进图片转空格行 */
	public void imgSpaceLine(int charHeight){
		// Adds only the 0.35-row gap; the x position is left as it is.
		textCacheHeight += (int)(charHeight * 0.35f ) ;
	}
	
	public boolean isBeginningOfTheLine(){
		return textCacheWidth == 0;
	}
	
	/** 末行尾自后位置 上半部 */
	public boolean isEndOfTheLine(int charWidth,float wordSpacing){//末尾
		// True when one more character fits but a double width would not, so the next character is
		// the last on this line.
		return widthOK(charWidth,wordSpacing) && !widthOK(charWidth*2,wordSpacing);
	}
	public void endToNextLineStart(String text,int charWidth,float wordSpacingDef){
	}
	
	/** 推进超链接 */
	public void appendHref(int charHeight, int charWidth, float wordSpacing, String noteStr, float noteHrefRate){
		if(textCacheWidth != 0){
			textCacheWidth = (int)(textCacheWidth + wordSpacing);
		}
		HrefElem hrefElem = new HrefElem();
		hrefElem.fromX = textCacheWidth;
		// The marker starts one row height above the baseline, shifted by noteHrefRate, and its
		// hit box is a square charWidth on each side.
		hrefElem.fromY = textCacheHeight - charHeight + noteHrefRate ;
		hrefElem.toX = hrefElem.fromX + charWidth;
		hrefElem.toY = hrefElem.fromY + charWidth;
		hrefElem.charWidth = charWidth;
		hrefElem.noteStr = noteStr;
		listHrefElem.add(hrefElem);
		textCacheWidth += charWidth;
		charIndexLineList.add(charIndex);
		
	}
	
	/** 推进图片 */
	public void appendImage(ImgPosition imgPosition, float pubImgRate, float lineSpaceRate, boolean isPrimaryRose) {
		ImgElem imgElem = new ImgElem();
		imgElem.type = 1;
		imgElem.x = imgPosition.x;
		imgElem.showWidth = imgPosition.showWidth;
		imgElem.showHeight = imgPosition.showHeight;
		imgElem.img_url = imgPosition.img_url;
		
			// Worked example with showHeight 300, pubImgRate 10 and lineSpaceRate 6: when
			// isPrimaryRose is false, y is raised by 6 and the net advance is 300+20=320; when it
			// is true, the net advance is 326.
			textCacheHeight += pubImgRate;
		
		if(!isPrimaryRose){
			textCacheHeight -= lineSpaceRate;
		}
		
		imgElem.y = textCacheHeight;
		listPageImgPath.add(imgElem);
		
			textCacheHeight += imgPosition.showHeight +pubImgRate + lineSpaceRate;
		
		// The image takes the whole line, so the next item starts at the line's start.
		textCacheWidth = 0;
		
		isFirstLine = false;
		
		charIndexLineList.clear();
	}
	
	/** 推进文字 */
	public void appendChar(String text, int charWidth, float wordSpacing, boolean isDefFontColor){
		lineStr.append(text);
		pageStr.append(text);
		if(textCacheWidth != 0){
			textCacheWidth = (int)(textCacheWidth + wordSpacing);
		}
		// The slot index comes from pageStr's length, so positions stay aligned with the text that
		// PageView draws from pageStr.
		wordXY[(pageStr.length()-1)*2] = textCacheWidth;
		wordXY[(pageStr.length()-1)*2+1] = textCacheHeight;
		textCacheWidth += charWidth;
		isFirstLine = false;
		
		charIndex++;
		// Once the coloured run reaches its length, type 2 seals it without bolding it and without
		// setting a paint on the next run; passing -1 clears the pending count.
		if(charIndex==fontColorLength && fontColorLength!=-1){
			newFontElem(null, 0, -1,2);
		}
		
	}
	public void delChar(int charWidth, float wordSpacing){
		lineStr.deleteCharAt(lineStr.length()-1);
		pageStr.deleteCharAt(pageStr.length()-1);
		// pageStr is already shortened here, so its length is the removed character's index and
		// these clear that character's slot.
		wordXY[pageStr.length()*2] = 0;
		wordXY[pageStr.length()*2+1] = 0;
		// Subtracts the spacing as well as the width, which matches a character that was not first
		// on its line.
		textCacheWidth = (int)(textCacheWidth - (charWidth + wordSpacing));
		isFirstLine = false;
		charIndex--;
	}
	public StringBuffer getLineStr(){
		return lineStr;
	}
	/** 页头注释字（虚字） */
	public void newHeader(int charWidth,float wordSpacing){
		// Reserves two character widths plus one spacing at the current x without storing any
		// text.
		textCacheWidth = (int)(textCacheWidth + (charWidth*2 + wordSpacing));
	}

	/** 推进页尾横线 */
	public void appendHr(int charHeight) {
		HrElem hrElem = new HrElem();
		// The rule is placed at the current baseline, and only a 0.35-row gap follows it.
		hrElem.y = textCacheHeight;
		listHrElem.add(hrElem);
		textCacheHeight += (int)(charHeight * 0.35f ) ;
	}


}

/*
 * Lays out one EPUB chapter into screen pages of PageFontBuilder objects for a paging reader, and
 * separately estimates page counts for every chapter so the whole book can be numbered.
 * createPageViews takes a chapter's HTML from the EpubTable and converts it to marked-up text with
 * HtmlUtil, or uses cached plain text once parConSer has loaded it. It collects that chapter's
 * image paths and feeds the characters to a loop that fills lines and pages by measured width and
 * height. getallPage runs a lighter width and height simulation over every chapter using the
 * textCacheWidth/textCacheHeight cursor, and its results, the chapter texts, image lists and link
 * data can be written to and read back from .ser files. position tracks the shown page for
 * prePage, nextPage and setSelection.
 */
package com.zalvanor.android.epubreader;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalvanor.android.view.ShowConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookPageViewFactory { 
	/**
	 * Static, so shared by every instance; the constructor overwrites all five from
	 * ShowConstant.epubFontSize, and fontSmaller/fontLarger step through whatever values that
	 * returns.
	 */
	public static int BASE_FONT_SIZE = 28;
	public static int MIN_FONT_SIZE = 24;
	public static int LARGE_FONT_SIZE = 34;
	public static int LARGER_FONT_SIZE = 40;
	public static int GREAT_FONT_SIZE = 46;
	
	/**
	 * Static flag shared by all instances, set back to true at the start of each chapter layout.
	 */
	public static boolean isChapterLine = true;
	private List<String> listTitle=new ArrayList<String>();
	/**
	 * One slot per chapter, rebuilt by createPageViews: every slot is 0 except the laid-out
	 * chapter, which gets listPageView.size()+1, always 1 because the list is cleared first.
	 */
	private List<Integer> listPageIndex=new ArrayList<Integer>();//zj章节索引
	private EpubTable epubTable = null;
	private int m_textColor = Color.BLACK;
	public int currentFontSize = BASE_FONT_SIZE;
	/**
	 * Pages of the one chapter laid out last; createPageViews clears it, and position indexes into
	 * it.
	 */
	private List<PageFontBuilder> listPageView=new ArrayList<PageFontBuilder>();
	private Paint mPaint;
	private int viewWidth, viewHeight;
	private int position = 0;
	/**
	 * Prefix joined with "/" to each image path before the file is measured; set it with
	 * setEpubUnzipForderPath before any layout.
	 */
	private String epubUnzipForderPath="";
	/**
	 * Becomes true only after parConSer loads con.ser, which puts plain text into the table; HTML
	 * parsing is then skipped and images come from imgSrcMap.
	 */
	private boolean isSer=false;
	
	/**
	 * Filled from HtmlUtil output by the last non-cached createPageViews and consumed in order by
	 * the color and link markers in the layout loop; dirSer writes all three.
	 */
	private List<Map<String, Object>> listFontColor;
	private List<String> hrefList;
	private Map<String, String> hrefMap;
	
	/**
	 * The bracket is a character class, so any tag whose name starts with i, m or g in either case
	 * passes; it only decides whether a Jsoup parse is worth doing.
	 */
	private final Pattern HTML_CHECKER = Pattern.compile(
			"</?(?!\\s)[imgIMG][^>]*>"
			);
	
	/**
	 * Closing punctuation that must not start a line; the layout appends it without a width check
	 * so it stays on the line before.
	 */
	private final Pattern BOTL_CHECKER = Pattern.compile("[.。,，、;；:："+
            "?？!！”)）》’]");
//      Opening punctuation marks
	private final Pattern EOTL_CHECKER = Pattern.compile("["+
			"“(（《‘" +
			"]");
	/**
	 * Used to hyphenate a word split across lines and, in page counting, to size letters with the
	 * measured "W" or "w" width.
	 */
	private final Pattern ENGLISH_CAPS_CHECKER = Pattern.compile("[A-Z]");
	private final Pattern ENGLISH_LOWER_CHECKER = Pattern.compile("[a-z]");
	
	/**
	 * Class names openSerInput accepts while reading cache files; Number is listed because a
	 * serialized Integer also describes its superclass.
	 */
	private static final Set<String> SER_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.ArrayList", "java.util.HashMap", "java.lang.String",
			"java.lang.Integer", "java.lang.Number"));
	
	/**
	 * Cursor of the page-count simulation: width used on the current line and height used on the
	 * current page, both reset by addOnePage.
	 */
	public float textCacheWidth = 0;        
  	public int textCacheHeight = 0;
  	/**
  	 * Plain text of each chapter, appended in chapter order by getallPage; conSer writes it only
  	 * when it holds one entry per chapter.
  	 */
  	private ArrayList<String> textList = new ArrayList<String>();
  	/**
  	 * Image paths per chapter, keyed by the 1-based chapter number, as both getallPage and
  	 * createPageViews use.
  	 */
  	private HashMap<Integer, ArrayList<String>> imgSrcMap = new HashMap<Integer, ArrayList<String>>();

	public interface BookPageFactoryListener {
		void onSelected(int index);
	}
	
	
	/**
	 * w and h are the page area in pixels; the paint gets its text size later, from
	 * createPageViews or getallPage.
	 */
	public BookPageViewFactory(EpubTable epubTable,int w, int h) {
		this.epubTable = epubTable;
		viewWidth = w;
		viewHeight = h;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setColor(m_textColor);
		
		int[] fontsizeArr=ShowConstant.epubFontSize();
		BASE_FONT_SIZE=fontsizeArr[0];
		MIN_FONT_SIZE=fontsizeArr[1];
		LARGE_FONT_SIZE=fontsizeArr[2];
		LARGER_FONT_SIZE=fontsizeArr[3];
		GREAT_FONT_SIZE=fontsizeArr[4];
	}
	
	/**
	 * Failures while clearing are printed and swallowed, so teardown always returns.
	 */
	public void onDestroy(){
		try {
			if(epubTable!=null){
				epubTable.clear();
				}
			listPageView.clear();
			listTitle.clear();
			listPageIndex.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds an EpubTable only when the constructor got null; on any exception the failure is
	 * printed and epubTable stays null.
	 */
	public void openEbubFile(String epubFilename,String epubFoldePath){
		try {
			if(epubTable==null){
			EpubBuilder epubBuilder=new EpubBuilder();
		    epubBuilder.openEpub(epubFilename, epubFoldePath);
		    epubTable=epubBuilder.getEpubTable();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * zjNum is a 1-based chapter number; a number past the last chapter leaves listPageView empty.
	 * Returns the table it laid out from.
	 */
	public EpubTable createPageViews(int wordSize,int zjNum) {
		zjNum=zjNum-1;
		mPaint.setTextSize(wordSize);
		listPageIndex.clear();
		for (int i = 0; i < epubTable.size(); i++) {
			listPageIndex.add(0);
		}
		listPageView.clear();		
		if(zjNum<epubTable.size()){
			listPageIndex.set(zjNum, listPageView.size()+1);
			String html = epubTable.getHtml(zjNum);
			String str = "";

			List<String> listImgPath = null;
			if (false == isSer) {
				boolean isError = true;
				// Trims to the body: the substring starts one character before "<body>" and ends
				// just after "</body>" (7 characters); isError tells HtmlUtil whether a body was
				// found.
				if (html.indexOf("<body>") != -1 && html.indexOf("</body>") != -1) {
					isError = false;
					html = html.substring(html.indexOf("<body>") - 1, html.indexOf("</body>") + 7);
				}
				HtmlUtil hu = new HtmlUtil();
				// HtmlUtil returns the marked-up text under "str" and the color, link and note
				// data under the other keys.
				Map<String,Object> map = hu.toTextBySax(html, isError);
				str = map.get("str").toString();
				listFontColor = (List<Map<String, Object>>)map.get("fontColorList");
				hrefList = (List<String>)map.get("hrefList");
				hrefMap = (Map<String, String>)map.get("hrefMap");
				
				// Taken from the same trimmed HTML, so the n-th image marker in str pairs with the
				// n-th img element.
				listImgPath =  loadImgElemsFromHtml(html); 
			} else {
				str = html;
				try{
				  // Cache keys are 1-based chapter numbers, hence zjNum+1 after the decrement
				  // above.
				  listImgPath = imgSrcMap.get(zjNum+1);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			char[] array = str.toCharArray();
			createPageViewByOneChapterHtml(array, listImgPath, wordSize);
		}
		return epubTable;
	}
	
	//get list of all imges from html
	private ArrayList<String> loadImgElemsFromHtml(String htmlStr) {
		ArrayList<String> listImgUrl = null;		
		if (epubTable.listImgPath.size() > 0 && HTML_CHECKER.matcher(htmlStr).find()){
			Document doc = Jsoup.parse(htmlStr);
			Elements imgElemsArray = doc.getElementsByTag("img");
	        if (imgElemsArray.size() > 0) {
	        	listImgUrl = new ArrayList<String>();
	        }
	        for (int i=0; i<imgElemsArray.size(); i++) {
	        	Element imgElem = imgElemsArray.get(i);
	        	listImgUrl.add(epubTable.getImageAbsolutePath(imgElem.attr("src").replaceFirst("^../|^/", "")));
	        }
	    }
		return listImgUrl;
	}
	
	
	//create all PageFont of this chapterHtml
	private void createPageViewByOneChapterHtml(char[] array, List<String> listImgPath, int wordSize) {
		int ImgObjIndex=-1;
        int ColorObjIndex=-1;
        int ColorEndLen=-1;
        int hrefObjIndex=-1;
        
        int mFontHeight=0;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Line height spans ascent (negative) to bottom, rounded up; spacing is 35% of it, e.g. 40
        // gives 14, and each page's usable height is reduced by that spacing.
        mFontHeight = (int) Math.ceil(fm.bottom - fm.ascent);
        float lineSpacing=mFontHeight*0.35f;
        float[] widths=new float[1]; 
        PageFontBuilder pageView=new PageFontBuilder(viewWidth,viewHeight-lineSpacing,mFontHeight);
        int lineWidth = 0;
        float wordSpacing = 0;
        int len = array.length;
        int currWidth=0;
        float wordSpacingDef=0.0f;
        char cTemp;
        boolean upIsImg=false;
        isChapterLine=true;
        
        // One CJK glyph is measured once and that width is used for every CJK char, link marker
        // and private-use char; wordSpacing is always 0.
        mPaint.getTextWidths("繁", widths);
        lineWidth=(int) widths[0];
        wordSpacing=lineWidth * 0;	        		        		        
        
		for (int i = 0; i < len; i++) {
			cTemp = array[i];

			// Fit on the line; else break the line if a line still fits in height; else store the
			// page if it has content, close it with newPageBefore and continue on a fresh builder.
			if (cTemp>=19968 && cTemp<=40869) {
				//汉字、中文字符
				if (pageView.widthOK(lineWidth, wordSpacing)) {					
					pageView.appendChar(String.valueOf(cTemp), lineWidth, wordSpacing, ColorEndLen >= i);
				}
				else if (pageView.heightOK(mFontHeight)) {
					pageView.newLine(mFontHeight, lineWidth, wordSize, i, array);	
					pageView.appendChar(String.valueOf(cTemp), lineWidth, wordSpacing, ColorEndLen >= i);
				}
				else{
					if (!pageView.isEmpty()){
				    	listPageView.add(pageView);
				    }
					pageView.newPageBefore(lineWidth);
					pageView=new PageFontBuilder(viewWidth,viewHeight-lineSpacing,mFontHeight);
					pageView.appendChar(String.valueOf(cTemp), lineWidth, wordSpacing, ColorEndLen >= i);	
				}
				upIsImg=false;
			}
			else if (cTemp == '\n') {
	        	String nextChar="";
	        	boolean isNewline=false;
	        	// When the char after this newline is closing punctuation, the last char of the
	        	// current line is removed and re-added at the start of the new line, so the mark
	        	// never opens a line alone; delChar is given the mark's width.
	        	if(i+1!=len){
	        	char oldTemp=cTemp;
	        	cTemp=array[i+1];
	        	if (BOTL_CHECKER.matcher(cTemp+"").find()) {
	        		isNewline=true;
	        		String tempStr=pageView.getLineStr().toString();
	        		nextChar=tempStr.charAt(tempStr.length()-1)+"";
	        		mPaint.getTextWidths(cTemp+"", widths);
	    			currWidth=(int) widths[0];
	    			pageView.delChar(currWidth, wordSpacingDef);
				}			
	        	cTemp=oldTemp;
	        	}
	        	
				// The first newline on a page only clears isFirstLine; right after an image
				// newLine is skipped and only newHeader runs.
				if (pageView.heightLineOK(mFontHeight)) {
					if(!pageView.isFirstLine){
					if (!upIsImg) {
						pageView.newLine(mFontHeight, lineWidth, wordSize);
					}
                    pageView.newHeader(lineWidth, wordSpacing);					
					}
					else{
						pageView.isFirstLine=false;
					}
				}
				else{
					if (!pageView.isEmpty()){
				    	listPageView.add(pageView);
				    }	
					// A newline at the very end opens no new page, so a trailing newline adds no
					// empty page.
					if (i < len - 1) {
						pageView.newPageBefore(0);
						pageView = new PageFontBuilder(viewWidth, viewHeight-lineSpacing, mFontHeight);
						pageView.newHeader(lineWidth, wordSpacing);						
					}
				}
				upIsImg=false;
	    		if(isNewline){
	    			pageView.appendChar(nextChar+"", lineWidth, wordSpacingDef, false);
	    		}
	        }		
			else if(BOTL_CHECKER.matcher(cTemp+"").find()){
				mPaint.getTextWidths(cTemp+"", widths);
				currWidth=(int) widths[0];				
				pageView.appendChar(cTemp+"", currWidth, wordSpacingDef, ColorEndLen >= i);
				upIsImg=false;	
			}
			else if(EOTL_CHECKER.matcher(cTemp+"").find()){
				mPaint.getTextWidths(cTemp+"", widths);
				currWidth=(int) widths[0];
				if (pageView.isBeginningOfTheLine()){
					pageView.appendChar(cTemp+"", currWidth, wordSpacingDef, ColorEndLen >= i);
				}
				else if(pageView.widthOK(currWidth, wordSpacingDef)){
					if(pageView.widthOK(currWidth*2,wordSpacingDef*2)){
						pageView.appendChar(cTemp+"", currWidth, wordSpacingDef, ColorEndLen >= i);
					}
					else{//Next line for “(（《‘
						if (pageView.heightOK(mFontHeight)) {
							if(!pageView.isFirstLine){
							pageView.newLine(mFontHeight, currWidth, wordSize);
                            }
							else{
								pageView.isFirstLine=false;
							}
						}
						else{
							if (!pageView.isEmpty()){
						    	listPageView.add(pageView);
						    }	
							if (i < len - 1) {
								pageView.newPageBefore(currWidth);
								pageView = new PageFontBuilder(viewWidth, viewHeight-lineSpacing, mFontHeight);
							}
						}
						pageView.appendChar(cTemp+"", currWidth, wordSpacingDef, ColorEndLen >= i);
					}
				}
				else{//Next line or page for “(（《‘
					if (pageView.heightOK(mFontHeight)) {
						if(!pageView.isFirstLine){
						pageView.newLine(mFontHeight, currWidth, wordSize);
                        }
						else{
							pageView.isFirstLine=false;
						}
					}
					else{
						if (!pageView.isEmpty()){
					    	listPageView.add(pageView);
					    }	
						if (i < len - 1) {
							pageView.newPageBefore(currWidth);
							pageView = new PageFontBuilder(viewWidth, viewHeight-lineSpacing, mFontHeight);
						}
					}
					pageView.appendChar(cTemp+"", currWidth, wordSpacingDef, ColorEndLen >= i);					
				}		
				upIsImg=false;
			}
			else if (cTemp == 65533 && listFontColor != null) {
				//font color marker
				ColorObjIndex++;
				// Each color marker takes the next color entry; its "length" becomes ColorEndLen,
				// marking which following chars are colored.
				if (ColorObjIndex > -1 && ColorObjIndex < listFontColor.size()) {
					Map<String, Object> fontColorMap = listFontColor.get(ColorObjIndex);			        	
					ColorEndLen = (Integer) fontColorMap.get("length");

					pageView.newFontElem(fontColorMap, wordSize,
							ColorEndLen, 3);
				}
			}
			else if (cTemp == 0xfffc && null != listImgPath) {
				//image placeholder
				ImgObjIndex++;
				// inJustDecodeBounds reads only the image size without decoding pixels;
				// ImgPosition derives showHeight from it, and an image that does not fit starts a
				// new page built with font height 0.
				if (ImgObjIndex > -1 && ImgObjIndex < listImgPath.size()) {
					String relUrl=epubUnzipForderPath+"/" +listImgPath.get(ImgObjIndex);
					BitmapFactory.Options ops=new BitmapFactory.Options();
					ops.inJustDecodeBounds=true;
					BitmapFactory.decodeFile(relUrl, ops);
					float imgWidth=ops.outWidth;
					float imgHeight=ops.outHeight;
					ImgPosition imgP = new ImgPosition(viewWidth,viewHeight-lineSpacing,imgWidth,imgHeight);                
                    if(pageView.imgOK(mFontHeight, imgP.showHeight)){
        		    	imgP.img_url=relUrl;                    	
                    	pageView.appendImage(imgP, lineSpacing,mFontHeight,false);
                    }
                    else{                        	
                    	if (!pageView.isEmpty()){
					    	listPageView.add(pageView);
					    }
                        pageView.newPageBefore(0);
      
                        pageView = new PageFontBuilder(viewWidth,viewHeight-lineSpacing,0);
                        imgP.img_url=relUrl;                    	
                    	pageView.appendImage(imgP,lineSpacing,mFontHeight, true);                        
                    }
				}
				// Makes the next newline skip newLine.
				upIsImg=true;
			}
			else if (cTemp == 65531) {
				//horizontal rule
				pageView.appendHr(mFontHeight);
			}
			else if (cTemp == 65534 && hrefList != null) {
				//footnote link
                hrefObjIndex++;
				// The marker's href selects its note text through hrefMap; the marker takes one
				// CJK glyph's width.
				if (hrefObjIndex > -1 && hrefObjIndex < hrefList.size()) {
                    String hrefStr = (String) hrefList.get(hrefObjIndex);
                    String noteStr = (String) hrefMap.get(hrefStr);
					
                    if (pageView.widthOK(lineWidth, wordSpacing)) {        
                    	pageView.appendHref(mFontHeight, lineWidth, wordSpacing, noteStr, lineSpacing);					
					}
					else if (pageView.heightOK(mFontHeight)) {
						pageView.newLine(mFontHeight, lineWidth, wordSize);	
						pageView.appendHref(mFontHeight, lineWidth, wordSpacing, noteStr, lineSpacing);
						
					}
					else{
						if (!pageView.isEmpty()){
					    	listPageView.add(pageView);
					    }
						pageView.newPageBefore(lineWidth);
						pageView=new PageFontBuilder(viewWidth,viewHeight-lineSpacing,mFontHeight);
                        pageView.appendHref(mFontHeight, lineWidth, wordSpacing, noteStr, lineSpacing);	
					}
				}
			}
			else if(cTemp>=57344 && cTemp<=63743){
				//private use area characters are shown as a white square
				cTemp=9633;
				if (pageView.widthOK(lineWidth, wordSpacing)) {					
					pageView.appendChar(String.valueOf(cTemp), lineWidth, wordSpacing, ColorEndLen >= i);
				}
				else if (pageView.heightOK(mFontHeight)) {
					pageView.newLine(mFontHeight, lineWidth, wordSize);	
					pageView.appendChar(String.valueOf(cTemp), lineWidth, wordSpacing, ColorEndLen >= i);
				}
				else{
					if (!pageView.isEmpty()){
				    	listPageView.add(pageView);
				    }
					pageView.newPageBefore(lineWidth);
					pageView=new PageFontBuilder(viewWidth,viewHeight-lineSpacing,mFontHeight);
					pageView.appendChar(String.valueOf(cTemp), lineWidth, wordSpacing, ColorEndLen >= i);	
				}
				upIsImg=false;
			}
			else{
				mPaint.getTextWidths(cTemp+"", widths);
				currWidth=(int) widths[0];	
				if (pageView.widthOK(currWidth, wordSpacing)) {					
					pageView.appendChar(cTemp+"", currWidth, wordSpacing, ColorEndLen >= i);
				}
				else if (pageView.heightOK(mFontHeight)) {
					// add a hyphen when an English word is split across lines
					if((ENGLISH_LOWER_CHECKER.matcher(cTemp+"").find()||
						ENGLISH_CAPS_CHECKER.matcher(cTemp+"").find()) &&
					   (ENGLISH_LOWER_CHECKER.matcher(array[i-1]+"").find()||
					    ENGLISH_CAPS_CHECKER.matcher(array[i-1]+"").find())){
						pageView.appendChar("-", currWidth, wordSpacing, ColorEndLen >= i);						
					}
					
					pageView.newLine(mFontHeight, currWidth, wordSize, i, array);
					pageView.appendChar(cTemp+"", currWidth, wordSpacing, ColorEndLen >= i);
				}
				else{
					if (!pageView.isEmpty()){
				    	listPageView.add(pageView);
				    }
					pageView.newPageBefore(currWidth);
					pageView=new PageFontBuilder(viewWidth,viewHeight-lineSpacing,mFontHeight);
					pageView.appendChar(cTemp+"",currWidth,wordSpacing, ColorEndLen >= i);	
				}
				upIsImg=false;
			}
			
			// After the last char the open page is stored unless empty or already in the list by
			// uid.
			if(i==len-1){
				boolean isContains=false;
				for (int j = 0; j <listPageView.size(); j++) {
					if(pageView.uid.equals(listPageView.get(j).uid)){
						isContains=true;
						break;
					}
				}
				if(!isContains && !pageView.isEmpty()){
					pageView.newPageBefore(0);
			    	listPageView.add(pageView);
			    }
			}
		}	
	}
	
	/**
	 * Looks the title up in the table's title list and returns the stored slot: 1 for the laid-out
	 * chapter, 0 for others; an unknown title gives -1 and get throws IndexOutOfBoundsException.
	 */
	public int getPageIndexByTitle(String title){
		int indexTitle=epubTable.getListTitle().indexOf(title);		
		return listPageIndex.get(indexTitle);
	}
	
	/**
	 * Returns the title string at that index of the table's title list.
	 */
	public String getPageIndexByTitleIndex(int indexTitle){
		return epubTable.getListTitle().get(indexTitle);
	}

	public int getCount() {		
		return listPageView.size();
	}
	
	public int getSelectedItemPosition() {
		return position;
	}

	/**
	 * Out-of-range values are ignored and position keeps its value.
	 */
	public void setSelection(int n) {
		if (n >= 0 && n < listPageView.size()) {
			position = n;
		}
	}
	
	/**
	 * Returns false and leaves position unchanged on the first page; nextPage mirrors this at the
	 * last page.
	 */
	public boolean prePage() {
		boolean isExists=true;
		if (position - 1 >= 0) {
			position = position - 1;
		}
		else{
			isExists=false;
		}
		return isExists;
	}

	public boolean nextPage() {
		boolean isExists=true;
		if (position + 1 < listPageView.size()) {
			position = position + 1;
		}
		else{
			isExists=false;
		}
		return isExists;
	}
	
	/**
	 * Steps GREAT, LARGER, LARGE, BASE, MIN; at MIN or an unknown size it goes back to BASE. Then
	 * lays out the 1-based chapter zjNum again and returns the new size.
	 */
	public int fontSmaller(int zjNum){
		if(currentFontSize==GREAT_FONT_SIZE){
			currentFontSize = LARGER_FONT_SIZE;
		}
		else if(currentFontSize==LARGER_FONT_SIZE){
			currentFontSize = LARGE_FONT_SIZE;
		}
		else if(currentFontSize==LARGE_FONT_SIZE){
			currentFontSize = BASE_FONT_SIZE;
		}
		else if(currentFontSize==BASE_FONT_SIZE){
			currentFontSize = MIN_FONT_SIZE;
		}
		else {
			currentFontSize = BASE_FONT_SIZE;
		}
		createPageViews(currentFontSize,zjNum);
		return currentFontSize;
	}
	
	/**
	 * Steps MIN, BASE, LARGE, LARGER, GREAT; at GREAT or an unknown size it returns to BASE before
	 * laying out chapter zjNum again.
	 */
	public int fontLarger(int zjNum){
		if(currentFontSize==MIN_FONT_SIZE){
			currentFontSize = BASE_FONT_SIZE;
		}
		else if(currentFontSize==BASE_FONT_SIZE){
			currentFontSize = LARGE_FONT_SIZE;
		}
		else if(currentFontSize==LARGE_FONT_SIZE){
			currentFontSize = LARGER_FONT_SIZE;
		}
		else if(currentFontSize==LARGER_FONT_SIZE){
			currentFontSize = GREAT_FONT_SIZE;
		}
		else {
			currentFontSize = BASE_FONT_SIZE;
		}
		createPageViews(currentFontSize,zjNum);
		return currentFontSize;
	}
	
	public boolean isfirstPage(){
		boolean isfirstPage=false;
		if(position==0){
			isfirstPage=true;
		}
		return isfirstPage;
	}
	
	/**
	 * With no pages, position 0 never equals -1, so this returns false.
	 */
	public boolean islastPage(){
		boolean islastPage=false;
		if(position==listPageView.size()-1){
			islastPage=true;
		}
		return islastPage;
	}
	
	public List<PageFontBuilder> getListPageView() {
		return listPageView;
	}
	
	public void setEpubUnzipForderPath(String epubUnzipForderPath) {
		this.epubUnzipForderPath = epubUnzipForderPath;
	}

	
	/**
	 * Returns cumulative pages per 1-based chapter plus the total under key -1, e.g. chapters of 3
	 * and 5 pages give {1:3, 2:8, -1:8}. Replaces mPaint with a fresh paint that createPageViews
	 * also uses afterwards. Chapters with no HTML get no key, and the loop stops early once
	 * EpubViewActivity.isRunning is false.
	 */
	public HashMap<Integer, Integer> getallPage(int wordSize) {
		HashMap<Integer, Integer> zjPagesMap=new HashMap<Integer, Integer>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		mPaint.setTextSize(wordSize);
		int allCount=0;
		
        HtmlUtil hu=new HtmlUtil();
        int word_height=0;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Line height here runs from top to descent, unlike the layout's ascent-to-bottom height.
        word_height = (int) Math.ceil(fm.descent - fm.top);
        float[] widths=new float[1];
        mPaint.getTextWidths("繁", widths);
        int word_width = (int) widths[0];
        float word_spacing = word_width * 0;                    
        
        String html = "";
        String xmlStr = "";
        List<String> listImgElem = null;
        
        for(int i=0;i<epubTable.size() && EpubViewActivity.isRunning;i++){
        	html=epubTable.getHtml(i);
        if (html == null || html == "")
        	continue;
        
        if(false==isSer){ 
        	boolean isError=true;
          if(html.indexOf("<body>") != -1 && html.indexOf("</body>") != -1){
        	 isError=false;
        	 html = html.substring(html.indexOf("<body>")-1, html.indexOf("</body>")+7);
          }

        xmlStr=hu.toTextByRegex(html,isError).get("str").toString();        
        // Outside cached mode each non-empty chapter adds one entry, which conSer later checks
        // against the chapter count.
        textList.add(xmlStr);
        listImgElem = loadImgElemsFromHtml(html);
        if(listImgElem != null){
          imgSrcMap.put(i+1, (ArrayList<String>)listImgElem);
        }
        }
        else{
        	xmlStr = html;
        	try{
  		    listImgElem = imgSrcMap.get(i+1);
  		    }catch (Exception e) {
  		    	e.printStackTrace();
  		    	listImgElem = null;
			}
        }

        // Gap between top and ascent plus 35% of line height, e.g. top -38, ascent -35, height 48
        // gives 3 + 16.8 = 19.8, cast to 19.
        int line_space = (int) (Math.ceil(-fm.top + fm.ascent) + word_height * 0.35f);
        int jj = getZiJiPageCount(xmlStr, listImgElem, word_width, word_height, line_space, word_spacing);
        allCount = allCount+jj;
        zjPagesMap.put(i+1, allCount);
        }
        zjPagesMap.put(-1, allCount);
		return zjPagesMap;
	}
	
	
	/**
	 * Counts pages for one chapter by moving the shared textCacheWidth/textCacheHeight cursor with
	 * fixed widths instead of real layout: one CJK width for CJK, punctuation and other chars, the
	 * measured "W" and "w" widths for letters. Starts at one page, and each overflow adds a page.
	 */
	public int getZiJiPageCount(String xmlStr, List<String> listImgElem, int word_width, int word_height, int line_space, float word_spacing){
		int ImgObjIndex=-1;
		
		float[] widths=new float[1];
        mPaint.getTextWidths("W", widths);
        int captialB = (int) widths[0];
        mPaint.getTextWidths("w", widths);
        int smallB = (int) widths[0];
		
        int allPageCount = 1;
        String subhtml2;
        subhtml2 = xmlStr;
        addOnePage(word_height);
        
        // Added per wrapped line, distinct from line_space, which is kept clear at the page
        // bottom.
        int line_spacing = (int)(word_height * 0.35f);
        char cTemp;
    	int len = subhtml2.length();
		for (int i = 0; i < len; i++) {
			cTemp = subhtml2.charAt(i);	
			if (cTemp>=19968 && cTemp<=40869) {
				if(textCacheWidth + word_width + word_spacing < viewWidth) {
					textCacheWidth += word_width + word_spacing;
					}
				else if(textCacheHeight + word_height < viewHeight - line_space){
					textCacheWidth = word_width + word_spacing;
					textCacheHeight += word_height + line_spacing;
					}
				else{
					allPageCount = allPageCount+1;
					addOnePage(word_height);
					textCacheWidth += word_width + word_spacing;
					}
			}
			else if(BOTL_CHECKER.matcher(cTemp+"").find()){
				// A closing mark at the start of a line counts double width.
				if(textCacheWidth == 0){
					textCacheWidth += word_width * 2;
					}
				else if(textCacheWidth + word_width + word_spacing < viewWidth){
					textCacheWidth += word_width;
					}
				else if(textCacheHeight + word_height < viewHeight - line_space){
					textCacheWidth = word_width + word_spacing;
					textCacheHeight += word_height + line_spacing;
					}
				else{
					allPageCount = allPageCount+1;
					addOnePage(word_height);
					textCacheWidth += word_width * 2;
					}
			}
			else if(EOTL_CHECKER.matcher(cTemp+"").find()){
				// An opening mark that fits but leaves no room for a second char moves to the next
				// line or page.
				if(textCacheWidth == 0){
					textCacheWidth += word_width;
					}
				else if(textCacheWidth + word_width + word_spacing <= viewWidth && textCacheWidth + word_width * 2 > viewWidth){
					if(textCacheHeight + word_height < viewHeight - line_space){
						textCacheWidth = word_width + word_spacing;
						textCacheHeight += word_height + line_spacing;
					    }
					else{
						allPageCount = allPageCount+1;
						addOnePage(word_height);
						textCacheWidth += word_width * 2;
					    }
				    }
				else if(textCacheWidth + word_width + word_spacing > viewWidth){
					if(textCacheHeight + word_height < viewHeight - line_space){
						textCacheWidth = word_width + word_spacing;
						textCacheHeight += word_height + line_spacing;
					    }
					else{
						allPageCount = allPageCount+1;
						addOnePage(word_height);
						textCacheWidth += word_width * 2;
					    }
				    }
				else{
					textCacheWidth += word_width + word_spacing;
					}
			}
			else if (cTemp == '\n') {
				// Needs room for two lines; a newline adds 1.45 line heights plus spacing, e.g. 48
				// gives 48 + 21 + 16 = 85. On overflow only a new page starts.
				if(textCacheHeight + word_height * 2 < viewHeight - line_space){
					textCacheHeight += word_height + (int)(word_height * 0.45000002f) + line_spacing;
					textCacheWidth = 0;
				}
				else{
					allPageCount = allPageCount+1;
					addOnePage(word_height);
			    }
			}
			else if(ENGLISH_CAPS_CHECKER.matcher(cTemp+"").find()){
				if(textCacheWidth + captialB + word_spacing < viewWidth){
					textCacheWidth += captialB;
				}
				else if(textCacheHeight + word_height < viewHeight - line_space){
					textCacheHeight += word_height + line_spacing;
					textCacheWidth = captialB + word_spacing;
				}
				else{
					allPageCount = allPageCount+1;
					addOnePage(word_height);
					textCacheWidth = captialB + word_spacing;
				}
			}
			else if(ENGLISH_LOWER_CHECKER.matcher(cTemp+"").find()){
				if(textCacheWidth + smallB < viewWidth){
					textCacheWidth += smallB;
				}
				else if(textCacheHeight + word_height < viewHeight - line_space){
					// Lowercase wraps add only the line height, without line_spacing.
					textCacheHeight += word_height;
					textCacheWidth = smallB;
				}
				else{
					allPageCount = allPageCount+1;
					addOnePage(word_height);
					textCacheWidth = smallB;
				}
			}
			else if(cTemp == 0xfffc && listImgElem != null) {

				ImgObjIndex++;
                if (ImgObjIndex > -1 && ImgObjIndex < listImgElem.size()){                  
                	  // An image counts only when its index is also below the table's chapter
                	  // count; it fits if imgOK holds, else a page is added first, then its
                	  // showHeight is added.
                	  if(epubTable.size()>ImgObjIndex){ 
                    
                	  String relUrl=epubUnzipForderPath+"/" +listImgElem.get(ImgObjIndex);
						BitmapFactory.Options ops=new BitmapFactory.Options();
						ops.inJustDecodeBounds=true;
						BitmapFactory.decodeFile(relUrl, ops);
						float WT=ops.outWidth;
						float HT=ops.outHeight;
                    ImgPosition imgP = new ImgPosition(viewWidth,viewHeight-line_space,WT,HT);                
                    if(imgOK(word_height, imgP.showHeight)){
        		    	imgP.img_url=relUrl;                    	
                    	appendImage(imgP, word_height);      
                    }
                    else{
                    	allPageCount++;
                    	addOnePage(word_height);
                    	appendImage(imgP,word_height);                      
                    }
                  }
				}
			}
			else{
				if (textCacheWidth + word_width + word_spacing < viewWidth) {
					textCacheWidth += word_width + word_spacing;
					}
				else if(textCacheHeight + word_height < viewHeight - line_space){
					textCacheWidth = word_width + word_spacing;
					textCacheHeight += word_height + line_spacing;
					}
				else{
					allPageCount = allPageCount+1;
					addOnePage(word_height);
					textCacheWidth = word_width + word_spacing;
					}
			}
	 	}
		return allPageCount;
	}
	
	/**
	 * A new page starts with one line's height already used and an empty line.
	 */
	private void addOnePage(int word_height) {
		textCacheWidth = 0;
		textCacheHeight = word_height;
	}
	
	public boolean spaceOK(int word_width){
		return (textCacheWidth + word_width * 2 < viewWidth);
	}
	/**
	 * The image needs room for a line above and below it.
	 */
	public boolean imgOK(int word_height, int img_height){
		return (textCacheHeight + word_height + img_height + word_height < viewHeight);
	}

	/**
	 * Images take their own vertical space, so the next text starts a new line.
	 */
	public void appendImage(ImgPosition imgP, int word_height) {
        textCacheHeight += (int)(imgP.showHeight);
        textCacheWidth = 0;
	}
	
	/**
	 * Writes the chapter texts to con.ser only when the file is missing and textList covers every
	 * chapter; write errors close the stream and are swallowed, and dirSer runs either way.
	 */
	public void conSer(String unzipPath) {
		File objectfile=new File(unzipPath+"/con.ser");
        if(!objectfile.isFile() && textList.size()==epubTable.size()){
        	ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(
						new FileOutputStream(unzipPath+"/con.ser"));
				out.writeObject(textList);
				out.close();
			} catch (IOException e) {			
				 if (out != null){
					try {
						out.close();
					} catch (IOException e1) {
						}
				 }
			 }
        
         dirSer(unzipPath);
        }
	}
	
	/**
	 * Writes five objects in a fixed order (titles, image map, colors, hrefs, notes), which any
	 * reader must follow; skipped if dir.ser exists.
	 */
	public void dirSer(String unzipPath) {
		File objectfile=new File(unzipPath+"/dir.ser");
        if(!objectfile.isFile()){     	
        ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(
					new FileOutputStream(unzipPath+"/dir.ser"));
			out.writeObject(epubTable.listTitle);
			out.writeObject(imgSrcMap);
			out.writeObject(listFontColor);
			out.writeObject(hrefList);
			out.writeObject(hrefMap);
			out.close();		
		} catch (IOException e) {			
			 if (out != null){
				 try {
					 out.close();
				} catch (IOException e1) {					
				}
			 }
		 }
      }
	}
	
	/**
	 * Overrides resolveClass so each class descriptor in the stream is checked against SER_CLASSES
	 * before loading; any other class, e.g. java.util.LinkedList, throws InvalidClassException.
	 */
	private static ObjectInputStream openSerInput(String path) throws IOException {
		return new ObjectInputStream(new FileInputStream(path)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!SER_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in cache file");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * On success the table's HTML list is replaced by the cached plain-text chapters and isSer is
	 * set; on any failure both stay unchanged and the error is printed.
	 */
	public void parConSer(String unzipPath) {		
		ObjectInputStream in = null;
		try {
			in = openSerInput(unzipPath+"/con.ser");
			epubTable.listHtml = (ArrayList<String>) in.readObject();
			isSer = true;
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null){
			 try {
				 in.close();
			} catch (IOException e1) {	
				e1.printStackTrace();
			}
		 }
		}	
	}
	
	/**
	 * One file per font size, e.g. 28.ser for size 28; nothing is written if it already exists.
	 */
	public void allPagesSer(String zipPath,int wordSize,HashMap<Integer, Integer> zjPagesMap){
		File objectfile=new File(zipPath+"/"+wordSize+".ser");
        if(!objectfile.isFile()){
        ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(
					new FileOutputStream(zipPath+"/"+wordSize+".ser"));
			out.writeObject(zjPagesMap);
			out.close();		
		} catch (IOException e) {			
			 if (out != null){
				 try {
					 out.close();
				} catch (IOException e1) {					
				}
			 }
		 }
      }
	}
	
	/**
	 * Returns null when the file is missing, unreadable or holds a class outside SER_CLASSES.
	 */
	public HashMap<Integer, Integer> parAllPagesSer(String zipPath,int wordSize) {
        HashMap<Integer, Integer> zjPagesMap=null;
		ObjectInputStream in = null;
		try {
			in = openSerInput(zipPath+"/"+wordSize+".ser");
			zjPagesMap = (HashMap<Integer, Integer>) in.readObject();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null){
			 try {
				 in.close();
			} catch (Exception e1) {	
				e1.printStackTrace();
			}
		 }
		}
		return zjPagesMap;
	}

}

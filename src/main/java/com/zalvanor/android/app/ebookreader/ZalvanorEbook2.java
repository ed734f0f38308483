/*
 * Abstract model of an opened ebook that holds its format and orientation codes, page size,
 * horizontal and vertical page tables, element and media resource tables, and start-and-length
 * positions of its data sections. Subclasses implement open, saveTempResData and close, and a
 * filter listener is set through the setter.
 */
package com.zalvanor.android.app.ebookreader;

import com.zalvanor.android.ebook55.ElemsTable;
import com.zalvanor.android.ebook55.HPageTable;
import com.zalvanor.android.ebook55.ResAudioTable;
import com.zalvanor.android.ebook55.ResImageTable;
import com.zalvanor.android.ebook55.ResVideoTable;
import com.zalvanor.android.ebook55.VPageTable;

import java.util.ArrayList;
import java.util.List;

public abstract class ZalvanorEbook2 {
	
	/**
	 * Codes stored in type, which defaults to US_TYPE.
	 */
	public static final int US_TYPE = 0;
	public static final int PDF_TYPE = 1;
	public static final int EPUB_TYPE = 2;
	
	/**
	 * Codes stored in orientationType, where 0 allows either orientation.
	 */
	public static final int PORTRAIT_OR_LANDSCAPE = 0;
	public static final int LANDSCAPE = 1;
	public static final int PORTRAIT = 2;
	
	public int ebookId = 0;
	public String originalBookId = "";
	public int type = US_TYPE;
	public int version = 0;
	public int freeReadPageCount = 0; //免费阅读页数据
	
	public int ebookWidth = 0;
	public int ebookHeight = 0;
	
	public int advertisingWdith = 0; //宽广告
	public int advertisingHeight = 0; //高广告
	
	public int orientationType = 0;
	
	public int pageCount = 0;
	public HPageTable hPageTable = null;
	public VPageTable vPageTable = null;

	public ElemsTable elemsTable = null;
	public ResImageTable resImageTable = null;
	public ResAudioTable resAudioTable = null;
	public ResVideoTable resVideoTable = null;

	
	/**
	 * These start as empty lists rather than null, so they can be added to right away.
	 */
	public List<Integer> vPageIndexList = new ArrayList<Integer>();
	public List<Integer> vPageIconList = new ArrayList<Integer>();
	public List<Integer> hPageIndexList = new ArrayList<Integer>();
	public List<Integer> hPageIconList = new ArrayList<Integer>();
	
	public boolean hasEbookOpen = false;
	
	/**
	 * Each start index and length pair locates one section and stays 0 until assigned.
	 */
	public int elemsTableLength = 0;
	public int elemsTableStartIndex = 0;
	
	public int dataLength = 0;
	public int dataStartIndex = 0;
	
	public int vPageIndexLength = 0;
	/**
	 * The vertical and horizontal page indexes share a single start index, pageIndexStartIndex.
	 */
	public int hPageIndexLength = 0;
	public int pageIndexStartIndex = 0;
	
	public int detailLength = 0;
	public int detailStartIndex = 0;
	
	public EbookFilterListener ebookFilterListener = null;
	
	public abstract void open(String localEbookPath) throws Exception;
	public abstract void saveTempResData() throws Exception;
	public abstract void close();
	public void setEbookFilterListener(EbookFilterListener ebookFilterListener){
		this.ebookFilterListener = ebookFilterListener;
	}
	
	
}

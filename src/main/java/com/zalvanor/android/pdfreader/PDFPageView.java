/*
 * Implements PageView's drawPage with a MuPDFCore, so both the whole-page task and the zoom-patch
 * task render through the core until pageViewDestory drops it.
 */
package com.zalvanor.android.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.artifex.mupdf.MuPDFCore;

/**
 * PDF 的一页，由 MuPDFCore 画出
 */
public class PDFPageView extends PageView {
	private MuPDFCore mCore;

	public PDFPageView(Context context, MuPDFCore core, Point parentSize) {
		super(context, parentSize);
		mCore = core;
	}

	@Override
	protected void drawPage(int page, Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchW,
			int patchH) {
		// The field is read once, so the null check and the call use the same reference.
		MuPDFCore core = mCore;
		// 页面销毁后 core 可能已关闭，不再画
		if (core != null) {
			core.drawPage(page, bm, sizeX, sizeY, patchX, patchY, patchW, patchH);
		}
	}

	/** 阅读结束：停止绘制、回收位图并放开 core */
	public void pageViewDestory() {
		// Tasks are cancelled and bitmaps recycled before the core reference is cleared.
		releaseResources();
		mCore = null;
	}
}

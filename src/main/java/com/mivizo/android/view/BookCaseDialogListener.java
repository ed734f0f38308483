/*
 * Callback with one method per button of the bookshelf dialog: pause, continue, delete and cancel.
 */
package com.mivizo.android.view;

/**
 * 书架操作对话框的按钮回调：下载、继续下载、删除、取消
 */
public interface BookCaseDialogListener {
	void isStopDownLoad(boolean isStopDownLoad);

	void isGoOnDownLoad(boolean isGoOnDownLoad);

	void isDelete(boolean isDelete);

	void isCancle(boolean isCancle);
}

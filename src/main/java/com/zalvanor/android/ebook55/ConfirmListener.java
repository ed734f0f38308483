package com.zalvanor.android.ebook55;

/**
 * Callback that receives the confirm dialog's outcome.
 */
public interface ConfirmListener {

	/**
	 * 返回confirm对话框的结果</br>
	 * @param flag 如果flag==true,表示点击了确定；如果flag==false表示点击了取消
	 */
	void onConfirmReault(boolean flag);
}

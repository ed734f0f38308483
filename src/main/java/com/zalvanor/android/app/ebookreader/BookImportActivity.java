/*
 * Scans external storage for PDF or EPUB files, shows them as a checkbox list, and imports the
 * selected ones into the T_Import_Book_Shelf table, with a cover image saved under img_cover and
 * named by a random UUID. The title's right button shows the format chooser
 * (mImport_button_layout). Picking PDF or EPUB hides the chooser and runs an AsyncTask that fills
 * bookName, first from a media store query and otherwise by walking directories from the parent of
 * the external storage directory. onPostExecute then builds a CheckboxAdapter over the result. The
 * import button reads the static CheckboxAdapter.isSelected flags, skips books already stored or
 * lying in the app folder, inserts rows, writes covers, and opens ReaderSpaceTableActivity.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFCore;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ShowConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * 本地书籍扫描及导入
 */
public class BookImportActivity extends EbookActivity implements View.OnClickListener {

	/**
	 * Opened on ebook2.data under the app folder in onCreate, and closed and nulled in onDestroy;
	 * both the duplicate check and the insert in importButtonClick go through it.
	 */
	private DBFactory db;
	private TextView tv = null;  //  扫描 相关
	private ListView bookList = null;
	/**
	 * Holds this activity so that the anonymous AsyncTask and click listeners can pass it as a
	 * context and start the next activity.
	 */
	private EbookActivity ebookActivity = null;
	/**
	 * Rebuilt after each scan; importButtonClick asks it for row views to read each selected
	 * book's path and name.
	 */
	private CheckboxAdapter adapter = null;
	private ProgressDialog rankDialog = null;
	/**
	 * Base text size worked out from the display size; other labels use offsets from it, such as
	 * -2 and -4.
	 */
	private float textSizedp;   //  relative   size  sp 

	/**
	 * Format chooser panel; whether it is visible decides what onBackPressed does.
	 */
	private LinearLayout mImport_button_layout; // 扫描 布局
	private RelativeLayout mImport_seek_layout; // 扫描 布局

	private ImageView mPdfButton = null;
	private ImageView mepubButton = null;
	/**
	 * Top-level listing of the storage parent directory, set only when a scan falls back to
	 * walking directories.
	 */
	private File[] files;
	/**
	 * Each entry is a map with the keys Name, Path and Size; a scan replaces the list before
	 * filling it, and both scanners append to it from the background thread.
	 */
	private ArrayList<Map<String, Object>> bookName = new ArrayList<Map<String, Object>>();// 存储书籍的名字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_book_import_activity);
		
		ebookActivity = this;
		textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);

		// All setup runs inside one try, so if DBFactory throws, none of the init methods runs and
		// no click listeners are attached.
		try {
			db = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");

			initTitle();

			initSaoMIaoDialog();

			initSaoMiaoResult();

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling after close leaves no handle to a closed database.
		if (db != null) {
			try {
				db.close();
				db = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 	扫描  结果  的  展示
	 */
	private void initSaoMiaoResult() {

		// 扫描的内容   布局
		mImport_seek_layout = (RelativeLayout) findViewById(R.id.import_seek_layout);
		// A margin of about 2.81% of display width; for example, a width of 720 gives
		// 720*0.0281=20.2, so 20 px.
		int margin = (int) (ShowConstant.displayWidth * 0.0281f);
		LayoutParams seek_PL = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		seek_PL.addRule(RelativeLayout.BELOW, R.id.import_title_layout);
		mImport_seek_layout.setLayoutParams(seek_PL);

		// 搜索 到的  pdf 的个数
		tv = (TextView) findViewById(R.id.countbook);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(textSizedp - 4);
		tv.setTextColor(Color.GRAY);
		LayoutParams tv_PL = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tv_PL.setMargins(0, margin, 0, margin);
		tv.setLayoutParams(tv_PL);

		// 导入按钮
		ImageView imporButton = (ImageView) findViewById(R.id.impot);
		// The button is 95% of display width wide and 15.31% of it tall; for a width of 720 that
		// is 684 x 110 px, the same size as the chooser buttons.
		LayoutParams imporPL = new LayoutParams((int) (ShowConstant.displayWidth * 0.95), (int) (ShowConstant.displayWidth * 0.1531));
		imporPL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imporPL.addRule(RelativeLayout.CENTER_HORIZONTAL);
		imporPL.setMargins(margin, margin, margin, margin);
		imporButton.setLayoutParams(imporPL);
		imporButton.setOnClickListener(this);

		// 搜索  到的  pdf 书籍的  展示列表
		bookList = (ListView) findViewById(R.id.booklist);
		bookList.setDivider(null);
		LayoutParams bookList_PL = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Placing the list between the count text and the import button keeps long lists from
		// covering the button.
		bookList_PL.addRule(RelativeLayout.BELOW, R.id.countbook);
		bookList_PL.addRule(RelativeLayout.ABOVE, R.id.impot);
		bookList.setLayoutParams(bookList_PL);
		MyLog.d("bookList", "bookList  +" + bookList);
	}

	/**
	 * 	扫描 对话框
	 */
	private void initSaoMIaoDialog() {

		mImport_button_layout = (LinearLayout) findViewById(R.id.import_button_layout);
		mImport_button_layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		ImageView dialog_text = (ImageView) findViewById(R.id.dialog_text);
		LinearLayout.LayoutParams dialog_textP = new LinearLayout.LayoutParams((int) (ShowConstant.displayWidth * 0.95), (int) (ShowConstant.displayWidth * 0.1531));
		dialog_text.setLayoutParams(dialog_textP);

		mepubButton = (ImageView) findViewById(R.id.epub);
		// These layout params come from the XML and are changed in place before the first layout
		// pass, so no setLayoutParams call is made.
		mepubButton.getLayoutParams().width = (int) (ShowConstant.displayWidth * 0.95);
		mepubButton.getLayoutParams().height = (int) (ShowConstant.displayWidth * 0.1531);

		mPdfButton = (ImageView) findViewById(R.id.pdf);
		mPdfButton.getLayoutParams().width = (int) (ShowConstant.displayWidth * 0.95);
		mPdfButton.getLayoutParams().height = (int) (ShowConstant.displayWidth * 0.1531);

		mPdfButton.setOnClickListener(this);
		mepubButton.setOnClickListener(this);

		ImageView cancel = (ImageView) findViewById(R.id.import_cancle);
		LinearLayout.LayoutParams cancelLP = new LinearLayout.LayoutParams((int) (ShowConstant.displayWidth * 0.95), (int) (ShowConstant.displayWidth * 0.1531));
		cancelLP.setMargins(0, (int) (ShowConstant.displayWidth * 0.0281f), 0, (int) (ShowConstant.displayWidth * 0.0281f));
		cancel.setLayoutParams(cancelLP);
		cancel.setOnClickListener(this);
	}

	/**
	 * 	扫描结果 界面的 标题栏
	 */
	private void initTitle() {

		RelativeLayout import_title_layout = (RelativeLayout) findViewById(R.id.import_title_layout);
		// The title height is 8.75% of display height, rounded by adding 0.5; a height of 1280
		// gives 112.5, so 112 px.
		LayoutParams pubclassbook_titleLP = new LayoutParams(LayoutParams.FILL_PARENT, (int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		pubclassbook_titleLP.addRule(RelativeLayout.ABOVE);
		import_title_layout.setLayoutParams(pubclassbook_titleLP);

		//  主界面   返回 按钮
		MyButton returnBack = (MyButton) findViewById(R.id.rtn);
		// Replacing the XML id means onClick reaches this button through case 11, and
		// findViewById(R.id.rtn) no longer finds it.
		returnBack.setId(11);
		LayoutParams l_shouye = new LayoutParams((int) (ShowConstant.displayWidth * 0.222f), (int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
		returnBack.setLayoutParams(l_shouye);
		returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
		returnBack.setText("书房");
		returnBack.setOnClickListener(this);

		// 扫描    标题
		TextView import_title = (TextView) findViewById(R.id.import_title);
		import_title.setGravity(Gravity.CENTER);
		LayoutParams l_import_title = new LayoutParams(LayoutParams.FILL_PARENT, (int) (ShowConstant.displayHeight * 0.0875f));
		import_title.setText("导入");
		import_title.setTextSize(textSizedp);
		import_title.setTextColor(Color.parseColor("#3D3D3D"));
		import_title.setLayoutParams(l_import_title);

		// 导入    按钮
		TextView rightbutton = (TextView) findViewById(R.id.rightbutton);
		rightbutton.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.0875f);
		rightbutton.setTextSize(textSizedp - 2);
		rightbutton.setPadding(0, 0, (int) (ShowConstant.displayWidth * 0.0300f), 0);
		rightbutton.setOnClickListener(this);
		
		TextView noneimport = (TextView) findViewById(R.id.noneimport);
		noneimport.setTextSize(textSizedp-4);
	}

	/**
	 * 	导入
	 */

	private void importButtonClick() {
		try {
			// isSelected is a static map shared with CheckboxAdapter; if no entry is true, only a
			// toast is shown, and any exception here gives the other toast.
			if (CheckboxAdapter.isSelected.containsValue(true)) {
				final ProgressDialog importDialog = showProgressDialog("书籍导入中...");
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// Runs on the background thread over every list position, including rows
						// that are off screen.
						for (int i = 0; i < bookList.getCount(); i++) {// 遍历list列表中的item项
							if (CheckboxAdapter.isSelected.get(i)) { // 如果是选中
								// Asks for a new row view (convertView null) for position i and
								// reads its holder, so the path and name come from the adapter's
								// data for that position rather than from whatever row is on
								// screen.
								CheckboxAdapter.ViewHolder vHollder = (CheckboxAdapter.ViewHolder) adapter.getView(i, null, null).getTag();
								// One UUID per book links the database row (_Uuid) to the cover
								// file name under img_cover.
								UUID uid = UUID.randomUUID();
								String bookPath = vHollder.bookPath.getText().toString();
								// duplicateBook returns true when the path is not stored yet, and
								// thisProcedureFolder returns true when the path does not start
								// with the app folder path; both must hold.
								if (duplicateBook(bookPath) && thisProcedureFolder(bookPath)) {
									// 单引号转义，防止文件名中的引号破坏SQL
									String sql = "Insert into T_Import_Book_Shelf (_BookPath,_ImportBookName,_Uuid) values ('" + bookPath.replace("'", "''") + "','"
											+ vHollder.bookName.getText().toString().replace("'", "''") + "','"
											+ uid + "')";
									// A failed insert is only logged, and the cover is still
									// written.
									try {
										db.executeUpdate(sql);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (bookPath.endsWith(".epub")) {// 如果格式为epb
										File file = null;
										EpubReader epubReader = new EpubReader();
										FileOutputStream coverOut = null;
										Resource resource = null;
										try {
											// epublib parses the whole book to get its cover; a
											// book without a cover writes no file, and on an
											// exception any file already created is deleted.
											resource = epubReader.readEpub(new FileInputStream(bookPath)).getCoverImage();
											if (resource != null) {
												byte[] data = resource.getData();
												// 将封面图片放到SD卡
												file = new File(SDCardUtil.APP_FORDER_PATH + "/img_cover/" + uid);
												coverOut = new FileOutputStream(file);
												coverOut.write(data, 0, data.length);// 获取图片保存到文件img_cover下
											}
										} catch (Exception e) {
											e.printStackTrace();
											if (file != null) {
												file.delete();
											}
										} finally {
											if (coverOut != null) {
												try {
													coverOut.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
											if (resource != null) {
												resource.close();
											}
										}
									} else if (bookPath.endsWith(".pdf")) {// 如果格式为pdf
										// For PDFs the cover is rendered from the first page
										// instead of being read from the file.
										putBitmapToSDcard(uid, bookPath);
									}
								}
							}
						}
						return null;
					}

					// Runs on the UI thread after the loop; it always opens
					// ReaderSpaceTableActivity, whatever number of inserts succeeded.
					protected void onPostExecute(Void result) {
						importDialog.dismiss();
						ebookActivity.startActivityProcess(ReaderSpaceTableActivity.class, null);
					};

				}.execute();
			} else {
				Toast.makeText(getApplicationContext(), "请选择要导入的书籍！", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "查询选择书籍进行导入！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 	导入  PDF  
	 */
	private void importPdfBook() {
		rankDialog = showProgressDialog("数据查询中...");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 检查是否存在SD卡
					// When isMeiZu is true, the media store query is skipped and the directory
					// walk runs straight away, with system paths excluded.
					boolean isMeiZu = (Build.MANUFACTURER.equals("Meizu"));
					if (!isMeiZu) {
						if (bookName != null) {
							bookName = null;
						}
						bookName = new ArrayList<Map<String, Object>>();
						
						long startTime = System.currentTimeMillis();
						// Returns false only when the query throws; an empty result still counts
						// as found, so the walk does not run.
						boolean found = getFileName(".pdf");
						// Logs the elapsed time in seconds; 1500 ms prints 1.5.
						MyLog.i("BookImportActivity", "time:" + (System.currentTimeMillis()-startTime) / (float)1000);
						
						if (!found) {
							// The walk starts from the parent of the external storage directory,
							// so sibling mount points are searched too; bookName is started fresh
							// before it.
							File path = Environment.getExternalStorageDirectory().getParentFile();
							files = path.listFiles();
							if (bookName != null) {
								bookName = null;
							}
							bookName = new ArrayList<Map<String, Object>>();
							getFileName(files, ".pdf", isMeiZu);
						}
					}else {
						File path = Environment.getExternalStorageDirectory().getParentFile();
						files = path.listFiles();
						if (bookName != null) {
							bookName = null;
						}
						bookName = new ArrayList<Map<String, Object>>();
						getFileName(files, ".pdf", isMeiZu);
					}
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				rankDialog.dismiss();
				// Runs on the UI thread, so the adapter and views can be changed here.
				pdfClick(files, bookName);
			};

		}.execute();
	}

	/**
	 * 	导入  EPUB  
	 */
	private void importEpubBook() {
		rankDialog = showProgressDialog("数据查询中...");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 检查是否存在SD卡
					boolean isMeiZu = (Build.MANUFACTURER.equals("Meizu"));  // 手机的 品牌 是否为 魅族
					if (!isMeiZu) {

						if (bookName != null) {
							bookName = null;
						}
						bookName = new ArrayList<Map<String, Object>>();
						
						// Same strategy as importPdfBook: the media store first, and the walk only
						// if the query throws.
						boolean found = getFileName(".epub");
						if (!found) {
							File path = Environment.getExternalStorageDirectory().getParentFile();
							files = path.listFiles();
							if (bookName != null) {
								bookName = null;
							}
							bookName = new ArrayList<Map<String, Object>>();
							// listFiles returns null when the directory cannot be listed;
							// getFileName also ignores a null array.
							if (files != null) {
								getFileName(files, ".epub", isMeiZu);
							}
						}
					} else {
						File path = Environment.getExternalStorageDirectory().getParentFile();
						files = path.listFiles();
						if (bookName != null) {
							bookName = null;
						}
						bookName = new ArrayList<Map<String, Object>>();
						if (files != null) {
							getFileName(files, ".epub", isMeiZu);
						}
					}
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				rankDialog.dismiss();
				// Shows the EPUB result list on the UI thread after the scan.
				epubClick(files, bookName);
			};

		}.execute();
	}

	/**
	 * 	PDF  的   查找
	 * @param files  文件
	 * @param bookName  书籍名称
	 */
	public void pdfClick(File[] files, ArrayList<Map<String, Object>> bookName) {
		// bookName is replaced by the background task; if the storage was not mounted it keeps the
		// previous list, or the empty initial list on the first scan.
		tv.setText("共搜到" + bookName.size() + "本PDF书籍");
		// A new adapter is made on each scan over the current bookName list.
		if (adapter != null) {
			adapter = null;
		}
		adapter = new CheckboxAdapter(ebookActivity, bookName, ShowConstant.displayWidth, ShowConstant.displayHeight, textSizedp);
		bookList.setAdapter(adapter);
		bookList.setItemsCanFocus(false); // 禁止ListView改变焦点,复用,防止重复选定Item
		bookList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A row tap toggles that row's checkbox and stores the new state in the static isSelected
		// map at the same position, where importButtonClick looks for it.
		bookList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckboxAdapter.ViewHolder vHollder = (CheckboxAdapter.ViewHolder) view.getTag();
				vHollder.cBox.toggle();
				CheckboxAdapter.isSelected.put(position, vHollder.cBox.isChecked());
			}
		});
		// The result area becomes visible only once the list has been filled.
		mImport_seek_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * 	EPUB    查找
	 * @param files  文件名称
	 * @param bookName  书籍名称
	 */
	public void epubClick(File[] files, ArrayList<Map<String, Object>> bookName) {
		tv.setText("共搜到" + bookName.size() + "本EPUB书籍");
		if (adapter != null) {
			adapter = null;
		}
		adapter = new CheckboxAdapter(ebookActivity, bookName, ShowConstant.displayWidth, ShowConstant.displayHeight, textSizedp);
		bookList.setAdapter(adapter);
		bookList.setItemsCanFocus(false); // 禁止ListView改变焦点,复用,防止重复选定Item
		bookList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The line divider set here stays on the list for later scans, since pdfClick does not
		// reset it.
		bookList.setDivider(getResources().getDrawable(R.drawable.line));
		bookList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckboxAdapter.ViewHolder vHollder = (CheckboxAdapter.ViewHolder) view.getTag();
				vHollder.cBox.toggle();
				CheckboxAdapter.isSelected.put(position, vHollder.cBox.isChecked());
			}
		});
		mImport_seek_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * 文件检索
	 * @param files
	 * @param type 文件类型
	 * @return  void
	 */
	private void getFileName(File[] files, String type, boolean isMeiZu) {
		// Depth-first walk; a null array, as returned for an unreadable directory, adds nothing.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					MyLog.i("x0x0x0x0xx0x0xx1", file.getPath());
					// With isMeiZu set, directories whose paths start with /acct, /dev, /proc,
					// /sys or /system are not entered.
					if (isMeiZu) {
						if (!(file.getPath().startsWith("/acct") || file.getPath().startsWith("/dev") || file.getPath().startsWith("/proc")
								|| file.getPath().startsWith("/sys") || file.getPath().startsWith("/system"))) {
							// Directories whose path contains the app folder path anywhere, or
							// that cannot be read, are skipped.
							if (file.getPath().indexOf(SDCardUtil.APP_FORDER_PATH) == -1&&file.canRead()) {
								getFileName(file.listFiles(), type, isMeiZu);
							}
						}
					} else {
						if (file.getPath().indexOf(SDCardUtil.APP_FORDER_PATH) == -1&&file.canRead()) {
							getFileName(file.listFiles(), type, isMeiZu);
						}
					}
				} else {
					String fileName = file.getName();
					// A case-sensitive suffix match: "Book.PDF" does not match ".pdf".
					if (fileName.endsWith(type)) {
						String filePath = file.getPath();
						long fileSize = file.length(); // 获取文件大小

						MyLog.i("x0x0x0x0xx0x0xx0", filePath);

						Map<String, Object> map = new HashMap<String, Object>();
						String size;
						// More than 1024 whole KB gives M, more than 1024 bytes gives K, and
						// anything else gives B; 5,242,880 gives 5M, exactly 1,048,576 gives
						// 1024K, 2048 gives 2K, and 1024 gives 1024B.
						if ((fileSize / 1024L) > 1024) {
							int sizetmp = (int) fileSize / 1024 / 1024;
							size = sizetmp + "M";
						} else if (fileSize > 1024) {
							int sizetmp = (int) fileSize / 1024;
							size = sizetmp + "K";
						} else if (((fileSize / 1024L) / 1024L) > 1024) {
							int sizetmp = ((int) fileSize / 1024) / 1024 / 1024;
							size = sizetmp + "G";
						} else {
							size = fileSize + "B";
						}
						// Cuts at the last dot, so "a.b.pdf" becomes "a.b".
						map.put("Name", fileName.substring(0, fileName.lastIndexOf(".")));
						map.put("Path", filePath);
						map.put("Size", size);
						bookName.add(map);
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param type 文件类型
	 * @return  查询成功  返回  true
	 */

	private boolean getFileName(String type) {
		String FileColumns_ID = "_id";
		String FileColumns_DATA = "_data";
		String FileColumns_SIZE = "_size";

		String[] projection = { FileColumns_ID, FileColumns_DATA, FileColumns_SIZE };
		Cursor cursor = null;
		try {
			// Queries the media store's external files table for _data ending in type and not
			// starting with the app folder path, sorted by path.
			cursor = getContentResolver().query(Uri.parse("content://media/external/file"), projection, FileColumns_DATA + " like ? and " + FileColumns_DATA + " not like ?",
					new String[] { "%" + type, SDCardUtil.APP_FORDER_PATH + "%" }, FileColumns_DATA);
		} catch (Exception e) {
			MyLog.e("BookImportActivity", "e:" + e);
			// False here makes the caller fall back to the directory walk.
			return false;
		}
		MyLog.e("BookImportActivity", "cursor:" + cursor);
		// A null or empty cursor still leads to true, so no walk follows.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int dataindex = cursor.getColumnIndex(FileColumns_DATA);
				int sizeindex = cursor.getColumnIndex(FileColumns_SIZE);
				do {
					String path = cursor.getString(dataindex);
					long fileSize = cursor.getLong(sizeindex);
					Map<String, Object> map = new HashMap<String, Object>();
					String size;
					// Same size labels as the directory walk, but using the _size column stored by
					// the media store.
					if ((fileSize / 1024L) > 1024) {
						int sizetmp = (int) fileSize / 1024 / 1024;
						size = sizetmp + "M";
					} else if (fileSize > 1024) {
						int sizetmp = (int) fileSize / 1024;
						size = sizetmp + "K";
					} else if (((fileSize / 1024L) / 1024L) > 1024) {
						int sizetmp = ((int) fileSize / 1024) / 1024 / 1024;
						size = sizetmp + "G";
					} else {
						size = fileSize + "B";
					}
					// The name is the file name with the extension cut off, using the length
					// of type, since the query matched the path ending in it.
					map.put("Name", path.substring(path.lastIndexOf("/") + 1, path.length() - type.length()));
					map.put("Path", path);
					map.put("Size", size);
					bookName.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return true;
	}

	// 重复添加书籍判断
	private boolean duplicateBook(String bookPath) {
		List<Map<String, Object>> importList = null;
		boolean temp = false;
		// Loads every stored path on each call, so importing n books runs n full queries.
		String sql = "select _BookPath from T_Import_Book_Shelf";
		try {
			importList = db.queryList(sql);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// If the query throws, the book is treated as not importable.
		if (importList.size() > 0) {
			for (int i = 0; i < importList.size(); i++) {
				// Reads the key "_BOOKPATH", in upper case, from each row map and needs an exact
				// string match.
				if (importList.get(i).get("_BOOKPATH").toString().equals(bookPath)) {
					return false;
				}else {
					temp = true;
				}
			} 
			// Any row equal to bookPath has already returned false, so reaching this line means
			// the path is new; an empty table also gives true.
			return temp;
		}else {
			return true;
		}
	}

	// 判断路径是否为本程序的文件夹
	private boolean thisProcedureFolder(String bookPath) {
		boolean result = false;
		// False only when the path is longer than 30 characters and its first 30 characters equal
		// APP_FORDER_PATH; shorter paths always pass.
		if (bookPath.length() > 30) {
			if (!SDCardUtil.APP_FORDER_PATH.equals(bookPath.substring(0, 30))) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back first closes the format chooser; only a second press leaves the activity and opens
		// MyTabController with TAB set to 111.
		if(mImport_button_layout.getVisibility() == View.VISIBLE){
			mImport_button_layout.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
			Bundle bundle = new Bundle();
			bundle.putInt("TAB", 111);
			startActivityProcess(MyTabController.class, bundle);
			overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
		}
	}

	/**
	 * 将PDF首页生成的bitmap保存到SDCard上
	 */
	private void putBitmapToSDcard(UUID uid, String bookPath) {

		ByteArrayOutputStream byteOut = null;
		FileOutputStream pngOut = null;
		try {
			MuPDFCore core = new MuPDFCore(bookPath);
			// A fixed 150x200 bitmap; drawPage renders page 0 to fill the whole of it.
			Bitmap	bitmap = Bitmap.createBitmap(150, 200, Config.ARGB_8888);
			byteOut = new ByteArrayOutputStream();
			// The output file is named by the book's UUID, matching the _Uuid column of the
			// inserted row.
			pngOut = new FileOutputStream(new File(SDCardUtil.APP_FORDER_PATH + "/img_cover/" + uid));

			// countPages is called before drawPage; the count it returns is not used.
			core.countPages();
			core.drawPage(0, bitmap, 150, 200, 0, 0, 150, 200);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(CompressFormat.PNG, 100, byteOut);
			byte[] buffer = byteOut.toByteArray();
			pngOut.write(buffer);
			core.onDestroy();
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (byteOut != null) {
					byteOut.close();
				}
				if (pngOut != null) {
					pngOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; case 11 matches the id given to the return button in initTitle.
		switch (v.getId()) {

		case R.id.rightbutton:
			mImport_button_layout.setVisibility(View.VISIBLE);
			break;

		case R.id.impot:
			importButtonClick();
			break;

		case R.id.pdf:
			((TextView)findViewById(R.id.noneimport)).setVisibility(View.GONE);
			mImport_button_layout.setVisibility(View.GONE);
			importPdfBook();
			break;
		case R.id.epub:
			((TextView)findViewById(R.id.noneimport)).setVisibility(View.GONE);
			mImport_button_layout.setVisibility(View.GONE);
			importEpubBook();
			break;

		case R.id.import_cancle:
			mImport_button_layout.setVisibility(View.GONE);
			break;
		case 11:
			onBackPressed();
			break;
		default:
			break;
		}
	}

}

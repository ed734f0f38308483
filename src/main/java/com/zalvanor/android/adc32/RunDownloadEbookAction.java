/*
 * Downloads an ebook one package at a time over a single socket, appends each package's payload to
 * a temporary .US file in the app's downloads folder, and records progress in
 * T_Reader_Space_Download. doAction takes the task's progress from the bundle, confirms the task
 * is still active, then calls downloadPackage in a loop until it reports completion, removal, an
 * error or a pause. The two methods share state through currentPackageIndex, ebookFileLength,
 * packageCount and isPause: each response updates these fields and the next request sends them
 * back. After the last package the file is opened with Ebook2 and the shelf row gets the book's
 * type. The content is then processed according to that type, and the task is marked status 2.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DESUtil;
import com.mivizo.android.common.FileUtil;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.NetStatus;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.EbookFilterListener;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.ebook55.Ebook2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

/**
 * 下载电子书  Action
 */
public class RunDownloadEbookAction extends ADCAction
{
	public final static String KEY_PACKAGECOUNT = "packageCount";              // 数据包总数
	public final static String KEY_RECIEVECOUNT = "recieveCount";              // 当前数据包序号
	public final static String KEY_FILELENGTH = "fileLength";                  // 文件总长度
	public final static String KEY_EBOOK_ID = "ebookId";                       // 书架ID
	public final static String KEY_READER_ID = "readerId";                     // 读者ID
	
	/**
	 * Package number sent in each request. It starts from the bundle, moves to the server's index
	 * after each stored package, and goes back to 0 when the sequence breaks.
	 */
	private int currentPackageIndex = 0;
	/**
	 * Total length sent back to the server. It is refreshed from offset 132 of each accepted
	 * response.
	 */
	private int ebookFileLength = 0;
	private int packageCount = 0;
	private DBFactory dbFactory = null;
	private int ebookId = 0;
	/**
	 * Set by downloadPackage when the task row's status is neither 0 nor 1. The loop in doAction
	 * then stops at its next check and the completion steps are skipped.
	 */
	private boolean isPause = false;
	private String bookName = "没有获取到书名";
	private boolean isDownload = true;
	private EbookDownloadService ebookDownloadService = new EbookDownloadService();
	

	public RunDownloadEbookAction(Context context)
	{
		super(context);
	}
	
	/**
	 * Returns the shared actionResult. If an exception is thrown outside downloadPackage's own
	 * catch, the database is closed and returnMessage holds the exception's message.
	 */
	@Override
	public ActionResult doAction(Bundle bundle)
	{
		MyLog.d("download", "doAction");
		dbFactory = getDBFactory();

		try
		{
			packageCount = bundle.getInt(KEY_PACKAGECOUNT);
			currentPackageIndex = bundle.getInt(KEY_RECIEVECOUNT);
			ebookFileLength = bundle.getInt(KEY_FILELENGTH);
			ebookId = bundle.getInt(KEY_EBOOK_ID);
			
			// Temporary file that packages are appended to; for example, ebookId 42 gives
			// downloads/42.US.
			String path = SDCardUtil.APP_FORDER_PATH + "/downloads/" + ebookId + ".US";
			SocketHandler sh = new SocketHandler();
			// One socket is opened per call and reused for every package request.
			sh.openSocket();
			
			//查看下载状态  是否继续下载
			if(dbFactory.getCount("T_Reader_Space_Download", "_ID", "_ID=" + ebookId + " and _Status in (0,1)") == 0)
			{
				// Only rows with status 0 or 1 count as active tasks. If there is none, the action
				// ends through the catch with this message.
				throw new Exception("不存在电子书" + ebookId + "的下载任务");
			}
			
			//查询书名
			String sqlBook = "select _Name from T_Reader_Space_Shelf where _ID="+ebookId;
			Map<String, Object> mapBook = dbFactory.queryMap(sqlBook);
			if(mapBook!=null)
			{
				bookName =  (String)mapBook.get("_NAME");
			}
			else
			{
				throw new Exception("没有找到电子书  " + ebookId + "的书名");
			}
			MyLog.d("download", "下载的书籍 = " + bookName + "  ebookId =" 
					+ ebookId);
			
			boolean completed = false;
			// The reader's id and password go into every package request.
			Reader reader = sdu.getLatestLoginReader();
			while(true)
			{
				// Checked before each request. Lost network, or a pause flagged by the previous
				// package, ends the loop without completion.
				if(!NetStatus.netOk||isPause)
				{
					break;
				}
				// Checked again on every round, so a task that has been deleted or moved out of
				// status 0/1 stops the download.
				if(dbFactory.getCount("T_Reader_Space_Download", "_ID", "_ID=" + ebookId + " and _Status in (0,1)") == 0)
				{
					sh.closeSocket();
					break;
				}
				
				isDownload = ebookDownloadService.isDownLoad();
				
				// When the service reports that downloads are not allowed, all active tasks are
				// set to status 5. A toast is then shown from a new thread that prepares its own
				// Looper, because Toast needs a Looper thread.
				if(!isDownload)
				{
					String sql = "update T_Reader_Space_Download set"
				    + " _Status = " + 5 
				    + " where _Status in (0, 1)";
					dbFactory.executeUpdate(sql);
					new Thread(new Runnable(){
						public void run() 
						{
							 Looper.prepare();
							 Toast.makeText(getContext(), "已设置3G网络不允许下载",Toast.LENGTH_SHORT).show();
						     Looper.loop();
						}
					}).start();
				}
				// Flag values: 1 means the last package was stored; 2 means the server reports the
				// data does not exist; 3 means a network or other error; 4 means the sequence
				// broke and was reset; 0 means a package was stored (or skipped by a pause) and
				// more remain.
				int flag = downloadPackage(dbFactory,reader.userId,reader.userPwd,ebookId,path,sh);
				if(flag==1)
				{
					completed = true;
					sh.closeSocket();
					break;
				}
				else if(flag==2)
				{   
					// On flag 2, both the download task and its shelf entry are removed.
					String sql="delete from T_Reader_Space_Download where _ID="+ebookId;    // 删除下载表中的数据
					String sql2="delete from T_Reader_Space_Shelf where _ID="+ebookId;   //  删除书架表中的数据
					dbFactory.executeUpdate(sql);
					dbFactory.executeUpdate(sql2);
					sh.closeSocket();
					break;
				}
				else if(flag==3)
				{
					sh.closeSocket();
					break;
				}
				else if(flag==4)
				{
					
				}
				else 
				{
					// Any other flag, in practice 0, calls show and loops for the next package.
					ebookDownloadService.show();
				}
			}
			
			// Called on every exit from the loop.
			ebookDownloadService.noShow();
			// 如果没被下载停止，表示下载完成
			if(!isPause && completed)
			{
				// Reached only when the last package was stored and no pause was flagged.
				Ebook2 ebook2 = new Ebook2();
				
				// 解析文件时更新转换进度
				
				ebook2.setEbookFilterListener(new EbookFilterListener(){
					// Records parse progress; for example, page 3 of 10 writes _ConverIndex=3 and
					// _ConvertLength=10, but only on rows with status 6. Failures are printed and
					// ignored so parsing goes on.
					public void doFilter(long currentParsePage,long allpage)
					{
						try
						{
							String sqlConvert = "update T_Reader_Space_Download set"
								    							+ " _ConverIndex=" + currentParsePage 
								    							+ ",_ConvertLength=" + allpage+ " ";
						    sqlConvert += "where _ID=" + ebookId + " and _Status=6";
						    dbFactory.executeUpdate(sqlConvert);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				
				// Opening the file sets type, freeReadCountBefore and freeReadCount, which the
				// shelf update below uses.
				ebook2.open(path);
				
				
				
				String sql = "update T_Reader_Space_Shelf set";
			    								sql += " _ExtendNameType=" + ebook2.type + ",";
			    								sql += " _FreeReadCountBefore=" + ebook2.freeReadCountBefore + ",";
			    								sql += "_FreeReadCount=" + ebook2.freeReadCount + " ";
			    					sql += "where _ID=" + ebookId;
			    					
				
				dbFactory.executeUpdate(sql);
				
				
				String usFilePath = SDCardUtil.APP_FORDER_PATH + "/downloads/" + ebookId + ".US";
				// Types 1 and 2 differ only in output folder and extension. The output is passed
				// to DESUtil.encryptionFile, _isDes is set to 0, and the .US file is deleted.
				if(ebook2.type == 1)
				{
					ebook2.fliter_PDF_Or_EPUB_File(SDCardUtil.APP_FORDER_PATH + "/downloads/PDF/" + ebookId + ".pdf");
					DESUtil desUtil = new DESUtil();
					desUtil.encryptionFile(SDCardUtil.APP_FORDER_PATH + "/downloads/PDF/" + ebookId + ".pdf");
					String desSql = "update T_Reader_Space_Shelf set";	
										desSql += " _isDes=" + 0;	
										desSql += "  where _ID=" + ebookId;	
					dbFactory.executeUpdate(desSql);
					FileUtil.delFolder(usFilePath);
					
					new Thread(new Runnable(){
						public void run(){  
							 Looper.prepare();
							 Toast.makeText(getContext(), bookName+"  下载完成",Toast.LENGTH_LONG).show();
						     Looper.loop();
						}
					}).start();
				}
				else if(ebook2.type == 2)
				{
					ebook2.fliter_PDF_Or_EPUB_File(SDCardUtil.APP_FORDER_PATH + "/downloads/EPUB/" + ebookId + ".epub");
					DESUtil desUtil = new DESUtil();
					desUtil.encryptionFile(SDCardUtil.APP_FORDER_PATH + "/downloads/EPUB/" + ebookId + ".epub");
					String desSql = "update T_Reader_Space_Shelf set";	
	  													desSql += " _isDes=" + 0;	
	  													desSql += "  where _ID=" + ebookId;	
					dbFactory.executeUpdate(desSql);
					FileUtil.delFolder(usFilePath);
					new Thread(new Runnable(){
						public void run(){  
							 Looper.prepare();
							 Toast.makeText(getContext(), bookName+"  下载完成",Toast.LENGTH_LONG).show();
						     Looper.loop();
						}
					}).start();
				}
				else if(ebook2.type == 0)
				{
					// Type 0 keeps the raw file: it is copied to downloads/US/<id>/1.US, creating
					// the folder first, and the .US file stays in place.
					File file = new File(SDCardUtil.APP_FORDER_PATH + "/downloads/US/" + ebookId); 
					if(!file.exists())
					{
						file.mkdirs();
					}
					SDCardUtil sdCardUtil = new SDCardUtil();
					sdCardUtil.copyFile(path, SDCardUtil.APP_FORDER_PATH + "/downloads/US/" + ebookId + "/1.US");
					new Thread(new Runnable(){
						public void run(){  
							 Looper.prepare();
							 Toast.makeText(getContext(), bookName+"  下载完成",Toast.LENGTH_LONG).show();
						     Looper.loop();
						}
					}).start();
					
				}
				
				
				ebook2.close();
				
				
				// Status 2 is written only after the type-specific handling has finished.
				String sql9 = "update T_Reader_Space_Download set _Status=2"  + " where _ID=" + ebookId;
				dbFactory.executeUpdate(sql9);
				
			}
			
			
			
			dbFactory.close();
		}
		catch (Exception e)
		{
			dbFactory.close();
			// String.valueOf turns a null message into the text "null".
			actionResult.returnMessage = String.valueOf(e.getMessage());
		}
		
		return actionResult;
		
	}
	
	/**
	 * @param dbFactory
	 * @param userId  用户ID
	 * @param userPwd 
	 * @param ebookId
	 * @param path
	 * @param sh
	 * @return  1 表示 下载完成
	 * @throws Exception
	 */
	private int downloadPackage(DBFactory dbFactory,String userId,String userPwd,int ebookId,String path,SocketHandler sh)throws Exception
	{		
		// Declared outside the try so the catch can close the file if a write fails.
		RandomAccessFile raf = null;
		// Values 2, 3 and 4 are assigned before any later throw, so the catch keeps them. Only a
		// flag still at 0 becomes 3 in the catch.
		int flag=0;
		try
		{
			// Body fields in order, with fixed widths: Android id 36, user id 64, MD5 of the
			// password 32, action id 4, four one-byte version parts, then ebook id, file length
			// and current index at 4 bytes each.
			ByteBuffer req = new ByteBuffer(4);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);						// Android平台ID
			req.addBodyStringValue(userId, 64);          // 登录ID            userId  登陆id
			req.addBodyStringValue(MD5.getMD5Encode(userPwd), 32);		// 密码        userPwd 登陆密码
			req.addBodyIntegerValue(92400, 4);				// 动作ID
			req.addBodyIntegerValue(IdDataUtil.ClientVersion[0], 1);  // 主版本号
			req.addBodyIntegerValue(IdDataUtil.ClientVersion[1], 1);  // 次版本号
			req.addBodyIntegerValue(IdDataUtil.ClientVersion[2], 1);  // 修改版本号
			req.addBodyIntegerValue(IdDataUtil.ClientVersion[3], 1);  // 编译版本号
			req.addBodyIntegerValue(ebookId, 4);           // 电子书ID      
			req.addBodyIntegerValue(ebookFileLength, 4);   // 电子书文件長度   
			req.addBodyIntegerValue(currentPackageIndex, 4);   // 当前数据包序号  
			
		  
			// A null reply sets flag 3 before throwing, so the method returns 3.
			ByteData data = sh.sendByteArray2(req.toByteArray());
			if(data == null)
			{
				flag=3;
				throw new Exception("网络连接异常");
			}
			// The return code is read from offset 48 and kept on actionResult for the caller.
			actionResult.returnCode = data.getInteger(48, 4);
			
			// Flag 2 is set before the non-zero-code throw, so the catch returns 2 instead of 3.
			if(SocketHandler.getResultMessage(actionResult.returnCode).equals("请求下载的数据在服务器上不存在"))
			{
					flag=2;
			}
			if(actionResult.returnCode != 0)
			{
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			
			// Total package count is at offset 116; this package's index is at 120.
			packageCount = data.getInteger(116, 4);
			int tempPackageIndex = data.getInteger(120, 4);
			
			// Index 1 means a fresh start, so any .US, PDF or EPUB files left for this book are
			// removed first.
			if(tempPackageIndex == 1)
			{
				deleteTempEbookFile(ebookId, userId);
			}
			
			// 比较已下载的包序号和数据库中的包序号 
			// 查询是否被暂停
			Map<String, Object> mapIndex = dbFactory.queryMap("select _RecieveCount,_Status from T_Reader_Space_Download where _ID=" + ebookId);
			// A status other than 0 or 1 sets isPause. The package is then not written, the method
			// returns 0, and the loop exits at its next check.
			int status=Integer.parseInt((String)mapIndex.get("_STATUS"));
			if(status!=0&&status!=1)
			{
				isPause=true;
			}
			  
			int checkIndex=Integer.parseInt((String)mapIndex.get("_RECIEVECOUNT"));
			//如果不连续  则删除文件 加载任务表  重新执行下载
			if(tempPackageIndex!=checkIndex+1)
			{   
				deleteFile(path);
				String sql = "update T_Reader_Space_Download set ";
									  		sql += "_PackageCount=0,";
									  		sql += "_RecieveCount=0,";
									  		sql += "_Status=1, ";
									  		sql += "_FileLength=0";
									  		sql += " where _ID=" + ebookId;
									  		dbFactory.executeUpdate(sql);
				currentPackageIndex=0;
				flag=4;
			}
			//正在下载,状态正常
			else
			{
				// Pause表示  忽略中间包数据
				if(!isPause)
				{
					ebookFileLength = data.getInteger(132, 4);
					int dataLength = data.getInteger(136, 4);
					int responseLength = data.getByteArray().length;
					// The payload starts at offset 140 and must fit in the bytes after it; for
					// example, a 1140-byte response allows at most 1000.
					if(dataLength < 0 || dataLength > responseLength - 140)
					{
						throw new Exception("数据包长度错误");
					}
					ByteData bitByte = data.getByteData(140, dataLength);
					   
					currentPackageIndex = tempPackageIndex;
					
					File file = new File(path);
					raf = new RandomAccessFile(file, "rw");
					// Seeks to the current end so each package is appended. Package order is
					// guaranteed by the index check above.
					raf.seek(file.length());
					raf.write(bitByte.getByteArray());
					raf.close();
					
					
					// Progress is written only after the append, so _RecieveCount matches the
					// packages actually in the file.
					String sql = "update T_Reader_Space_Download set ";
		 	  		sql += "_PackageCount=" + packageCount + ",";
		 	  		sql += "_RecieveCount=" + currentPackageIndex + ",";
		 	  		sql += "_Status=1, ";
		 	  		sql += "_FileLength=" + ebookFileLength + " ";
		 	  		sql += " where _ID=" + ebookId;
				 	dbFactory.executeUpdate(sql);
			 	  		
				 	// Complete when the stored index equals packageCount. The > 0 guard stops a
				 	// 0-of-0 reply from counting as complete.
				 	if(currentPackageIndex == packageCount && currentPackageIndex > 0)
				 	{
				 		return 1;
				 	}
				 	else
				 	{
				 		flag=0;
				 	}
				}
			}
		}
		catch (Exception e)
		{
			if(raf != null)
			{
				try 
				{
					raf.close();
				} 
				catch (IOException e1) 
				{
					
				}
			}
			
			MyLog.e(RunDownloadEbookAction.class.getSimpleName(), "下载电子书文件出错", e);
			// An error while flag is still 0 becomes 3, which ends the download. A flag set
			// earlier is kept.
			if(flag == 0)
			{
				flag = 3;
			}
		}	
		return flag;
	}
	
	/**
	 * Removes this book's .US, PDF and EPUB files at the same paths doAction writes to.
	 */
	private void deleteTempEbookFile(int ebookId, String userId)
	{
		String pathUS = SDCardUtil.APP_FORDER_PATH + "/downloads/" + ebookId + ".US";
		String pathPDF = SDCardUtil.APP_FORDER_PATH + "/downloads/PDF/" + ebookId + ".pdf";
		String pathEpub = SDCardUtil.APP_FORDER_PATH + "/downloads/EPUB/" + ebookId + ".epub";
		deleteFile(pathUS);
		deleteFile(pathPDF);
		deleteFile(pathEpub);
	}
	
	/**
	 * First tries File.delete. If the file still exists, it runs rm -r on the path and destroys
	 * the process right after starting it. Errors from each step are logged and then swallowed.
	 */
	private void deleteFile(String path)
	{
		// 通常方式   复位下载文件
		try
		{
			File file = new File(path);
			if(file.exists())
			{
				file.delete();
			}
		}
		catch (Exception e)
		{
			MyLog.e(RunDownloadEbookAction.class.getSimpleName(), "通常方式    复位下载文件出错", e);
		}
		
		// 执行操作系统级别删除文件  复位下载文件
		Process p = null; 
		try
		{
			File file = new File(path);
			if(file.exists())
			{
				String cmd = "rm -r " + path;
				p = Runtime.getRuntime().exec(cmd);
				p.destroy();
			}
		}
		catch (Exception e)
		{
			if(p != null)
			{
				p.destroy();
			}
			MyLog.e(RunDownloadEbookAction.class.getSimpleName(), "通常方式    复位下载文件出错", e);
		}
	}
}

/*
 * Parses a binary e-book container through a RandomAccessFile, fills the inherited header fields,
 * page lists and element tables, and copies embedded resources out to files. open must run first.
 * It reads the fixed header and the detail block, then builds the vertical and horizontal page
 * index lists, and it leaves raf open for later random reads. createElemsTable then walks the
 * element offset table and builds resource entries and page and element maps. saveTempResData
 * copies those resources to the app temp folder, while fliter_PDF_Or_EPUB_File copies out one
 * embedded document instead. Every read goes through readInteger and readString, which seek the
 * shared raf, and close releases it.
 */
package com.zalvanor.android.ebook55;

import com.mivizo.android.common.DataUtil;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.app.ebookreader.ZalvanorEbook2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one open RandomAccessFile per instance, and every read seeks it before reading, so calls
 * on the same instance must not interleave across threads.
 */
public class Ebook2 extends ZalvanorEbook2 {
	/**
	 * Opened by open and set to null by close; every readInteger and readString call uses it, so
	 * they need a successful open first.
	 */
	private RandomAccessFile raf = null;
	/**
	 * The file named by the path given to open; close drops the reference.
	 */
	private File file = null;
	/**
	 * Maps a video resource's dataId to the extension read from the book. Only
	 * copyResByteArrayToFile fills it, and only for video, so a caller can rebuild the saved file
	 * name dataId.extension.
	 */
	public HashMap<Integer,String> extNameMap = new HashMap<Integer,String>();
	/**
	 * Set from the two-byte field right after the translator entry in checkDetailInfo; stays 0
	 * until open reaches that point.
	 */
	public int freeReadCountBefore=0;//起始可以免费阅读的页码
	/**
	 * Set from the two-byte field right after the one that fills freeReadCountBefore.
	 */
	public int freeReadCount=0;//结束可以免费阅读的页码
	/**
	 * Reads the header into inherited fields and builds the page index lists. Any failure,
	 * including a missing or unreadable file, is caught and printed, so the caller never sees an
	 * exception. hasEbookOpen is set true only when the whole try block completes. Types 0, 1 and
	 * 2 parse pages; any other type reads only the first five header fields before being marked
	 * open. The page lists are appended to here and not cleared first.
	 */
	public void open(String linkPath) {
		try {
			file = new File(linkPath);
			if (!file.exists())
				throw new Exception("文件" + linkPath + "不存在");
			if (!file.canRead())
				throw new Exception("不具有对文件" + linkPath + "的读取权限");// 检测读取权限
			// The file stays open from here until close, and every header read below seeks within
			// it.
			raf = new RandomAccessFile(file, "rw");
			// 获取头信息，128个字节
			ebookId = readInteger(0, 4, true, true);
			type = readInteger(4, 1, true, true);
			// A 64-byte string fills bytes 5 to 68, ending exactly where the version fields at
			// offset 69 begin.
			originalBookId = readString(5, 64);
			// The detail block's length and start offset come from bytes 92 and 96;
			// checkDetailInfo and fliter_PDF_Or_EPUB_File both find their data from these two
			// values.
			detailLength = readInteger(92, 4, true, true);
			detailStartIndex = readInteger(96, 4, true, true);
			// Type 0 also reads orientation, element table and data fields; types 1 and 2 share
			// the rest of the parse but leave those fields untouched.
			if (type == 0) {
				
				// Runs before the page lists are built; an exception here skips the rest of the
				// try block, so no pages are loaded and hasEbookOpen is not set by this call.
				checkDetailInfo();
				
				// The version combines a two-byte major and a two-byte minor as major*10 + minor,
				// so major 1 and minor 2 give 12.
				int tempMajor = this.readInteger(69, 2, true, true) * 10;
				version = tempMajor+ this.readInteger(71, 2, true, true);
				// Page width and height, then advert width and height, are two-byte fields
				// covering bytes 73 to 80.
				ebookWidth = this.readInteger(73, 2, true, true);
				ebookHeight = this.readInteger(75, 2, true, true);
				advertisingWdith = this.readInteger(77, 2, true, true);
				advertisingHeight= this.readInteger(79, 2, true, true);
				// Both lengths count bytes, not entries. Each entry takes 4 bytes, so a length of
				// 12 means three pages.
				vPageIndexLength = this.readInteger(100, 4, true, true);
				hPageIndexLength = this.readInteger(104, 4, true, true);
				pageIndexStartIndex = this.readInteger(108, 4, true, true);
				boolean hasV=vPageIndexLength>0;
				boolean hasH=hPageIndexLength>0;
				// If both lists exist with different lengths, or neither exists, none of these
				// three branches runs and orientationType keeps whatever value it already had.
				if(hasV&&hasH&&vPageIndexLength==hPageIndexLength){
					orientationType=0;// 0 竖屏横屏同时存在 1 仅存在横屏 2 仅存在竖屏
				}
				if(!hasV&&hasH){
					orientationType=1;
				}
				if(hasV&&!hasH){
					orientationType=2;
				}
				// Only the type 0 branch reads the element table's length and start, and
				// createElemsTable depends on them.
				elemsTableLength = this.readInteger(112, 4, true, true);
				elemsTableStartIndex = this.readInteger(116, 4, true, true);
				dataLength = this.readInteger(124, 4, true, true);
				dataStartIndex = this.readInteger(124, 4, true, true);
				
				// Walks the vertical index in 4-byte steps, each a two-byte page element id
				// followed by a two-byte thumbnail icon id. With pageIndexStartIndex 500, the
				// second entry's ids are read at 504 and 506.
				int index = 0;
				// 生成竖屏下的页列表
				while (vPageIndexLength > 0 && index < vPageIndexLength) {
					int pageId = this.readInteger(pageIndexStartIndex + index, 2,true, true);
					int iconId = this.readInteger(pageIndexStartIndex + index + 2,2, true, true);
					// Page and icon ids are added in pairs, so both lists always grow to the same
					// size and logPageList can index them together.
					this.vPageIndexList.add(pageId);
					this.vPageIconList.add(iconId);
					index += 4;// 一个页索引有两个元素组成，所以这里要 加上 4
				}
				// pageCount is first taken from the vertical list and then overwritten below when
				// the horizontal list is non-empty, so a book with both uses the horizontal count.
				if (this.vPageIndexList.size() > 0)
					pageCount = this.vPageIndexList.size();

				index = 0;
				// 生成横屏下的页列表
				while (hPageIndexLength > 0 && index < hPageIndexLength) {
					// Horizontal entries follow straight after the vertical ones, hence the added
					// vPageIndexLength. With 12 vertical bytes, the first horizontal entry sits at
					// pageIndexStartIndex + 12.
					int pageId = this.readInteger(pageIndexStartIndex + vPageIndexLength + index, 2,true, true);
					int iconId = this.readInteger(pageIndexStartIndex+ vPageIndexLength+ index + 2,2, true, true);
					this.hPageIndexList.add(pageId);
					this.hPageIconList.add(iconId);
					index += 4;// 一个页索引有两个元素组成，所以这里要 加上 4
				}
				if (this.hPageIndexList.size() > 0)
					pageCount = this.hPageIndexList.size();
			} else if (type == 1||type == 2) {
				
				// Same detail parse as type 0, again before the page lists, so the free reading
				// range is loaded for all three parsed types.
				checkDetailInfo();
		
				// 获取版本号
				int tempMajor = this.readInteger(69, 2, true, true) * 10;
				version = tempMajor+ this.readInteger(71, 2, true, true);
								// Types 1 and 2 read the same dimension and page index fields as
								// type 0 but never set orientationType or the element table and
								// data fields.
								ebookWidth = this.readInteger(73, 2, true, true);
				ebookHeight = this.readInteger(75, 2, true, true);
				advertisingWdith = this.readInteger(77, 2, true, true);
				advertisingHeight= this.readInteger(79, 2, true, true);
				vPageIndexLength = this.readInteger(100, 4, true, true);
				hPageIndexLength = this.readInteger(104, 4, true, true);
				pageIndexStartIndex = this.readInteger(108, 4, true, true);
				
				// Same 4-byte index walk as in the type 0 branch.
				int index = 0;
				// 生成竖屏下的页列表
				while (vPageIndexLength > 0 && index < vPageIndexLength) {
					int pageId = this.readInteger(pageIndexStartIndex + index, 2,true, true);
					int iconId = this.readInteger(pageIndexStartIndex + index + 2,2, true, true);
					this.vPageIndexList.add(pageId);
					this.vPageIconList.add(iconId);
					index += 4;// 一个页索引有两个元素组成，所以这里要 加上 4
				}
				if (this.vPageIndexList.size() > 0)
					pageCount = this.vPageIndexList.size();
				index = 0;
				// 生成横屏下的页列表
				while (hPageIndexLength > 0 && index < hPageIndexLength) {
					int pageId = this.readInteger(pageIndexStartIndex + vPageIndexLength + index, 2,true, true);
					int iconId = this.readInteger(
							pageIndexStartIndex + vPageIndexLength + index + 2,
							2, true, true);
					this.hPageIndexList.add(pageId);
					this.hPageIconList.add(iconId);
					index += 4;// 一个页索引有两个元素组成，所以这里要 加上 4
				}
				if (this.hPageIndexList.size() > 0)
					pageCount = this.hPageIndexList.size();
				// Only this branch logs the opened id.
				log("打开电子书ebookId=" + ebookId);
			}
			// Reached only if nothing above threw, and also reached for a type outside 0 to 2.
			this.hasEbookOpen = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the detail block. Each field is a one-byte length followed by that many bytes of text,
	 * in this order: book number, publisher, title, series, author, translator. Two two-byte page
	 * numbers come last. sPos always points at the next field, so a field that is not read still
	 * has to be stepped over by its length. Only the free reading range is stored on the object;
	 * publisher, title and author are just logged.
	 */
	private void checkDetailInfo()throws Exception{
		int sPos = detailStartIndex;// 详细信息的起始位置
		
		//书号
		int shuhaoLength = this.readInteger(sPos, 1, true, true);
		// Steps past the length byte and then past the text without reading it. With
		// detailStartIndex 300 and a book number length of 13, the publisher length is read at
		// 314.
		sPos++;
		sPos += shuhaoLength;
		
		//出版社：
		int publishLength = this.readInteger(sPos, 1, true, true);
		// The length is one unsigned byte, so each text field holds at most 255 bytes.
		sPos++;
		String publish = this.readString(sPos, publishLength);
		MyLog.i("sd","出版社："+publish);
		sPos += publishLength;
		
		//书名：
		int bookNameLength = this.readInteger(sPos, 1,true, true);
		sPos++;	
		String bookName = this.readString(sPos, bookNameLength);
		MyLog.i("sd","书名："+bookName);
		sPos += bookNameLength;
		
		//丛书：
		int bieQiLength = this.readInteger(sPos, 1, true, true);
		// The series text is skipped the same way as the book number.
		sPos++;
		sPos += bieQiLength;
		
		//作者
		int compileLength = this.readInteger(sPos, 1, true, true);
		sPos++;
		String compile = this.readString(sPos, compileLength);
		MyLog.i("sd","作者："+compile);
		
		sPos += compileLength;
		
		//翻译
		int translateLength = this.readInteger(sPos, 1, true,true);
		// The translator text is skipped too; the two page numbers follow it directly.
		sPos++;
		sPos += translateLength;
		
		//可以免费阅读的开始页码
		int pageNumber = this.readInteger(sPos, 2, true, true);
		this.freeReadCountBefore=pageNumber;
		sPos+=2;
		MyLog.i("sd","可以免费阅读的开始页码："+pageNumber);
		//可以免费阅读的结束页码
		pageNumber = this.readInteger(sPos, 2, true, true);
		this.freeReadCount=pageNumber;
		sPos+=2;
		MyLog.i("sd","可以免费阅读的结束页码："+pageNumber);
	}

	/**
	 * Locates an embedded document after the detail block and copies it to outpath. The area holds
	 * three blobs, each preceded by a four-byte little-endian length: a small cover, a large
	 * cover, then the document. The covers are stepped over by their lengths. The method relies on
	 * detailStartIndex and detailLength from open. Errors during the copy are printed inside
	 * copyFilterByteArrayToFile and not rethrown.
	 */
	public void fliter_PDF_Or_EPUB_File(String outpath)throws Exception{
		//直到读pdf或epub的长度处
		int tempStartIndex = this.detailStartIndex + this.detailLength;
		
		int pic_1_length = this.readInteger(tempStartIndex, 4, true, true);
		log("pdf或epub书  小封面长度=" + pic_1_length + " 起始位置=" + tempStartIndex);
		// Skips the 4-byte length and the small cover itself. With a detail block at 300 of length
		// 200, the small cover length is read at 500, and a 1000-byte cover moves the next length
		// to 1504.
		tempStartIndex = tempStartIndex + 4 + pic_1_length;
		int pic_2_length = this.readInteger(tempStartIndex, 4, true, true);
		log("pdf或epub书  大封面长度=" + pic_2_length + " 起始位置=" + tempStartIndex);
		// Continuing the example, a 3000-byte large cover read at 1504 puts the document length at
		// 4508.
		tempStartIndex = tempStartIndex + 4 + pic_2_length;
		int pdfOrEbookFileLength = this.readInteger(tempStartIndex, 4, true,true);
		log("pdf或epub书  具体的pdf或eoub文件长度=" + pdfOrEbookFileLength + " 起始位置=" + tempStartIndex);
		
		// The document bytes start right after their own four-byte length field, at 4512 in the
		// example.
		int startIndex =tempStartIndex+4;
		this.copyFilterByteArrayToFile(startIndex, pdfOrEbookFileLength,outpath);
	}
	/**
	 * Copies length bytes, starting at file offset startIndex, to a new file at outpath in 1 MiB
	 * pieces and reports progress to ebookFilterListener when one is set. Any exception is printed
	 * and the output stream closed; nothing is rethrown.
	 */
	private void copyFilterByteArrayToFile(int startIndex, int length,String outpath) {
		FileOutputStream fos = null;
		// Chunk size of 1 MiB (1048576 bytes); lengths up to and including this size are copied
		// with a single read.
		int size = 1024 * 1024;
		long tempPos = startIndex;
		try {
			fos = new FileOutputStream(outpath);
			// A length of exactly 1 MiB takes the else branch.
			if (length > size) {
				while (true) {
					// length shrinks by one chunk on each pass, so the quotient reaches 0 once
					// less than a full chunk remains. For 2.5 MiB, two full chunks are copied and
					// 0.5 MiB is left for the tail below.
					int shang = length / size;
					// In this branch the listener gets the current absolute file offset and the
					// bytes still left. It is called once more on the pass that breaks out, but
					// not after the tail is written.
					if(ebookFilterListener!=null){
						ebookFilterListener.doFilter(tempPos,length);
					}
					if (shang > 0) {
						byte[] buffer = new byte[size];
						//随机读取文件
						raf.seek(tempPos);
						raf.read(buffer);
						//字节流写入临时文件
						fos.write(buffer);
						// tempPos is a long, so the running offset can pass the int range even
						// though startIndex is an int.
						tempPos += size;
						length -= size;
					} else {
						break;
					}
				}
				// length is already below one chunk here, so the remainder equals length; for an
				// exact multiple such as 2 MiB it is 0 and an empty write follows.
				int yushu = length % size;
				byte[] buffer = new byte[yushu];
				raf.seek(tempPos);
				raf.read(buffer);
				fos.write(buffer);
			} else {
				// In this branch the listener gets (0, total) before copying and (total, total)
				// after, so its first argument is a count of bytes done rather than a file offset.
				if(ebookFilterListener!=null){
					ebookFilterListener.doFilter(0,length);
				}
				byte[] buffer = new byte[(int) length];
				raf.seek(tempPos);
				raf.read(buffer);
				fos.write(buffer);
				if(ebookFilterListener!=null){
					ebookFilterListener.doFilter(length,length);
				}
			}
			// Closed here on the success path; the catch below closes it when an exception occurs.
			fos.close();
		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a resource descriptor for a record starting at startIndex. Bytes 0 to 3 hold the type
	 * and id, which the caller has already decoded. Bytes 4 to 14 hold an 11-byte extension
	 * string, bytes 15 to 18 a four-byte little-endian payload length, and the payload starts at
	 * byte 19. Only the location is recorded; no payload bytes are read here.
	 */
	private ResData getResData(int type,int dataId,int startIndex)throws Exception{
		ResData resData=new ResData();
		resData.type=type;
		resData.id=dataId;
		//扩展名比如jpg gif png
		String extName = readString(startIndex+4,11);
		resData.extName=extName;
		
		//数据长度
		int length=readInteger(startIndex+15, 4, true,true);
		resData.length=length;
		
		//数据的起始位置
		int sIndex=startIndex+19;
		// For a record at 1000, the length is read at 1015 and the payload starts at 1019.
		resData.startIndex=sIndex;
		return resData;
	}
	
	
	/**
	 * Debug logging wrapper that prefixes each message with the class name.
	 */
	private void log(Object v){
		MyLog.d("MyLog","[Ebook2] "+v);
	}
	
	/**
	 * Logs each vertical page, then each horizontal page, with its icon id. open fills page and
	 * icon lists in pairs, so the same index is valid in both.
	 */
	public void logPageList() {
		for (int i = 0; i < vPageIndexList.size(); i++) {
			log("第" + (i + 1) + "页" + "  竖屏书页元素 " + vPageIndexList.get(i)+ " 缩略图图标 " + vPageIconList.get(i));
		}
		for (int i = 0; i < hPageIndexList.size(); i++) {
			log("第" + (i + 1) + "页横屏书页元素 " + hPageIndexList.get(i)	+ " 缩略图图标 " + hPageIconList.get(i));
		}
	}
	/**
	* 将所需的各种素材资源文件写入到系统
	*/
	@Override
	public void saveTempResData()throws Exception{
		// Writes the resources found by createElemsTable to
		// APP_FORDER_PATH/temp/res/<ebookId>/image, audio or video. It needs open and
		// createElemsTable to have run first, since it reads the resource tables and the shared
		// raf. The three folders are created when missing; a folder that cannot be made shows up
		// only as a write failure printed by the copy methods.
		File forderImage =new File(SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ebookId+"/image");
		if(!forderImage.exists())forderImage.mkdirs();
		
		File forderAudio =new File(SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ebookId+"/audio");
		if(!forderAudio.exists())forderAudio.mkdirs();
		
		File forderVideo=new File(SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ebookId+"/video");
		if(!forderVideo.exists())forderVideo.mkdirs();
		
		//图片
		Iterator<Integer> it = (Iterator<Integer>) this.resImageTable.getResMap().keySet().iterator();
		// Images go through copyImageByteArrayToFile and are saved under their dataId with no
		// extension.
		while (it.hasNext()) {
			int dataId = it.next();
			ResData image =(ResData) this.resImageTable.getResMap().get(dataId);
			this.copyImageByteArrayToFile(image.startIndex, image.length, "image", image.id);
		}
		
		//声音
		Iterator<Integer> it2 = (Iterator<Integer>) this.resAudioTable.getResMap().keySet().iterator();
		// Audio is saved under its dataId too, because copyResByteArrayToFile appends the
		// extension only for video.
		while (it2.hasNext()) {
			int dataId = it2.next();
			ResData image =(ResData) this.resAudioTable.getResMap().get(dataId);
			this.copyResByteArrayToFile(image.startIndex, image.length, "audio", image.id, image.extName);
		}
		
		//视频
		Iterator<Integer> it3 = (Iterator<Integer>) this.resVideoTable.getResMap().keySet().iterator();
		// Each video file is named dataId.extension, and its extension is recorded in extNameMap.
		while (it3.hasNext()) {
			int dataId = it3.next();
			ResData image =(ResData) this.resVideoTable.getResMap().get(dataId);
				log("cppy video "+image.startIndex+" "+image.length);
				this.copyResByteArrayToFile(image.startIndex, image.length, "video", image.id, image.extName);
		}
	}
	
	/**
	 * Copies one audio or video payload to APP_FORDER_PATH/temp/res/<ebookId>/<type>/<dataId>,
	 * adding ".extName" only when type is "video". Before opening the output, it resolves
	 * dataId.extName against the type folder. Any path that lands outside the folder raises an
	 * IOException, which is caught below, so no file is written. Reading uses the same 1 MiB
	 * chunking as copyFilterByteArrayToFile, and errors are printed, not rethrown.
	 */
	private void copyResByteArrayToFile(int startIndex,int length,String type,int dataId,String extName){
		FileOutputStream fos = null;
		
		int size = 1024 * 1024;
		try {
			long tempPos = startIndex;
			File typeFolder = new File(SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ ebookId + "/" + type);
			String path =SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ ebookId + "/" + type + "/" + dataId;
			// The check always uses the name with the extension, even for audio, whose file is
			// written without one. extName "mp3" gives .../audio/7.mp3 and passes, while an
			// extension like "/../../x" resolves above the folder and fails.
			if(!isInsideFolder(typeFolder, new File(path+"."+extName))){
				throw new IOException("资源文件路径不在目录" + typeFolder.getPath() + "中");
			}
			if(type.equals("video")){
				path+="."+extName;
				//存储视频后缀名
				extNameMap.put(dataId, extName);
			}
			
			// FileOutputStream truncates any existing file at this path.
			fos = new FileOutputStream(path);
			// Full 1 MiB chunks are copied while at least one remains, then a tail of length %
			// size, which is 0 for an exact multiple. Lengths up to 1 MiB use one read.
			if(length>size){
				while(true){
					int shang = length / size;
					if(shang>0){
						byte[] buffer = new byte[size];
						raf.seek(tempPos);
						raf.read(buffer);
						fos.write(buffer);
						tempPos += size;
						length-=size;
					}else{
						break;
					}
				}
				int yushu = length % size;
				byte[] buffer = new byte[yushu];
				raf.seek(tempPos);
				raf.read(buffer);
				fos.write(buffer);
			}else{
				byte[] buffer = new byte[length];
				raf.seek(tempPos);
				raf.read(buffer);
				fos.write(buffer);
			}
			fos.close();
		} catch (Exception e) {
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e1) { }
			}
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Returns true only when target's canonical path lies strictly below folder's canonical path.
	 * The added separator stops a sibling such as video2 from matching video, and a target equal
	 * to the folder itself does not match. getCanonicalPath resolves "." and ".." segments and may
	 * throw IOException, which propagates to the caller.
	 */
	private boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}
	
	/**
	* 将图片资源图片文件从从电子书读取出来，并复制到指定的路径下
	* @param startIndex 从电子书文件的第startIndex位置开始读起
	* @param length 读取文件时的总长度
	* @param type 资源的类型，也是存放文件的子目录名，如image
	* @param dataId 输出文件的文件名
	*/
	private void copyImageByteArrayToFile(int startIndex,int length,String type,int dataId) {
		FileOutputStream fos = null;
		int size = 1024 * 1024;
		try {
			// The whole image is collected in memory and written in one call, so the output file
			// is created only after every read has succeeded. A large image is held twice, once in
			// the stream and once in the array toByteArray returns.
			ByteArrayOutputStream baosFormat = new ByteArrayOutputStream();
			long tempPos = startIndex;
			// Same chunking as the other copy methods: 3 MiB plus 10 bytes gives three full
			// chunks, then a 10-byte tail.
			if (length > size) {
				while (true) {
					int shang = length / size;
					if (shang > 0) {
						byte[] buffer = new byte[size];
						raf.seek(tempPos);
						raf.read(buffer);
						baosFormat.write(buffer);
						// 起始索引指向新的位置，以便读取
						tempPos += size;
						// 如果总长度大于 限定长度，则总长度变成 总长度-限定长度 这样就可以再次均分来进行读取文字
						length -= size;
					} else {
						break;
					}
				}
				// Once the loop ends, length is below one chunk, so this is just the remaining
				// count.
				int yushu = length % size;
				byte[] buffer = new byte[yushu];

				raf.seek(tempPos);
				raf.read(buffer);

				baosFormat.write(buffer);
			} else {
				byte[] buffer = new byte[(int) length];
				raf.seek(tempPos);
				raf.read(buffer);
				baosFormat.write(buffer);
			}
			// The output name is the numeric dataId with no extension, placed in the type folder
			// that saveTempResData created.
			fos = new FileOutputStream(SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ ebookId + "/" + type + "/" + dataId);
			fos.write(baosFormat.toByteArray());
			fos.close();
		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs each non-array entry of map as a key and value pair under the given tag.
	 */
	private void log(Map<String,Object> map,String tag){
		Iterator<String> it=map.keySet().iterator();
		while(it.hasNext()){
			String key=it.next();
			Object value=map.get(key);
			if(value instanceof int[]){
				int[] value2=(int[]) value;
				String s="";
				for(int j=0;j<value2.length;j++){
					s+=value2[j]+",";
				}
			}else{
				MyLog.i("Ebook2", "[tag="+tag+"] 字段="+key+", 值="+value);
			}
		}
	}
	
	/**
	 * Rebuilds all six tables from the element offset table that open located, so it needs open
	 * with a type 0 header for the table offsets. Old tables are cleared and dropped first, so
	 * repeated calls start fresh. Each table entry is 8 bytes: a four-byte offset into the data
	 * area after the table, then a four-byte length. Every record starts with a two-byte type and
	 * a two-byte id, which pick the parser. Read exceptions propagate to the caller.
	 */
	public void createElemsTable()throws Exception{
		if(this.elemsTable!=null){
			this.elemsTable.clear();
			this.elemsTable=null;
		}
		if(this.vPageTable!=null){
			this.vPageTable.clear();
			this.vPageTable=null;
		}
		if(this.hPageTable!=null){
			this.hPageTable.clear();
			this.hPageTable=null;
		}
		if(this.resImageTable!=null){
			this.resImageTable.clear();
			this.resImageTable=null;
		}
		if(this.resAudioTable!=null){
			this.resAudioTable.clear();
			this.resAudioTable=null;
		}
		if(this.resVideoTable!=null){
			this.resVideoTable.clear();
			this.resVideoTable=null;
		}
		this.elemsTable=new ElemsTable();
		this.vPageTable=new VPageTable();
		this.hPageTable=new HPageTable();
		this.resImageTable=new ResImageTable();
		this.resAudioTable=new ResAudioTable();
		this.resVideoTable=new ResVideoTable();
		// A 64-byte table at 2000 puts the data area at 2064, so an entry with offset 100 points
		// at 2164.
		int cacheStartIndex = elemsTableStartIndex + elemsTableLength;// 数据的起始索引 = 索引表的起始索引 + 索引表的长度
		// The table's first 8 bytes are skipped, and the last entry read starts at
		// elemsTableLength - 8. A 40-byte table gives entries at 8, 16, 24 and 32; a table of 8
		// bytes or fewer yields nothing.
		for (int i = 8; i <= (this.elemsTableLength - 8);i += 8) {
			int startIndex = this.readInteger(elemsTableStartIndex + i, 4, true,true);
			int length = this.readInteger(elemsTableStartIndex + i + 4, 4, true,true);
			// Zero-length entries are skipped without touching the data area.
			if(length==0)continue;
			// Type and id fill the first four bytes of every record, which is why each parser
			// below starts its own reads at startIndex + 4.
			int elemType = this.readInteger(cacheStartIndex + startIndex, 2,true, true);
			int elemId = this.readInteger(cacheStartIndex + startIndex + 2, 2,true, true);
			MyLog.i("down","1.22.2|"+elemType);
			// Types 1, 2 and 3 become audio, image and video resource descriptors, 11 is a page,
			// and 12 to 23 are display elements stored in elemsTable by id. Any other type is
			// logged and ignored.
			switch (elemType) {
			//资源图片
			case 2:
				ResData image =this.getResData(elemType, elemId, cacheStartIndex+ startIndex);
				resImageTable.addResData(elemId, image);
				break;
			case 1:
				ResData audio =this.getResData(elemType, elemId, cacheStartIndex+ startIndex);
				this.resAudioTable.addResData(elemId, audio);
				break;
			case 3:
				ResData video =this.getResData(elemType, elemId, cacheStartIndex+ startIndex);
				this.resVideoTable.addResData(elemId, video);
				break;
			//横竖屏杂志的书页
			case 11:
				PageElem pageElem = this.getPageElem(cacheStartIndex + startIndex, elemId);
				// Pages are keyed by the elemId stored in the record's map, the same id read
				// above.
				int orientation=(Integer) pageElem.get("orientation");
				int pageId=(Integer) pageElem.get("elemId");
				// A page whose orientation is neither 0 nor 1 is added to neither table.
				if(orientation==0){//竖屏
					vPageTable.addPage(pageId, pageElem);
				}else if(orientation==1){//横屏
					hPageTable.addPage(pageId, pageElem);
				}
				break;
			case 12:
				WindowElem windowElem = this.getWindowElem(cacheStartIndex
						+ startIndex, elemId);
				this.elemsTable.addElem(elemId, windowElem);
				break;
			case 13:
				TextElem textElem = this.getTextElem(cacheStartIndex
						+ startIndex, elemId);
				this.elemsTable.addElem(elemId, textElem);
				break;
			case 14:
				ImageElem imageElem = this.getImageElem(cacheStartIndex
						+ startIndex, elemId);
				this.elemsTable.addElem(elemId, imageElem);
				break;
			case 15:
				VideoElem videoElem = this.getVideoElem(cacheStartIndex
						+ startIndex, elemId);
				this.elemsTable.addElem(elemId, videoElem);
				break;
			case 16:
				AlbumElem albumElem = this.getAlbumElem(cacheStartIndex
						+ startIndex, elemId);
				this.elemsTable.addElem(elemId, albumElem);
				break;
			case 17:
				MapElem mapElem = this.getMapElem(cacheStartIndex + startIndex,
						elemId);
				this.elemsTable.addElem(elemId, mapElem);
				break;
			case 18:
				$3dRotationImageObjectElem $3dRotationImageObjectElem = this
						.get$3dRotationImageObjectElem(cacheStartIndex
								+ startIndex, elemId);
				this.elemsTable
						.addElem(elemId, $3dRotationImageObjectElem);
				break;
			case 19:
				UrlObjectElem urlObjectElem = this.getUrlObjectElem(
						cacheStartIndex + startIndex, elemId);
				this.elemsTable.addElem(elemId, urlObjectElem);
				break;
			case 20:
				ReviewObjectElem reviewObjectElem = this.getReviewObjectElem(
						cacheStartIndex + startIndex, elemId);
				this.elemsTable.addElem(elemId, reviewObjectElem);
				break;
			case 21:
				AddToCardObjectElem addToCardObjectElem = this
						.getAddToCardObjectElem(cacheStartIndex + startIndex,
								elemId);
				this.elemsTable.addElem(elemId, addToCardObjectElem);
				break;
			case 22:
				TextAdsObjectElem textAdsObjectElem = this
						.getTextAdsObjectElem(cacheStartIndex + startIndex,
								elemId);
				this.elemsTable.addElem(elemId, textAdsObjectElem);
				break;
			case 23:
				$3dPanoramicObjectElem $3dPanoramicObjectElem = this
						.get$3dPanoramicObjectElem(cacheStartIndex + startIndex,elemId);
				this.elemsTable.addElem(elemId, $3dPanoramicObjectElem);
				break;

			default: 
				MyLog.i("down2","非法元素类型 elemId=" + elemId + " elemtype="
						+ elemType + "|cacheStartIndex + startIndex"
						+ cacheStartIndex + startIndex);
				break;
			}
		}
	}
	
	/**
	 * Maps a value in -128..-1 to 128..255 and leaves other values unchanged, so -1 becomes 255.
	 * readInteger with notNegative already returns 0..255 for one byte, so values at the call
	 * sites here pass through unchanged.
	 */
	private int convertIntegerColor(int color){
		return color<0?color+256:color;
	}

	/**
	 * Parses a page record (type 11) into a PageElem map at fixed offsets after the four-byte
	 * header: originalId at +4, flipType at +6, B, G, R, A colour bytes at +7 to +10, background
	 * image id at +11, background audio id at +13, page image id at +15, orientation change
	 * element id at +17, orientation at +19, child count at +20, and two-byte child ids from +22.
	 */
	private PageElem getPageElem(int startIndex,int elemId)throws Exception{
		PageElem map=new PageElem();
		map.put("type", 11);
		map.put("elemId", elemId);
		
		int tempStartIndex = startIndex + 4;
		int originalId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("originalId", originalId);
		tempStartIndex += 2;
		
		// 翻页效果
		int flipType = this.readInteger(tempStartIndex, 1, true, true);
		map.put("flipType", flipType);
		tempStartIndex += 1;
		
		//背景色
		int B_Color = this.readInteger(tempStartIndex + 0, 1, true, true);
		// Colour bytes are stored in B, G, R, A order and go into the map under separate
		// per-channel keys.
		int G_Color = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color));
		map.put("backgroundColor_R", convertIntegerColor(R_Color));
		map.put("backgroundColor_G", convertIntegerColor(G_Color));
		map.put("backgroundColor_B", convertIntegerColor(B_Color));
		tempStartIndex += 4;
		
		// 背景图片id
		int backgroundImageId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", backgroundImageId);
		tempStartIndex += 2;

		// 背景音效id
		int backgroundAudioId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundAudioDataId", backgroundAudioId);
		tempStartIndex += 2;
		
		// 图片容器id
		int imageElemId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("pageImageId", imageElemId);
		tempStartIndex += 2;
		
		// 横竖屏切换逻辑压入元素id
		int orientationElemId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("orientationChangePageElemId", orientationElemId);
		tempStartIndex += 2;
		
		// 横竖屏方向
		int orientation = this.readInteger(tempStartIndex, 1, true, true);
		// createElemsTable uses this byte to choose the page table: 0 for vertical, 1 for
		// horizontal.
		map.put("orientation", orientation);
		tempStartIndex += 1;
		
		// 子元素集合长度
		int childElemsLength = this.readInteger(tempStartIndex, 2, true, true);
		// The child count is two bytes, so up to 65535 ids; a count of 0 leaves an empty list in
		// the map.
		tempStartIndex += 2;
		
		// 子元素集合
		List<Integer> childrenElemsList = new ArrayList<Integer>();
		int j = 0;
		while (j < childElemsLength) {
			int childElemId = this.readInteger(tempStartIndex, 2, true, true);
			childrenElemsList.add(childElemId);
			tempStartIndex += 2;
			j++;
		}
		map.put("childrenElemsList", childrenElemsList);
		
		return map;
	}
	
	
	/**
	 * Parses a window element (type 12). The 16 bytes after the header hold the fields most
	 * display elements share: followed, initVisible, x, y, width, height, enter and exit modes,
	 * and enter and exit times. Next come a BGRA background colour, a background image id, a
	 * border flag, a BGRA border colour, a border width, a two-byte child count with ids, and a
	 * one-byte follow count with ids. The lists sit back to back, so the follow count comes right
	 * after the last child id.
	 */
	private WindowElem getWindowElem(int startIndex,int elemId)throws Exception{
		WindowElem map=new WindowElem();
		map.put("type", 12);
		map.put("elemId", elemId);
		
		// Skips the four-byte type and id header that the caller already decoded.
		int tempStartIndex = startIndex + 4;
		
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		
		// Coordinates and sizes are unsigned two-byte values from 0 to 65535.
		int left = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", left);
		tempStartIndex += 2;
		
		int top = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", top);
		tempStartIndex += 2;
		
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;
		
		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;
		
		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;
		
		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;
		
		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;
		
		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;
		
		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;
		
		int borderVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("borderVisible", borderVisible);
		tempStartIndex += 1;
		
		// The border colour uses the same B, G, R, A byte order as the background.
		int B_Color = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("borderColor_A", convertIntegerColor(A_Color));
		map.put("borderColor_R", convertIntegerColor(R_Color));
		map.put("borderColor_G", convertIntegerColor(G_Color));
		map.put("borderColor_B", convertIntegerColor(B_Color));
		tempStartIndex += 4;
		
		int bordeWidth = this.readInteger(tempStartIndex, 2, true, true);
		map.put("borderWeight", bordeWidth);
		tempStartIndex += 2;
		
		// Children use a two-byte count, but the follow list below uses one byte, capping it at
		// 255 ids.
		int childLength = this.readInteger(tempStartIndex, 2, true, true);
		tempStartIndex += 2;
		
		int j = 0;
		List<Integer> childrenList = new ArrayList<Integer>();
		while (j < childLength) {
			int childId = this.readInteger(tempStartIndex, 2, true, true);
			childrenList.add(childId);
			tempStartIndex += 2;
			j++;
		}
		map.put("childrenList", childrenList);
		
		int folowElemsCount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;
		
		List<Integer> folowElemsList = new ArrayList<Integer>();
		j = 0;
		while (j < folowElemsCount) {
			int folowElemId = this
					.readInteger(tempStartIndex, 2, true, true);
			folowElemsList.add(folowElemId);
			tempStartIndex += 2;
			j++;
		}
		map.put("folowElemsList", folowElemsList);
		
		return map;
	}	
	
	// 文本
	private TextElem getTextElem(int startIndex,int elemId)throws Exception{
		// Parses a text element (type 13). After the shared 16-byte block come an enter sound id,
		// an original paragraph id, a one-byte follow count with two-byte ids, and a two-byte
		// length followed by that many bytes of text, which readString decodes.
		TextElem map=new TextElem();
		map.put("type", 13);
		map.put("elemId", elemId);
		
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;

		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;

		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;

		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;

		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int enterSoundId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterSoundDataId", enterSoundId);
		tempStartIndex += 2;

		int paragraphId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("originalParagraphId", paragraphId);
		tempStartIndex += 2;

		int folowElemsCount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;
		List<Integer> folowElemsList = new ArrayList<Integer>();
		int j = 0;
		while (j < folowElemsCount) {
			int folowElemId = this.readInteger(tempStartIndex, 2, true, true);
			folowElemsList.add(folowElemId);
			tempStartIndex += 2;
			j++;
		}
		map.put("folowElemsList", folowElemsList);
		
		// The length counts bytes, not characters, and is two bytes wide, so the text holds at
		// most 65535 bytes.
		int textLength = this.readInteger(tempStartIndex, 2, true, true);
		tempStartIndex += 2;

		String context = this.readString(tempStartIndex, textLength);
		map.put("context", context);
		tempStartIndex += textLength;
		
		
		return map;
	}	

	// 图片
	private ImageElem getImageElem(int startIndex,int elemId)throws Exception{
		// Parses an image element (type 14), whose layout departs from the shared block. A
		// two-byte enter animation mask follows enterMode, and a two-byte exit mask follows
		// exitMode, both before the enter and exit times. After those come rotation, mouse up and
		// down image ids and alphas, a follow list, a stage animation block with optional locus
		// points, three audio ids, two skipped bytes and the trigger events.
		ImageElem map=new ImageElem();
		map.put("type", 14);
		map.put("elemId", elemId);
			
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;
		
		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;

		
		int enterAnim = this.readInteger(tempStartIndex, 2, true, true);
		// Each slot holds the masked bit value, not 0 or 1: an enterAnim of 6 gives {0, 2, 4, 0},
		// so a reader of the array must test for non-zero. Bits above the lowest four are dropped.
		int enterAnimArray[]={enterAnim&1,enterAnim&2,enterAnim&4,enterAnim&8};
		map.put("enterAnimArray", enterAnimArray);

		tempStartIndex += 2;
		
		
		
		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;

		int exitAnim = this.readInteger(tempStartIndex, 2, true, true);
		// Same bit layout as the enter mask.
		int exitAnimArray[]={exitAnim&1,exitAnim&2,exitAnim&4,exitAnim&8};
		map.put("exitAnimArray", exitAnimArray);
		tempStartIndex += 2;
		
		
		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;

		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;
		
		
		int initDegress = this.readInteger(tempStartIndex, 2, true, true);
		map.put("initDegress", initDegress);
		tempStartIndex += 2;
		
		// Mouse up stores the image id before the alpha, while mouse down below stores the alpha
		// before the image id.
		int imageDataIdMouseUp = this.readInteger(tempStartIndex, 2, true, true);
		map.put("imageDataIdMouseUp", imageDataIdMouseUp);
		tempStartIndex += 2;
		
		int alphaMouseUp = this.readInteger(tempStartIndex, 1, true, true);
		map.put("alphaMouseUp", alphaMouseUp);
		tempStartIndex += 1;
		
		
		int alphaMouseDown = this.readInteger(tempStartIndex, 1, true, true);
		map.put("alphaMouseDown", alphaMouseDown);
		tempStartIndex += 1;
		
		int imageDataIdMouseDown = this.readInteger(tempStartIndex, 2, true, true);
		map.put("imageDataIdMouseDown", imageDataIdMouseDown);
		tempStartIndex += 2;

		int folowElemsCount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;
		List<Integer> folowElemsList = new ArrayList<Integer>();
		int j = 0;
		while (j < folowElemsCount) {
			int folowElemId = this.readInteger(tempStartIndex, 2, true, true);
			folowElemsList.add(folowElemId);
			tempStartIndex += 2;
			j++;
		}
		map.put("folowElemsList", folowElemsList);


		/**舞台中的属性*/
		int stageInAnimType = this.readInteger(tempStartIndex, 1, true, true);
		map.put("stageInAnimType", stageInAnimType);
		tempStartIndex += 1;
		// 根据类型不同在这里处理
		int stageInAnimParams = this.readInteger(tempStartIndex, 2, true, true);
		// For stage types 3 and 4 this value is the number of locus points read below; for other
		// types it is stored, but no points are read.
		map.put("stageInAnimParams", stageInAnimParams);
		tempStartIndex += 2;
		int stageInAnimExtendParams = this.readInteger(tempStartIndex, 2, true, true);
		map.put("stageInAnimExtendParams", stageInAnimExtendParams);
		tempStartIndex += 2;
		int stageInAnimTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("stageInAnimTime", stageInAnimTime);
		tempStartIndex += 2;
		
		List<Locus> locusList = new ArrayList<Locus>();
		// Each locus point takes 16 bytes: x, y, degrees, alpha, data id, x scale, y scale and
		// time, two bytes each. Three points starting at 3000 end at 3048.
		if (stageInAnimType == 3 || stageInAnimType == 4) {
			for (int i = 0; i < stageInAnimParams; i++) {
				Locus locus = new Locus();
				int x1 = this.readInteger(tempStartIndex, 2, true, true);
				locus.put("x", x1);
				tempStartIndex += 2;
				int y1 = this.readInteger(tempStartIndex, 2, true, true);
				locus.put("y", y1);
				tempStartIndex += 2;
				int degress = this.readInteger(tempStartIndex, 2, true, true);
				locus.put("degress", degress);
				tempStartIndex += 2;
				int alpha = this.readInteger(tempStartIndex, 2, true, true);
				locus.put("alpha", alpha);
				tempStartIndex += 2;
				int dataId = this.readInteger(tempStartIndex, 2, true, true);
				locus.put("dataId", dataId);
				tempStartIndex += 2;
				int xScalePercentage = this.readInteger(tempStartIndex, 2, true,true);
				locus.put("xScaleValue", xScalePercentage);
				tempStartIndex += 2;
				int yScalePercentage = this.readInteger(tempStartIndex, 2, true,true);
				locus.put("yScaleValue", yScalePercentage);
				tempStartIndex += 2;
				int animTime1 = this.readInteger(tempStartIndex, 2, true, true);
				locus.put("animTime", animTime1);
				tempStartIndex += 2;
				locusList.add(locus);
			}
		}
		// The list is stored empty, not null, when no points were read.
		map.put("locusList", locusList);


		// Enter, mouse down and locus playing audio ids follow the stage block, two bytes each.
		int enterAudioDataId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterAudioDataId", enterAudioDataId);
		tempStartIndex += 2;
		int mouseDownAudioDataId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("mouseDownAudioDataId", mouseDownAudioDataId);
		tempStartIndex += 2;
		int locusPlayingAudioDataId = this.readInteger(tempStartIndex, 2, true,
				true);
		map.put("locusPlayingAudioDataId", locusPlayingAudioDataId);
		tempStartIndex += 2;

		tempStartIndex += 2;// 跳过2个字节

		int triggerEventcount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;
		
		// Events are keyed by their target element id, so two events with the same id leave only
		// the later one.
		Map<Integer,TriggerEvent> triggerEventMap=new HashMap<Integer,TriggerEvent>();
		int index=0;
		while(index<triggerEventcount){//处理事件触发集合
			TriggerEvent triggerEvent=new TriggerEvent();
			int eventElemId= this.readInteger(tempStartIndex, 2, true, true);
			triggerEvent.put("elemId",eventElemId);
			tempStartIndex+=2;
			int resultTypse = this.readInteger(tempStartIndex, 1, true, true);
			triggerEvent.put("resultTypse",resultTypse);
			tempStartIndex+=1;
			
			// Fields a result type does not use are stored as 0.
			int a=0,r=0,g=0,b=0,_x=0,_y=0;
			// Every event reserves four bytes after its result type, so each event takes 7 bytes
			// whatever its type. Type 2 reads a B, G, R, A colour, type 3 reads y and then x, and
			// other types skip the four bytes.
			if (resultTypse == 2) {
				b= this.readInteger(tempStartIndex + 0, 1,true, true);
				g= this.readInteger(tempStartIndex + 1, 1,true, true);
				r= this.readInteger(tempStartIndex + 2, 1,true, true);
				a= this.readInteger(tempStartIndex + 3, 1,true, true);
				tempStartIndex += 4;
			} else if (resultTypse == 3) {
				_y= this.readInteger(tempStartIndex , 2,true, true);
				tempStartIndex += 2;
				_x= this.readInteger(tempStartIndex , 2,true, true);
				tempStartIndex += 2;
			} else {
				tempStartIndex += 4;
			}
			triggerEvent.put("resultColorA", a);
			triggerEvent.put("resultColorR", r);
			triggerEvent.put("resultColorG", g);
			triggerEvent.put("resultColorB", b);
			triggerEvent.put("resultX", _x);
			triggerEvent.put("resultY", _y);
			triggerEventMap.put(eventElemId, triggerEvent);
			index++;
		}

		map.put("triggerEventMap", triggerEventMap);


		return map;
	}

	// 视频
	private VideoElem getVideoElem(int startIndex,int elemId)throws Exception{
		// Parses a video element (type 15): the shared 16-byte block, a two-byte video data id,
		// two bytes that are stepped over, and a one-byte follow count with two-byte ids.
		VideoElem map=new VideoElem();
		map.put("type", 15);
		map.put("elemId", elemId);
		
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;

		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;

		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;

		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;

		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int videoId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("dataId", videoId);
		tempStartIndex += 2;

		// The two bytes after the data id are skipped unread.
		tempStartIndex += 2;

		int folowElemsCount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;
		List<Integer> folowElemsList = new ArrayList<Integer>();
		int j = 0;
		while (j < folowElemsCount) {
			int folowElemId = this.readInteger(tempStartIndex, 2, true, true);
			folowElemsList.add(folowElemId);
			tempStartIndex += 2;
			j++;
		}
		map.put("folowElemsList", folowElemsList);
		
		return map;
	}

	// 相册元素
	private AlbumElem getAlbumElem(int startIndex,int elemId)throws Exception{
		// Parses an album element (type 16). After the shared block come rotation, play type, an
		// auto play period, a BGRA background colour and image, a full screen flag, a one-byte
		// follow list, and a one-byte count of two-byte image data ids. The two lists sit back to
		// back, so the image count is read right after the last follow id.
		AlbumElem map=new AlbumElem();
		map.put("type", 16);
		map.put("elemId", elemId);
		
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;

		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;

		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;

		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;

		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int degress = this.readInteger(tempStartIndex, 2, true, true);
		map.put("degress", degress);
		tempStartIndex += 2;

		int playType = this.readInteger(tempStartIndex, 1, true, true);
		map.put("playType", playType);
		tempStartIndex += 1;

		int autoPlaytimePeriod = this.readInteger(tempStartIndex, 2, true, true);
		map.put("autoPlaytimePeriod", autoPlaytimePeriod);
		tempStartIndex += 2;

		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;

		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;

		int fullScreenMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("fullScreenMode", fullScreenMode);
		tempStartIndex += 1;

		int folowElemsCount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;
		List<Integer> folowElemsList = new ArrayList<Integer>();
		int j = 0;
		while (j < folowElemsCount) {
			int folowElemId = this.readInteger(tempStartIndex, 2, true, true);
			folowElemsList.add(folowElemId);
			tempStartIndex += 2;
			j++;
		}
		map.put("folowElemsList", folowElemsList);

		// One byte, so an album lists at most 255 images.
		int imageIdCount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;

		int p = 0;
		List<Integer> imageIdList = new ArrayList<Integer>();
		while (p < imageIdCount) {
			int imageDataId = this.readInteger(tempStartIndex, 2, true, true);
			imageIdList.add(imageDataId);
			tempStartIndex += 2;
			p++;
		}
		map.put("imageIdList", imageIdList);
		
		return map;
	}

	// 地图
	private MapElem getMapElem(int startIndex,int elemId)throws Exception{
		// Parses a map element (type 17). After the shared block come three four-byte
		// little-endian values for scale and the y and x geo coordinates, kept as raw integers.
		// Then come a one-byte mark count, four reserved bytes, and the marks.
		MapElem map=new MapElem();
		map.put("type", 17);
		map.put("elemId", elemId);
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;

		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;

		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;

		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;

		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int scale = this.readInteger(tempStartIndex, 4, true, true);
		map.put("scale", scale);
		tempStartIndex += 4;

		int yLat = this.readInteger(tempStartIndex, 4, true, true);
		map.put("geoY", yLat);
		tempStartIndex += 4;

		int xLong = this.readInteger(tempStartIndex, 4, true, true);
		map.put("geoX", xLong);
		tempStartIndex += 4;

		int markcount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;
		tempStartIndex += 4;// 保留

		List<Mark> listMark = new ArrayList<Mark>();
		// Each mark has 8 bytes of coordinates, a one-byte title length and title, and a one-byte
		// text length and text, so its size varies. A 5-byte title with 20 bytes of text takes 8 +
		// 1 + 5 + 1 + 20 = 35 bytes.
		for (int i = 0; i < markcount; i++) {
			Mark mark = new Mark();
			int markyLat = this.readInteger(tempStartIndex, 4, true, true);
			mark.put("geoY", markyLat);
			tempStartIndex += 4;

			int markxLong = this.readInteger(tempStartIndex, 4, true, true);
			mark.put("geoX", markxLong);
			tempStartIndex += 4;
			int length = this.readInteger(tempStartIndex, 1, true, true);
			tempStartIndex += 1;
			String markText = this.readString(tempStartIndex, length);
			mark.put("title", markText);
			tempStartIndex += length;

			int contextlength = this.readInteger(tempStartIndex, 1, true, true);
			tempStartIndex += 1;
			String tipText = this.readString(tempStartIndex, contextlength);
			mark.put("context", tipText);
			tempStartIndex += contextlength;

			listMark.add(mark);
		}
		
		map.put("listMark", listMark);
		
		return map;
	}

	// 全景元素（类型：23）
	private $3dPanoramicObjectElem get$3dPanoramicObjectElem(int startIndex,int elemId)throws Exception{
		// Parses a panoramic element (type 23): the shared block, a BGRA background colour, a
		// background image id, and a two-byte panorama image data id.
		$3dPanoramicObjectElem map=new $3dPanoramicObjectElem();
		map.put("type", 23);
		map.put("elemId", elemId);
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;
		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;
		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;
		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;
		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;

		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;
		int $3dImageDataId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("$3dImageDataId", $3dImageDataId);
		tempStartIndex += 2;
		return map;
	}

	// 3D 宝贝对象元素（类型：18）
	private $3dRotationImageObjectElem get$3dRotationImageObjectElem(int startIndex,int elemId)throws Exception{
		// Parses a rotation image element (type 18): the shared block, a BGRA background colour
		// and image id, then a one-byte count of two-byte image data ids, kept in file order.
		$3dRotationImageObjectElem map=new $3dRotationImageObjectElem();
		map.put("type", 18);
		map.put("elemId", elemId);
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;
		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;
		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;
		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;
		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;

		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;

		int imageDatasCount = this.readInteger(tempStartIndex, 1, true, true);
		tempStartIndex += 1;

		List<Integer> imgDataList = new ArrayList<Integer>();
		int j = 0;
		while (j < imageDatasCount) {
			int imgDataId = this.readInteger(tempStartIndex, 2, true, true);
			imgDataList.add(imgDataId);
			tempStartIndex += 2;
			j++;
		}
		
		map.put("imgDataList", imgDataList);

		return map;
	}


	// url 链接的url元素（类型：19）
	private UrlObjectElem getUrlObjectElem(int startIndex,int elemId)throws Exception{
		// Parses a link element (type 19): the shared block, a BGRA background colour and image
		// id, then a two-byte byte length and the link text decoded by readString.
		UrlObjectElem map=new UrlObjectElem();
		map.put("type", 19);
		map.put("elemId", elemId);
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;
		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;
		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;
		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;
		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;

		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;

		int urlLength = this.readInteger(tempStartIndex, 2, true, true);
		tempStartIndex += 2;
		String url = this.readString(tempStartIndex, urlLength);
		map.put("url", url);
		tempStartIndex += urlLength;

		return map;
	}

	// 点评元素（类型：20）
	private ReviewObjectElem getReviewObjectElem(int startIndex,int elemId)throws Exception{
		// Parses a review element (type 20): the shared block, a one-byte review type, a two-byte
		// review element id, a BGRA background colour and image id, and a final two-byte
		// formatReviewElemId.
		ReviewObjectElem map=new ReviewObjectElem();
		map.put("type", 20);
		map.put("elemId", elemId);
		
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;
		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;
		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;
		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;
		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int reviewType = this.readInteger(tempStartIndex, 1, true, true);
		map.put("reviewType", reviewType);
		tempStartIndex += 1;

		int reviewElemId = this.readInteger(tempStartIndex, 2, true, true);
		map.put("reviewElemId", reviewElemId);
		tempStartIndex += 2;

		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;

		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;

		int formatReviewElemId = this.readInteger(tempStartIndex, 2, true,true);
		tempStartIndex += 2;
		map.put("formatReviewElemId", formatReviewElemId);
		
		return map;
	}

	// 加入购物车元素（类型：21）
	private AddToCardObjectElem getAddToCardObjectElem(int startIndex,int elemId)throws Exception{
		// Parses an add-to-cart element (type 21): the shared block, a one-byte commodity type, a
		// four-byte id, then a BGRA background colour and image id.
		AddToCardObjectElem map=new AddToCardObjectElem();
		map.put("type", 21);
		map.put("elemId", elemId);
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;
		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;
		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;
		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;
		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int commodityType = this.readInteger(tempStartIndex, 1, true, true);
		map.put("commodityType", commodityType);
		tempStartIndex += 1;

		// This local shadows the inherited ebookId field. The value goes only into the element
		// map, and the book's own id is left unchanged.
		int ebookId = this.readInteger(tempStartIndex, 4, true, true);
		map.put("ebookId", ebookId);
		tempStartIndex += 4;

		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;

		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;
		
		return map;
	}

	// 广告元素（类型：22）
	private TextAdsObjectElem getTextAdsObjectElem(int startIndex,int elemId)throws Exception{
		// Parses a text advert element (type 22): the shared block, a BGRA background colour and
		// image id, a one-byte advert type, then a two-byte length and that many bytes of text.
		TextAdsObjectElem map=new TextAdsObjectElem();
		map.put("type", 22);
		map.put("elemId", elemId);
		
		int tempStartIndex = startIndex + 4;
		int followed = this.readInteger(tempStartIndex, 1, true, true);
		map.put("followed", followed);
		tempStartIndex += 1;
		int initVisible = this.readInteger(tempStartIndex, 1, true, true);
		map.put("initVisible", initVisible);
		tempStartIndex += 1;
		int x = this.readInteger(tempStartIndex, 2, true, true);
		map.put("x", x);
		tempStartIndex += 2;
		int y = this.readInteger(tempStartIndex, 2, true, true);
		map.put("y", y);
		tempStartIndex += 2;
		int width = this.readInteger(tempStartIndex, 2, true, true);
		map.put("width", width);
		tempStartIndex += 2;
		int height = this.readInteger(tempStartIndex, 2, true, true);
		map.put("height", height);
		tempStartIndex += 2;

		int enterMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("enterMode", enterMode);
		tempStartIndex += 1;

		int exitMode = this.readInteger(tempStartIndex, 1, true, true);
		map.put("exitMode", exitMode);
		tempStartIndex += 1;

		int enterTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("enterTime", enterTime);
		tempStartIndex += 2;

		int exitTime = this.readInteger(tempStartIndex, 2, true, true);
		map.put("exitTime", exitTime);
		tempStartIndex += 2;

		int B_Color_BG = this.readInteger(tempStartIndex + 0, 1, true, true);
		int G_Color_BG = this.readInteger(tempStartIndex + 1, 1, true, true);
		int R_Color_BG = this.readInteger(tempStartIndex + 2, 1, true, true);
		int A_Color_BG = this.readInteger(tempStartIndex + 3, 1, true, true);
		map.put("backgroundColor_A", convertIntegerColor(A_Color_BG));
		map.put("backgroundColor_R", convertIntegerColor(R_Color_BG));
		map.put("backgroundColor_G", convertIntegerColor(G_Color_BG));
		map.put("backgroundColor_B", convertIntegerColor(B_Color_BG));
		tempStartIndex += 4;

		int background = this.readInteger(tempStartIndex, 2, true, true);
		map.put("backgroundImageDataId", background);
		tempStartIndex += 2;

		
		int adsType = this.readInteger(tempStartIndex, 1, true, true);
		map.put("adsType", adsType);
		tempStartIndex += 1;
		
		
		int adsLength = this.readInteger(tempStartIndex, 2, true, true);
		tempStartIndex += 2;
		String adsContext = this.readString(tempStartIndex, adsLength);
		map.put("adsContext", adsContext);
		tempStartIndex += adsLength;

		return map;
	}
	
	
	/**
	 * Releases the file. Any later read method dereferences a null raf and throws
	 * NullPointerException, so open must be called again before more parsing.
	 */
	public void close(){
		try{
			if(raf!=null){
				raf.close();
				raf = null;
			}
		}catch(Exception e){
			// A failing close is ignored, and raf is still cleared so a repeated close does
			// nothing.
			raf = null;
		}
		file=null;
	}
	
	/**
	 * Reads byteLength bytes at seek and combines them into an int. With reverse true, byte j
	 * weighs 256^j (little-endian); otherwise the first byte weighs the most (big-endian). With
	 * notNegative, 256 is added to each negative byte so it counts as 0..255; otherwise bytes
	 * count as signed. Little-endian unsigned bytes 0x10, 0x01 give 16 + 1*256 = 272. Products are
	 * doubles, and += narrows back to int, so a sum above Integer.MAX_VALUE saturates there.
	 */
	private int readInteger(long seek,int byteLength,boolean reverse,boolean notNegative)throws Exception{
		byte[] buffer=new byte[byteLength];
		raf.seek(seek);
		// The buffer starts zeroed, so bytes that a short read at end of file does not fill count
		// as 0.
		raf.read(buffer, 0, byteLength);
		int result=0;
		if(reverse){
			for(int j=buffer.length-1;j>=0;j--){//倒序
				if(buffer[j]>=0){
					result+=buffer[j]*Math.pow(256, j);
				}else{
					// A byte of -1 (0xFF) counts as 255 here and as -1 in the signed branch.
					if(notNegative){
						result += (buffer[j] + 256)* Math.pow(256, j);
					}else{
						result += buffer[j] * Math.pow(256, j);
					}
				}
			}
		}else{//正序
			// Big-endian order: for two bytes, the first is multiplied by 256 and the second by 1.
			for(int j=0;j<buffer.length;j++){
				if(buffer[j]>=0){
					result+=buffer[j] * Math.pow(256, buffer.length - j - 1);
				}else{
					if (notNegative) {
						result += (buffer[j] + 256)* Math.pow(256, buffer.length - j - 1);
					} else {
						result += buffer[j] * Math.pow(256, buffer.length - j - 1);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads byteLength bytes at seek and decodes them with DataUtil using its default charset
	 * name; the length counts bytes, not characters.
	 */
	private String readString(long seek,int byteLength)throws Exception{
		byte[] buffer=new byte[byteLength];
		raf.seek(seek);
		raf.read(buffer);
		return DataUtil.byteArrayToString(buffer, DataUtil.DefaultCharsetName);
	}
	
	/**
	 * 调试测试用
	 * @param args
	 */
	public static void main(String args[]){
		
		// Debug entry point that shows the required call order: open, then createElemsTable, then
		// logging, then close.
		try{
			Ebook2 eb2=new Ebook2();
			eb2.open("M:/4632.US");
			eb2.createElemsTable();
			eb2.logPageList();
			eb2.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}

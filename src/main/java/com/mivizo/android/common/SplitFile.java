/*
 * Splits a file into numbered .part files, one per 32 KB read, and joins such parts back into a
 * single file. splitMp3 writes 0.part, 1.part and so on into splitPath, and SequenceMp3 reads them
 * back in that numeric order.
 */
package com.mivizo.android.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class SplitFile {

	/**
	 * The number of entries in the directory sets how many parts are opened, so it must hold only
	 * the parts, numbered from 0 without gaps; the parts are streamed one after another into
	 * pdfBook.
	 */
	public void SequenceMp3(String splitfiles,String pdfBook) throws IOException{
		File f=new File(splitfiles);
		File[] fs=f.listFiles();
		ArrayList<FileInputStream> list=new ArrayList<FileInputStream>();
		for (int i = 0; i < fs.length; i++) {
			MyLog.i("1231231223123xxxxxxxxxxxxd", splitfiles+"//"+i+".part");
			list.add(new FileInputStream(splitfiles+"//"+i+".part"));
		}
		final Iterator<FileInputStream> it=list.iterator(); 
		Enumeration<FileInputStream> en=new Enumeration<FileInputStream>(){

			@Override
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			@Override
			public FileInputStream nextElement() {
				return it.next();
			}
			
		};
		SequenceInputStream sis=new SequenceInputStream(en);
		FileOutputStream fos=new FileOutputStream(pdfBook);
		
		byte[] b=new byte[1024*32];
		int len=0;
		while ((len=sis.read(b))!=-1) {
			fos.write(b, 0, len);
			fos.flush();
		}
		fos.close();
		sis.close();
	}
	
	// 切割mp3
	public void splitMp3(String bookPath, String splitPath) throws IOException {
		FileInputStream fis = new FileInputStream(bookPath);
		byte[] b=new byte[1024*32];
		int len=0;
		int count = 0;
		// Each read becomes its own part; for example, a 100000-byte file read in full blocks
		// gives three 32768-byte parts and a 1696-byte 3.part.
		while ((len = fis.read(b)) != -1) {
			FileOutputStream fos = new FileOutputStream(splitPath + "//" + count++ + ".part");
			fos.write(b, 0, len);
			fos.close();
		}
		fis.close();

	}
}

/*
 * Reads an EPUB file into an EpubTable of chapter titles, hrefs, chapter HTML and image paths, and
 * can also cache chapters as serialized plain-text files. openEpub clears the table and then runs
 * one of two pairs of passes, chosen by EpubViewActivity.analyticalType. Value 1 uses epublib to
 * walk the table of contents and load the matching content resources, then scans the zip for
 * images. Any other value parses the .ncx navMap by hand and then rescans the zip, reading the
 * HTML of each entry whose path matches a collected href. In that second pair the navMap pass must
 * run first, because the rescan matches against listHref. ser writes chapter text to numbered .ser
 * files, and the two parSer overloads read them back.
 */
package com.zalvanor.android.epubreader;

import android.text.Html;

import com.mivizo.android.common.MyLog;
import com.mivizo.android.xml.XMLBuilder;
import com.mivizo.android.xml.XMLElement;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

public class EpubBuilder{
	/**
	 * Path of the EPUB file read by every adapter pass; openEpub sets it.
	 */
	private  String path="";
	/**
	 * Shared by all passes and returned by getEpubTable; openEpub calls clear() on it before each
	 * load.
	 */
	private  EpubTable epubTable=new EpubTable();
	
	public  String name="Epub电子书";
	
	public  void openEpub(String path,String zipPath){
			epubTable.clear();
			this.path = path;
			
			//分析类型
			if(EpubViewActivity.analyticalType == 1){
				adapterNCXFile();
				adapterAllHtmlFile();
			}else{	
				adapterNCXFile2();
				adapterAllHtmlFile2();
			}
	}
	
	/**
	 * 解析epub文件中所有的图片和htm文件
	 */ 
	private void adapterAllHtmlFile2() {
	   ZipInputStream zis = null;
	   try {
		   zis = new ZipInputStream(new FileInputStream(path));
		   ZipEntry zipEntry = null;
		   while ((zipEntry = zis.getNextEntry()) != null){
			   String name = zipEntry.getName();
			   String temp = name.toLowerCase();
			   // Image detection is a substring test on the lowercased entry name, so an extension
			   // anywhere in the path counts, e.g. OEBPS/Images/a.JPG.
			   if(temp.indexOf(".jpg")>-1 || temp.indexOf(".gif")>-1 || temp.indexOf(".jpeg")>-1 || temp.indexOf(".png")>-1 || temp.indexOf(".bmp")>-1){
				   MyLog.i("img", "name:" + name);
				   epubTable.addImgPath(name);
			   }
		       // Only the text up to and including the first slash is dropped before comparing
		       // with listHref: OEBPS/ch1.html becomes ch1.html, and OEBPS/Text/ch1.html becomes
		       // Text/ch1.html. Names without a slash are compared unchanged.
		       int indexPfix = name.indexOf("/");
		       boolean isok ;
		       if(indexPfix > -1){
		    	   String href = name.substring(indexPfix+1 , name.length());
		    	   isok = epubTable.listHref.contains(href);
		       }else{
		     	   isok = epubTable.listHref.contains(name);
		       }

		       if (isok) {
		    	   // getHTMLString consumes the rest of the current entry, so setHtml is called in
		    	   // zip entry order rather than table-of-contents order.
		    	   String html = getHTMLString(zis);
		    	   epubTable.setHtml(html);
		       }
		   }	
		  zis.close();
	   }  catch(Exception e){
		   if (zis != null) {
			  try {
			  	zis.close();
			  }catch (IOException ioe) {}
		   } 
	   	   e.printStackTrace();
	   }  
	}
	private void adapterAllHtmlFile() {
		   ZipInputStream zis = null;
		   try {
			   zis = new ZipInputStream(new FileInputStream(path));
			   ZipEntry zipEntry = null;
			   while ((zipEntry = zis.getNextEntry()) != null){
				   String name = zipEntry.getName();
				   String temp = name.toLowerCase();
				   // Collects image paths only; in this route the chapter HTML is loaded by
				   // adapterNCXFile.
				   if(temp.indexOf(".jpg")>-1 || temp.indexOf(".gif")>-1 || temp.indexOf(".jpeg")>-1 || temp.indexOf(".png")>-1 || temp.indexOf(".bmp")>-1){
					   epubTable.addImgPath(name);
				   }
			   }	
			  zis.close();
		   }  catch(Exception e){
			   if (zis != null) {
				  try {
				  	zis.close();
				  }catch (IOException ioe) {}
			   } 
		   	   e.printStackTrace();
		   }  
	}
	/**
	 * 获得epub 压缩文件中当前条目内 navMap 部分的xml字符串 例如： OEBPS/ 的 toc.ncx
	 * 
	 * @param zis
	 *          epub文件压缩包的流
	 * @return
	 * @throws Exception
	 */
	 private String getNavMapXMLString(ZipInputStream zis) throws Exception {
	   // Reads the whole current entry one byte at a time and decodes it as UTF-8, then keeps the
	   // span from <navMap> through </navMap>.
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   try {
	         int code;
	         while( (code = zis.read()) != -1){
	             baos.write(code);
	         }
	         String text = new String(baos.toByteArray(), "UTF-8");
	         baos.close();
	         String startTag = "<navMap>";
	         String endTag = "</navMap>";
	         // If <navMap> is absent, startIndex is -1 and substring throws
	         // StringIndexOutOfBoundsException, which is passed on to the caller.
	         int startIndex = text.indexOf(startTag);
	         int endIndex = text.indexOf(endTag);
	         return text.substring(startIndex , endIndex + endTag.length());
	     }catch(Exception e){
	    	 throw e;
	     }
	}
	 /**
	  * Same read as getNavMapXMLString, but returns the span from <docTitle> through </docTitle>.
	  */
	 private String getDocTitleXMLString(ZipInputStream zis) throws Exception {
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   try {
	         int code;
	         while((code = zis.read()) != -1){
	             baos.write(code);
	         }
	         String text = new String(baos.toByteArray(), "UTF-8");
	         baos.close();
	         String startTag = "<docTitle>";
	         String endTag = "</docTitle>";
	         int startIndex = text.indexOf(startTag);
	         int endIndex = text.indexOf(endTag);
	         return text.substring(startIndex , endIndex + endTag.length());
	     }catch(Exception e){
	    	 throw e;
	     }
	}
	/**
	 * 获得html 字符串
	 */
    private String getHTMLString(ZipInputStream zis)throws Exception{
	   // Reads until the current zip entry reports -1 and decodes all of it as UTF-8; an empty
	   // entry yields an empty string.
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   try {
	         int code;
	         while( (code = zis.read()) != -1 ){
	             baos.write(code);
	         }
	         String text = new String(baos.toByteArray(), "UTF-8");
	         baos.close();
	         return text;
	     }catch(Exception e){
	    	 throw e;
	     }      
	}
	
		/**
		 * 从压缩包内的 .ncx 文件解析目录
		 */
		private void adapterNCXFile2() {
			 ZipInputStream zis = null;
			  try {
			     zis = new ZipInputStream(new FileInputStream(path));
			     //获取压缩包内的 .ncx 文件
			     ZipEntry zipEntry = null;
			     int indexOf ;
			   // Advances to the first entry whose name contains .ncx, leaving the stream at its
			   // data. If there is none, the loop stops at the end of the archive, the navMap read
			   // gets empty text, and the resulting exception is caught below.
			   while ( (zipEntry = zis.getNextEntry()) != null){
				     indexOf = zipEntry.getName().indexOf(".ncx");
			         if (indexOf > -1) break;
			    }
				  //navMap
				  String xml = getNavMapXMLString(zis);
				  XMLBuilder xb = new XMLBuilder(xml);
				  XMLElement rootElement = xb.getRootElement();
				  
				  //获得所有的navPoint子元素
                  List<XMLElement> listNavPointElem = rootElement.elements("navPoint");
                  for(int i = 0 ; i < listNavPointElem.size() ; i++){
                 	   String title= "",href ="";
                  	   XMLElement navPointElem = listNavPointElem.get(i);
                  	   //获得  子元素 navLabel 下的 text元素
                  	   if( navPointElem.hasChildElement("navLabel")){
                  	       XMLElement navLabelElem  = navPointElem.element("navLabel");
                  	       if(navLabelElem.hasChildElement("text")){
                  	    	   XMLElement textElem = navLabelElem.element("text");
                  	           title = textElem.getTextTrim();
                  	       }
                  	   }
                  	   //获得 content 下的 src 属性
                  	   if(navPointElem.hasChildElement("content")){
                  	  	   XMLElement contentElem = navPointElem.element("content");
                  	  	   if( contentElem.hasAttribute("src")){
                  	  	       href =  contentElem.attributeValue("src");
                  	  	   }
                  	   }
                  	   //过滤掉封面及不含数字的链接
                  	   if(href.indexOf("cover") == -1 & containsNumber(href)){
                  		   epubTable.addTitle(title);
                  		   epubTable.listHref.add(href);   	
                  		   MyLog.i("epublib", " | " + "目录"+" = " + title);
                  	   }
                  } 	
				   zis.close();
			  }catch(Exception e){
		    	 if(zis!=null){
		    	    try{zis.close();}catch(IOException ioe){}
		         }
			    e.printStackTrace();
			  }
		}

		/**
         * 使用 epublib 读取目录树和各个html 文件内容
         */
        private void adapterNCXFile(){
        	  try{
        		 EpubReader epubReader = new EpubReader();   
        	     // Only IOException is caught below; runtime exceptions from epublib or decoding
        	     // reach openEpub's caller.
        	     Book book = epubReader.readEpub(new FileInputStream(path));
        	     MyLog.d("MyLog","%%%%%%%%%%%%%%%%:1.5--------");
        	     //循环遍历获得 目录树
        	     logTableOfContents( book.getTableOfContents().getTocReferences(), 1);
        	     MyLog.d("MyLog","%%%%%%%%%%%%%%%%:2");
        	     List<Resource> list = book.getContents();
        	     for(int i = 0; i<list.size(); i++){
        	    	 MyLog.d("MyLog","%%%%%%%%%%%%%%%%:3");
        	    	 Resource res = list.get(i);
        	    	 // Fast path: the i-th content resource is decoded directly when listHref
        	    	 // holds its href at the same index; otherwise the loop below searches every
        	    	 // href.
        	    	 if (epubTable.listHref.size()>i && epubTable.listHref.get(i).equals(res.getHref())) {
        	    		 byte[] resdata = res.getData();
        	    		//utf-8
        	    		 int allLen = resdata.length;
        	    		 // maxLen is 10,240,000 bytes; a file over this limit is split into
        	    		 // chunks whose decoded text is joined in sbStr and stored as str.
        	    		 int maxLen = 1024*1000*10;
        	    		 String str="";
        	    		 if (allLen>maxLen) {
        	    			 // The chunk count rounds up: 25,000,000 bytes gives 2 with a
        	    			 // remainder, so 3 chunks of 10,240,000, 10,240,000 and 4,520,000
        	    			 // bytes.
        	    			 int index = allLen/maxLen;
        	    			 if (allLen%maxLen != 0) {
								index++;
							}
        	    			 StringBuffer sbStr = new StringBuffer();
        	    			 for (int j = 0; j < index; j++) {
								int len = maxLen;
								if ((j+1)*maxLen>allLen) {
									len = allLen-j*maxLen;
								}
							    sbStr.append(new String(resdata, j*maxLen, len, "utf-8"));
							}
							str = sbStr.toString();
						}else{
							str = new String(resdata, "utf-8");
						}
        	    		 epubTable.setHtml(str);
        	    		 MyLog.d("MyLog", "%%%%%%%%%%%%%%%%:3结束");
        	    	 }else{
        	    		 // Fallback search through every collected href for a resource out of
        	    		 // position.
        	    		 for (int j = 0; j < epubTable.listHref.size(); j++) {
							String href = epubTable.listHref.get(j);
							if (href.equals(res.getHref())) {
            	    		 byte[] resdata = res.getData();
            	    		//utf-8
            	    		 String str = new String(resdata, "utf-8");
            	    		 epubTable.setHtml(str);
								break;
							}
						}
        	    	 }
        	     }
        	     MyLog.d("MyLog","%%%%%%%%%%%%%%%%:2结束");
        	  }  catch(IOException e){
        		  e.printStackTrace();
        	   }  
        }
        /**
         * Returns true at the first digit as judged by Character.isDigit, so non-ASCII digits
         * count as well; an empty string gives false.
         */
        private boolean containsNumber(String str){
        	for(int i=0; i < str.length(); i++){
                char c = str.charAt(i);
                if(Character.isDigit(c)){
                	   MyLog.i("EpubBuilder", str  + " ==包含数字");
                	   return true;
                }
        	}
        	MyLog.i("EpubBuilder", str  + " 不包含数字");
        	return false;
        }
       
        
        private void logTableOfContents(List<TOCReference> tocReferences, int depth) {
        	if (tocReferences == null) {
        		return;
        	}
        	// Each reference's href and depth-prefixed title are added before its children are
        	// walked, giving a pre-order list; a level-2 entry titled Intro is stored as 2Intro.
        	for (TOCReference tocReference: tocReferences) {
        		try {
        			epubTable.listHref.add(tocReference.getCompleteHref());
        			epubTable.addTitle(depth+tocReference.getTitle());
				} catch (NullPointerException e) {
	        		MyLog.i("epublib",tocReference.getTitle()+"|");
				}
        		logTableOfContents(tocReference.getChildren(), depth + 1);
        	}
        }


	      public  EpubTable getEpubTable(){
	    	  return epubTable;
	      }
	      public  String getName(){
	    	  return name;
	      }
	      public  void setName(String name){
	    	 this.name=name;
	      }
	      /**
	       * Converts each content resource of the EPUB at path to plain text and writes it to
	       * destForderPath/(i+1).ser, then writes all resource titles as an ArrayList to 0.ser.
	       * Three resources give 1.ser, 2.ser, 3.ser and a three-entry 0.ser. If the folder is
	       * missing, FileOutputStream throws and the IOException handler ends the run.
	       */
	      public void ser(String path,String destForderPath){
	    	   ObjectOutputStream out = null;
		       try{
	        		 EpubReader epubReader = new EpubReader();   
	        	     Book book = epubReader.readEpub(new FileInputStream(path));
	        	     ArrayList<String> muluList = new ArrayList<String>();
	        	     List<Resource> list = book.getContents();
	        	     for(int i = 0; i<list.size(); i++){
	        	    	 Resource res = list.get(i);
	        	    	 byte[] resdata = res.getData();
	        	    	//utf-8
	        	    	 String str = new String(resdata, "utf-8");
	        	    	 // Keeps the part from the body tag to "</body>"; if either is missing
	        	    	 // the whole text is used.
	        	    	 int bodyStart = str.indexOf("<body");
	        	    	 int bodyEnd = str.indexOf("</body>");
	        	    	 if (bodyStart > -1 && bodyEnd > bodyStart) {
	        	    		 str = str.substring(bodyStart, bodyEnd);
	        	    	 }
	         	    	 // Html.fromHtml drops the markup, so each .ser file holds plain text.
	         	    	 str = Html.fromHtml(str).toString();
	         	    	 muluList.add(res.getTitle());
	           		     out = new ObjectOutputStream(
		           				 new FileOutputStream(destForderPath+"/"+(i+1)+".ser"));
		        			out.writeObject(str);
		        			out.close();
	        	     }
	        	     out = new ObjectOutputStream(
	           				 new FileOutputStream(destForderPath+"/"+0+".ser"));
	        			out.writeObject(muluList);
	        			out.close();
	        	  }  catch(IOException e){

					// On failure only the most recent stream is closed; files already written stay
					// on disk.
					try {
						if(null != out) out.close();
					} catch (IOException e1) {
					}

	        	   }  

	          
	      }
	      /**
	       * Returns the chapter string from zjNum.ser, numbered from 1 as ser writes them. Returns
	       * null when the file is missing, unreadable, or does not hold a String.
	       */
	      public String parSer(String destForderPath,int zjNum){
	    	  ObjectInputStream in = null;
	    	  String s = null;
	    	  try {
	    		 in = new ObjectInputStream(new FileInputStream(destForderPath+"/"+zjNum+".ser"));
				   s = (String)in.readObject();  
    			  in.close();
			  } catch (Exception e) {
				 s = null;
				 try {
						if(null != in) in.close();
				} catch (IOException e1) {
			    }
			 }
	    	 return s;
	      }
		/**
		 * Reads the title list that ser wrote to 0.ser, returning null on any failure.
		 */
		public ArrayList parSer(String destForderPath){
			ObjectInputStream in = null;
			ArrayList s = null;
			try {
				in = new ObjectInputStream(new FileInputStream(
						destForderPath + "/" + 0 + ".ser"));
				s = (ArrayList) in.readObject();
				in.close();
			} catch (Exception e) {
				s = null;
				try {
					if (null != in)
						in.close();
				} catch (IOException e1) {
				}
			}
			return s;
		}
}

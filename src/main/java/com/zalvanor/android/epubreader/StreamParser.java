/*
 * SAX handler that flattens parsed markup into one plain-text buffer with single-character markers
 * and records link and color data alongside it. startElement saves the element name and its
 * attributes (keys lowercased), characters appends text and handles anchors and colored spans, and
 * endElement adds markers for hr and img. Results are read through the getters once parsing ends.
 */
package com.zalvanor.android.epubreader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StreamParser extends DefaultHandler {
	
	private String realName;
	private Map<String, String> attrMap;
	private boolean attsIsNull = true;
	private boolean isStartElement = true;
	private StringBuffer strBuf = new StringBuffer();
	private List<Map<String, Object>> fontColorList = new ArrayList<Map<String, Object>>();//格式如[{colorStr:#ffeeff,index:1,length:5},{colorStr:#ffffff,index:6,length:6}]
	private Map<String, String> hrefMap = new HashMap<String,String>();
	private List<String> hrefList = new ArrayList<String>();
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		isStartElement = true;
		
		// The local name is empty when the parser is not namespace-aware, so the qualified name is
		// used instead.
		if (localName.length() == 0) {
			realName = name;
		} else {
			realName = localName;
		}
		
		attrMap = new HashMap<String, String>();
		 
        for(int i = 0; i < atts.getLength(); i++){
                 attrMap.put(atts.getLocalName(i).toLowerCase(), atts.getValue(i));
        }
        
		attsIsNull = (atts == null);
		// Only in-page links count, and the leading '#' is dropped, so href "#ch2" stores "ch2"
		// and puts a U+FFFE marker before the link text.
		if ("a".equalsIgnoreCase(realName) && !attsIsNull && attrMap.containsKey("href") && attrMap.get("href").toString().indexOf("#") == 0) {
			hrefList.add(attrMap.get("href").toString().substring(1));
			strBuf.append('\uFFFE');
		}
	}
	
	@Override
    public void characters(char[] ch, int start, int length) throws SAXException {
		String str = new String(ch, start, length);
		if (isStartElement) {
			// Collapses runs of line breaks across the whole buffer before the offset is taken, so
			// "a\r\n\r\nb" becomes "a\nb" and recorded indexes match the final text.
			strBuf.replace(0, strBuf.length(), strBuf.toString().replaceAll("(\r?\n)+", "\n"));
			int index = strBuf.length();
			if ("a".equalsIgnoreCase(realName) && !attsIsNull) {
				if (attrMap.get("id") != null && attrMap.get("id").length() > 0) {
					hrefMap.put(attrMap.get("id"), str);
				} else if (attrMap.get("name") != null && attrMap.get("name").length() > 0)  {
					hrefMap.put(attrMap.get("name"), str);
				}
				strBuf.append(str);
			} else {
				if (!attsIsNull && attrMap.containsKey("style")) {
					String styleStr = attrMap.get("style").toLowerCase();
					if (styleStr.indexOf("color") != -1) {//处理颜色
						Map<String, Object> fontColorMap = new HashMap<String, Object>();
						String[] childStyleStr = styleStr.split(";");
						for (int i = 0; i < childStyleStr.length; i++) {
							if (childStyleStr[i].indexOf("color:") > -1) {
								fontColorMap.put("colorStr", childStyleStr[i].substring(childStyleStr[i].indexOf("color:") + 6));
								break;
							}
						}
						// The index is the buffer length before the U+FFFD marker, so a colored
						// range starts at its marker, and its length counts only the trimmed text.
						fontColorMap.put("index", index);
						fontColorMap.put("length", str.trim().length());
						fontColorList.add(fontColorMap);
						
						strBuf.append('\uFFFD');

						// Stops later text chunks of the same element from recording the color a
						// second time.
						attsIsNull = true;
					}
				}
				strBuf.append(str);
			}
		} else {
			// Text that follows a closing tag is appended as it is, with no newline collapsing and
			// no marker.
			strBuf.append(str);
		}
    }
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		isStartElement = false;
		if (localName.length() == 0) {
			realName = name;
		} else {
			realName = localName;
		}
		if ("hr".equalsIgnoreCase(realName)) {
			strBuf.append('\uFFFB').append("\n");
		} else if ("img".equalsIgnoreCase(realName)) {
			strBuf.append('\uFFFC').append("\n");
		}
	}
	
	public String getStrBuf() {
		return strBuf.toString();
	}

	public List<Map<String, Object>> getFontColorList() {
		return fontColorList;
	}

	public List<String> getHrefList() {
		return hrefList;
	}

	public Map<String, String> getHrefMap() {
		return hrefMap;
	}
}

/*
 * Parses XML from a file, a stream or a string into a DOM document and wraps its root element in
 * an XMLElement. createElement makes new elements owned by that same document. These can then be
 * attached under the root with XMLElement.add.
 */
package com.mivizo.android.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLBuilder {

	private Document document = null;
	
	private DocumentBuilderFactory domfac = null;
	
	private DocumentBuilder dombuilder = null;
	
	private XMLElement rootElement = null;
	
	private Node rootNode = null;  
	
	public XMLBuilder(File file) throws Exception{
		
		domfac = DocumentBuilderFactory.newInstance();
		dombuilder = domfac.newDocumentBuilder();
		document = dombuilder.parse(new FileInputStream(file));
		rootNode = document.getDocumentElement();
		rootElement = new XMLElement(rootNode);  
	}
	
	/**
	 * Unlike the file constructor, rootNode here holds the document itself rather than its root
	 * element.
	 */
	public XMLBuilder(InputStream is) throws Exception{
		domfac = DocumentBuilderFactory.newInstance();
		dombuilder = domfac.newDocumentBuilder();   
		document = dombuilder.parse(is);   
		rootElement = new XMLElement(document.getDocumentElement());  
		rootNode = document;
	}
	
	/**
	 * Parse errors are printed rather than thrown, so getRootElement then returns null. getBytes
	 * encodes with the platform default charset.
	 */
	public XMLBuilder(String xml) throws Exception{
		try {
			domfac = DocumentBuilderFactory.newInstance();
			dombuilder = domfac.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			document = dombuilder.parse(is);
			try {
				is.close();
			} catch (Exception ex) {
			}
			
			
			
			rootElement = new XMLElement(document.getDocumentElement()); 
			rootNode = document;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The new element is not part of the tree until it is passed to XMLElement.add.
	 */
	public XMLElement createElement(String tagName){
		Element element = document.createElement(tagName); 
		return new XMLElement(element);  
	}
	
	public XMLElement getRootElement(){
		return rootElement;
	}
}

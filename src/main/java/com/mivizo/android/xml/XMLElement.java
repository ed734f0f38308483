/*
 * Wraps a DOM node with lookups by tag name over its direct children, plus small helpers that add
 * children, attributes, CDATA and text. Every child search compares getNodeName exactly, so
 * prefixed names must include the prefix. Descendants below the first level are never visited. New
 * nodes are created through the owner document captured at construction.
 */
package com.mivizo.android.xml;

import com.mivizo.android.common.MyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement {
	
	private Node entityNode = null;
	
	private Document entityDocument = null;
	
	public XMLElement(Node node){
		entityNode = node;
		// getOwnerDocument returns null when the node is itself a Document, so addCDATA and
		// addAttribute need a node that lives inside a document.
		entityDocument = node.getOwnerDocument(); 
	}
	
	@Override
	public String toString(){
		return entityNode.toString();
	}
	
	public String getNodeName(){
		return entityNode.getNodeName(); 
	}
	
	/**
	 * The child must come from the same document, for example from XMLBuilder.createElement, or
	 * DOM rejects it. Returns this so calls can be chained.
	 */
	public XMLElement add(XMLElement element){  
		entityNode.appendChild(element.getEntityNode());
		return this;
	}
	
	public XMLElement addCDATA(String text){
		CDATASection cdata = entityDocument.createCDATASection(text);
		entityNode.appendChild(cdata);
		return this;
	}
	
	/**
	 * Returns null, not an empty string, when the attribute is missing.
	 */
	public String attributeValue(String key){
		String value = null;
		if(entityNode.hasAttributes()){
			NamedNodeMap map = entityNode.getAttributes();
			if(map.getNamedItem(key) != null){
				value = map.getNamedItem(key).getNodeValue();
			}
		}
		return value;
	}

	public boolean hasAttribute(String key){
		boolean ok = false;
		if(entityNode.hasAttributes()){
			NamedNodeMap map = entityNode.getAttributes();
			if(map.getNamedItem(key)!=null){
				ok = true;
			}
		}
		return ok;
	}
	
	public boolean hasChildElement(String tagName){
		boolean ok = false;
		if(entityNode.hasChildNodes()){ 
			NodeList listChildren = entityNode.getChildNodes();
			Node node = null; 
			for(int i = 0; i < listChildren.getLength(); i++){  
				node = listChildren.item(i);
				if(node.getNodeName().equals(tagName)){
					return true;
				}
			}
		}  
		return ok;
	}
	
	/**
	 * The node must be an Element or the cast throws; an existing attribute with the same name is
	 * replaced.
	 */
	public void addAttribute(String key, String value){
		Attr attr = entityDocument.createAttribute(key);
		attr.setValue(value);
		Element temp = (Element)entityNode;
		temp.setAttributeNode(attr);
		entityNode = temp;
	}
	
	/**
	 * Text content joins all descendant text, so the text of nested children is included before
	 * trimming.
	 */
	public String getTextTrim(){
		String value = "";
		if(entityNode.getTextContent() != null){
			value = entityNode.getTextContent().trim();
		}
		return value;
	}
	
	/**
	 * Per DOM, this removes all children and leaves a single text node.
	 */
	public void setText(String text){
		entityNode.setTextContent(text);
	}
	
	public List<XMLElement> elements(String name){
		List<XMLElement> list = new ArrayList<XMLElement>();
		if(entityNode.hasChildNodes()){
			NodeList listChildren = entityNode.getChildNodes();
			Node node = null;
			for(int i = 0; i < listChildren.getLength(); i++){
				node = listChildren.item(i);
				if(node.getNodeName().equals(name)){
					XMLElement elem = new XMLElement(node);
					list.add(elem);
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the first matching child, or null if none matches, and logs each child name it
	 * scans.
	 */
	public XMLElement element(String name){
		XMLElement elem = null;
		if(entityNode.hasChildNodes()){
			NodeList listChildren = entityNode.getChildNodes();
			Node node = null;
			for(int i = 0; i < listChildren.getLength(); i++){
				node = listChildren.item(i);
				MyLog.d("EpubView", "node.getname = " + node.getNodeName());
				if(node.getNodeName().equals(name)){
					elem = new XMLElement(node); 
					MyLog.d("EpubView", "elem.toString() = " + elem.getTextTrim());
					return elem;
				}
			}
		}
		return elem;
	}
	
	/**
	 * The loop does not stop at a match, so with several matching children the last one's trimmed
	 * text wins. No match gives an empty string.
	 */
	public String elementTextTrim(String name){
		String text = "";
		if(entityNode.hasChildNodes()){
			NodeList listChildren = entityNode.getChildNodes();
			Node node = null;
			for(int i = 0; i < listChildren.getLength(); i++){
				node = listChildren.item(i);
				if(node.getNodeName().equals(name)){ 
					if(node.getTextContent()!=null){
						text = node.getTextContent().trim();
					}
				}
			}
		}	
		return text;
	}
	
	/**
	 * Only the first child with the tag is checked; returns null if that child or the attribute is
	 * missing.
	 */
	public String elementAttributeValue(String name,String key){
		String value = null;
		if(entityNode.hasChildNodes()){
			NodeList listChildren = entityNode.getChildNodes();
			Node node = null;
			for(int i = 0; i < listChildren.getLength(); i ++){
				Node child = listChildren.item(i);
				if(child.getNodeName().equals(name)){
					node = child;
					break;
				}
			}
			if(node != null && node.hasAttributes()){
				NamedNodeMap map = node.getAttributes();
				if(map.getNamedItem(key)!=null){
					value = map.getNamedItem(key).getNodeValue();
				}
			}
		}
		return value;
	}
	
	public Iterator<XMLElement> elementsIterator(String name){
		List<XMLElement> list = new ArrayList<XMLElement>();
		if(entityNode.hasChildNodes()){
			NodeList listChildren = entityNode.getChildNodes();
			Node node = null; 
			for(int i = 0; i < listChildren.getLength(); i ++){
				node = listChildren.item(i);
				if(node.getNodeName().equals(name)){
					XMLElement elem = new XMLElement(node);
					list.add(elem);
				}
			}
		}
		return list.iterator();
	}
	
	public Node getEntityNode(){
		return entityNode;
	}
	
	/**
	 * Any child counts, including whitespace-only text nodes between tags.
	 */
	public boolean hasContent(){
		return entityNode.hasChildNodes();
	}
}

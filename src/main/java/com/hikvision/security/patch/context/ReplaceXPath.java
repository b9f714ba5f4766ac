package com.hikvision.security.patch.context;

import com.hikvision.security.patch.io.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReplaceXPath {

	private String path;
	private String whileIs;
	private String replace;
	private Document addContent;
	
	public static final String ENCRYPT="$encrpty$";
	
	
	public ReplaceXPath(String path,String whileIs,String replace){
		this.path=path;
		this.whileIs=whileIs;
		this.replace=replace;
	}


	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}


	/**
	 * @return the whileIs
	 */
	public String getWhileIs() {
		return whileIs;
	}


	/**
	 * @return the replace
	 */
	public String getReplace() {
		return replace;
	}


	/**
	 * @return the addContent
	 */
	public Document getAddContent() {
		return addContent;
	}


	/**
	 * @param nodeList the nodes copied under a "root" element of a new document
	 */
	public void setAddContent(NodeList nodeList) {
		Document doc = XMLUtils.newDocument();
		Element root = doc.createElement("root");
		for(int i=0;i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			Node cloneNode = node.cloneNode(true);
			cloneNode = doc.importNode(cloneNode, true);
			root.appendChild(cloneNode);
		}
		doc.appendChild(root);
		this.addContent = doc;
	}


}

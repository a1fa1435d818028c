/*
 * Wraps an anchor whose content is not handled, marking its type UNSUPPORTED; the picture and
 * object id operations only print an error to standard error.
 */
package selmeto.drawings;

import selmeto.excel.Relations;

import org.w3c.dom.Node;

public class UnsupportedObjectAnchor extends Anchor {

	public static UnsupportedObjectAnchor loadFromXMLNode(Node content) {
		UnsupportedObjectAnchor img = new UnsupportedObjectAnchor();
		img.type = ContentType.UNSUPPORTED;
		img.contentXml = content;
		
		return img;
	}

	@Override
	public void setPicRefId(int newFilePositionInPkg, Relations relations) {
		System.err.println("ERROR: unsupported operation.");
	}

	public void setObjectId(int newObjectId) {
		System.err.println("ERROR: unsupported operation.");
		
	}

	@Override
	public int getPicRefId() {
		System.err.println("ERROR: unsupported operation.");
		// -1 stands for no usable picture reference.
		return -1;
	}
	
}

package solvivex.core.formatter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a DOM document, with the few calls the documents of SolviVex need: announcements,
 * file lists, upload requests and manifests.
 */
public class SimpleXML {

	private final Document document;
	private final Element element;

	/**
	 * Creates a new document with a root element of the given name.
	 */
	public SimpleXML(String rootName) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		element = document.createElement(rootName);
		document.appendChild(element);
	}

	private SimpleXML(Document document, Element element) {
		this.document = document;
		this.element = element;
	}

	/**
	 * @return the root of the document, or null when it has none
	 */
	public static SimpleXML fromDocument(Document document) {
		if (document == null || document.getDocumentElement() == null) {
			return null;
		}
		return new SimpleXML(document, document.getDocumentElement());
	}

	/**
	 * Appends an empty child element.
	 *
	 * @return the new child
	 */
	public SimpleXML append(String name) {
		Element child = document.createElement(name);
		element.appendChild(child);
		return new SimpleXML(document, child);
	}

	/**
	 * Appends a child element holding the value as text; a null value leaves it empty.
	 *
	 * @return the new child
	 */
	public SimpleXML append(String name, String value) {
		SimpleXML child = append(name);
		if (value != null) {
			child.element.appendChild(document.createTextNode(value));
		}
		return child;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * @return the first direct child of that name, or null
	 */
	public SimpleXML getNode(String name) {
		SimpleXML[] nodes = getNodes(name);
		return nodes.length > 0 ? nodes[0] : null;
	}

	/**
	 * @return the direct children of that name, in document order
	 */
	public SimpleXML[] getNodes(String name) {
		List<SimpleXML> nodes = new ArrayList<SimpleXML>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && name.equals(child.getNodeName())) {
				nodes.add(new SimpleXML(document, (Element) child));
			}
		}
		return nodes.toArray(new SimpleXML[0]);
	}

	public String getName() {
		return element.getTagName();
	}

	/**
	 * @return the text of the element, "" when it is empty
	 */
	public String getValue() {
		return element.getTextContent();
	}
}

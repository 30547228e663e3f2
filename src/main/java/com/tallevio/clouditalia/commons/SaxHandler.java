/*
 * Collects per-item fields from an RSS feed into a NewsData through SAX callbacks. characters
 * appends text to content only inside an item, each start tag clears content, and the end tags of
 * title, description, link, pubDate and encoded append the gathered text to the matching list.
 * Because an item may lack an encoded body, starting the next item pads the text list with an
 * empty string for the previous one. startDocument replaces the data, so getData is read after
 * parsing finishes.
 */
package com.tallevio.clouditalia.commons;

import com.tallevio.clouditalia.dataclasses.NewsData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *         Class for manage the xml file of news, which comes as a feed RSS.
 */

public class SaxHandler extends DefaultHandler {

	public int textChunkCount = 0;

	private boolean _inItem;
	private StringBuffer textBuffer = null;
	private String content = "";
	// class dataclasses in which we provide the treatment of news
	private NewsData _data = new NewsData();
	private boolean insert = false;
	private boolean _inTitle = false;
	private boolean _inUrl = false;
	private boolean _inAbstract = false;
	private boolean _inDate = false;
	private boolean _inText = false;
	private boolean textPresence = false;
	private int count = 0;

	public NewsData getData() {
		return _data;
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh NewsData on each document keeps a reused handler from mixing results from
		// earlier parses.
		_data = new NewsData();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// White space before the start tag is not part of the element's text.
		content = "";

		if (localName.equals("item")) {
			_inItem = true;
			// The first item has no predecessor to pad. Example: with items A (with encoded), B
			// (without) and C, starting C finds textPresence false and adds "" for B, so text
			// index 1 stays aligned with B.
			if (count > 0) {
				if (!textPresence)
					_data.addText("");
			}
			count++;
			// This is reset for each new item and set only when an encoded element ends.
			textPresence = false;

		} else if (localName.equals("title")) {
			_inTitle = true;
		} else if (localName.equals("description")) {
			_inAbstract = true;
		} else if (localName.equals("link")) {
			_inUrl = true;
		} else if (localName.equals("pubDate")) {
			_inDate = true;
		} else if (localName.equals("encoded")) {
			_inText = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// The _inItem check drops the channel-level title, description and link, which sit outside
		// any item.
		if (localName.equals("title") && _inItem) {
			_inTitle = false;
			_data.addTitle(content);
			content = "";
		}

		else if (localName.equals("description") && _inItem) {
			_inTitle = false;
			_data.addPreview(content);
			content = "";
		}

		else if (localName.equals("link") && _inItem) {
			_inUrl = false;
			_data.addUrl(content);
			content = "";
		}

		else if (localName.equals("pubDate") && _inItem) {
			_inDate = false;
			_data.addDate(content);
			content = "";
		}

		else if (localName.equals("encoded") && _inItem) {
			_inText = false;
			_data.addText(content);
			textPresence = true;
			content = "";
		} else if (localName.equals("item") && _inItem) {
			_inItem = false;
			content = "";
		}

		// Content is cleared after every end tag, so whitespace between sibling tags is not
		// carried into the next field.
		content = "";

	}

	@Override
	public void characters(char ch[], int start, int length) {
		String string = new String(ch, start, length);

		if (_inItem) {
			textChunkCount++;
			// The parser may split one text node across several calls, so the chunks are
			// concatenated instead of overwritten.
			content += string;
			insert = true;
		}
	}

}

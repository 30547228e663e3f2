/*
 * Parses a cached RSS file into NewsData by running a namespace-aware SAX reader with a SaxHandler
 * over swapNews.xml in the app's cache directory. Every failure is swallowed and turned into a
 * null result.
 */
package com.tallevio.clouditalia.commons;

import android.content.Context;

import com.tallevio.clouditalia.dataclasses.NewsData;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Parsing {

	public static NewsData parsingNews(Context mContext) throws Exception {

		try {
			SAXParserFactory spf = null;
			SAXParser sp = null;
			XMLReader xr = null;

			// parse
			spf = SAXParserFactory.newInstance();
			// Namespace awareness fills localName, which SaxHandler matches on, so a prefixed tag
			// like content:encoded arrives as "encoded".
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();

			// do not resolve external entities, when the parser supports it
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}

			SaxHandler saxHandler = new SaxHandler();

			xr.setContentHandler(saxHandler);

			// The file must already exist in the cache directory; if it is missing, the stream
			// constructor throws and the method returns null.
			File file = new File(mContext.getCacheDir(), "swapNews.xml");
			FileInputStream fileInputStream = new FileInputStream(file);

			try {
				xr.parse(new InputSource(fileInputStream));
			} finally {
				fileInputStream.close();
			}
			return saxHandler.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

}

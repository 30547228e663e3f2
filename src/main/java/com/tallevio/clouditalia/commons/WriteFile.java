package com.tallevio.clouditalia.commons;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class WriteFile {

	/**
	 * Stores the news feed as swapNews.xml in the cache dir, replacing any earlier copy; this is
	 * the file Parsing.parsingNews reads.
	 */
	public static void writeFile(String text, Context mContext) throws IOException {

		File file = new File(mContext.getCacheDir(), "swapNews.xml");
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

}

// Replacement for snacktory's HtmlFetcher, which no registry serves: it fetches a page with jsoup
// and keeps its title and readable text, one paragraph per <p>, paragraphs split by blank lines.
package de.jetwick.snacktory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

public class HtmlFetcher {

	/**
	 * resolve follows redirects to the final page; the timeout is in milliseconds.
	 */
	public JResult fetchAndExtract(String url, int timeout, boolean resolve) throws IOException {
		Document doc = Jsoup.connect(url).timeout(timeout).followRedirects(resolve).get();
		StringBuilder text = new StringBuilder();
		for (Element p : doc.select("p")) {
			String paragraph = p.text().trim();
			if (paragraph.length() > 0) {
				if (text.length() > 0) text.append("\n\n");
				text.append(paragraph);
			}
		}
		// a page without paragraphs gives the whole text of its body
		if (text.length() == 0) text.append(doc.body().text());
		// Keeps only title and text, unlike snacktory's fuller result.
		return new JResult(doc.title(), text.toString());
	}
}

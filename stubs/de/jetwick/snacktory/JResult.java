// Replacement for snacktory's JResult, which no registry serves: the title and text of a page.
package de.jetwick.snacktory;

public class JResult {
	private final String title;
	private final String text;

	JResult(String title, String text) {
		this.title = title;
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}

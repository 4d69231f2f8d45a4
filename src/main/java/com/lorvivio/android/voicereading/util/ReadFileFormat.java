package com.lorvivio.android.voicereading.util;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorvivio.android.util.IOUtilities;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.sl.extractor.SlideShowExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The text of the files an item can point to, paragraphs split by blank lines.
 */
public class ReadFileFormat {

	public String fileToStringNow(File file) throws IOException {
		return IOUtilities.readFile(file);
	}

	/**
	 * Opens and parses the whole file only to count its pages; the reader is closed even when that
	 * throws.
	 */
	public int pdfNumberOfPages(String path) throws IOException {
		PdfReader reader = new PdfReader(path);
		try {
			return reader.getNumberOfPages();
		} finally {
			reader.close();
		}
	}

	/**
	 * The text of one page, counted from 1. A "#page N#" paragraph comes first when there is a page
	 * before and last when there is a page after; TTSService turns the page on them.
	 */
	public String pdf2text(String path, int page) throws IOException {
		PdfReader reader = new PdfReader(path);
		try {
			StringBuilder text = new StringBuilder();
			// Page 3 of 5 gives "#page 2#", the text, then "#page 4#"; page 1 has no first marker
			// and the last page has no trailing one.
			if (page > 1) text.append("#page ").append(page - 1).append("#\n\n");
			text.append(PdfTextExtractor.getTextFromPage(reader, page));
			if (page < reader.getNumberOfPages()) text.append("\n\n#page ").append(page + 1).append("#");
			return text.toString();
		} finally {
			reader.close();
		}
	}

	public String doc2text(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			WordExtractor extractor = new WordExtractor(in);
			StringBuilder text = new StringBuilder();
			for (String paragraph : extractor.getParagraphText()) {
				// Each paragraph is trimmed and followed by a blank line, so an empty Word
				// paragraph adds more blank lines.
				text.append(paragraph.trim()).append("\n\n");
			}
			return text.toString();
		} finally {
			// The stream is closed even when the extraction throws.
			in.close();
		}
	}

	/**
	 * Each line of a slide is a paragraph.
	 */
	public String ppt2text(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			SlideShowExtractor<?, ?> extractor = new SlideShowExtractor<>(new HSLFSlideShow(in));
			// "Title \n  Point" becomes "Title\n\nPoint"; a run of blank lines also collapses to a
			// single break of two newlines.
			return extractor.getText().replaceAll("\\s*\n\\s*", "\n\n");
		} finally {
			in.close();
		}
	}
}

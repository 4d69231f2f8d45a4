/*
 * Plain JUnit tests without Android. They check LocaleUtils' conversion between locales and
 * dash-separated strings, and they sort both comparator wrappers with Arrays.sort to read back
 * their order. They also run PdfMarginFinder as an iText render listener over page 1 of a PDF
 * written in memory.
 */
package com.lorvivio.android.voicereading.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * The plain Java parts: LocaleUtils, the two comparators and PdfMarginFinder.
 */
public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void localeStringsSplitOnTheDelimiter() {
		// Locale.US comes out as three-letter codes, each followed by a dash.
		assertEquals("eng-USA-", LocaleUtils.getLocaleString(Locale.US));
		// Parsing takes one to three dash-separated parts as language, country and variant. With
		// four parts, it gives null.
		assertEquals(Locale.US, LocaleUtils.getLocaleFromString("en-US"));
		assertEquals(new Locale("eng", "USA"), LocaleUtils.getLocaleFromString("eng-USA-"));
		assertEquals(new Locale("de"), LocaleUtils.getLocaleFromString("de"));
		assertEquals(new Locale("no", "NO", "NY"), LocaleUtils.getLocaleFromString("no-NO-NY"));
		assertNull(LocaleUtils.getLocaleFromString("a-b-c-d"));
		// A null locale gives a null string.
		assertNull(LocaleUtils.getLocaleString(null));
		// A TTSLocale's text is its locale's display name.
		assertEquals(Locale.GERMAN.getDisplayName(), new LocaleUtils.TTSLocale(Locale.GERMAN).toString());
	}

	@Test
	public void filesSortByTheirTimeBothWays() throws Exception {
		File old = folder.newFile("old");
		// Only the order of the two times matters: old is earlier than recent.
		old.setLastModified(1000000L);
		File recent = folder.newFile("recent");
		recent.setLastModified(2000000L);
		// The one-argument constructor sorts oldest first. Passing true sorts newest first.
		FileLastModifiedComparator[] asc = { new FileLastModifiedComparator(recent), new FileLastModifiedComparator(old) };
		Arrays.sort(asc);
		assertEquals(old, asc[0].file);
		FileLastModifiedComparator[] desc = { new FileLastModifiedComparator(old, true), new FileLastModifiedComparator(recent, true) };
		Arrays.sort(desc);
		assertEquals(recent, desc[0].file);
	}

	@Test
	public void itemsSortByTimeWithTiesByIdTheOtherWay() {
		// Each pair is an id and then a time. In descending order, id 7 at time 20 leads, and the
		// tie at time 10 puts id 3 before 5.
		ItemUpdatedTimeComparator[] desc = { new ItemUpdatedTimeComparator(5, 10, true), new ItemUpdatedTimeComparator(3, 10, true),
				new ItemUpdatedTimeComparator(7, 20, true) };
		Arrays.sort(desc);
		assertEquals("[7, 3, 5]", Arrays.toString(desc));
		ItemUpdatedTimeComparator[] asc = { new ItemUpdatedTimeComparator(3, 10), new ItemUpdatedTimeComparator(7, 20),
				new ItemUpdatedTimeComparator(5, 10) };
		Arrays.sort(asc);
		// In ascending order, the same tie reverses to 5 before 3, so ties always run against the
		// time order.
		assertEquals("[5, 3, 7]", Arrays.toString(asc));
	}

	@Test
	public void theMarginFinderBoundsTheTextOfAPage() throws Exception {
		// The PDF has two short paragraphs on a default page, which give two text lines.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, pdf);
		document.open();
		document.add(new Paragraph("First line"));
		document.add(new Paragraph("Second line"));
		document.close();

		// processContent hands the listener back after it has received page 1's text render
		// events.
		PdfMarginFinder finder = new PdfReaderContentParser(new PdfReader(pdf.toByteArray())).processContent(1, new PdfMarginFinder());
		assertTrue(finder.hasText);
		// Each paragraph adds one ascent line and one descent line.
		assertEquals(2, finder.ascentLines.size());
		assertEquals(2, finder.descentLines.size());
		// the default margins of 36 points
		assertEquals(36, finder.getLlx(), 0.5);
		assertTrue(finder.getUry() > finder.getLly() && finder.getWidth() > 0);
		// Height is ury minus lly, within rounding.
		assertEquals(finder.getLly() + finder.getHeight(), finder.getUry(), 0.01);
	}
}

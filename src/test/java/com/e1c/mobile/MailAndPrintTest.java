/*
 * Checks mail composition and printing in a Robolectric-started app, where Engine.calls(name)
 * lists the native calls recorded under that name. For mail, MailToolsImpl first writes the
 * attachment into the exchange directory. sendEmail then waits until the app gets an activity
 * result, so each test reads the started intent from another thread and feeds onActivityResult to
 * release the call. For printing, spool replays the print spooler's calls on a
 * PrintDocumentAdapter. The print tests then check the layout info, the page numbers the engine
 * was asked to draw, the written PDF and the single completion call.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ShadowPrintSpooler;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailAndPrintTest {
	/**
	 * The App activity, started anew before each test.
	 */
	App app;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.start().get();
	}

	@Test
	public void mailIsComposedWithItsAttachmentAndWaitsForTheMailApp() throws Exception {
		// The attachment is stored under attachments in the exchange directory with the given
		// name, and its absolute path is returned.
		String path = MailToolsImpl.createFileFromBinaryData("report".getBytes(StandardCharsets.UTF_8), "r.txt", "text/plain");
		assertEquals(new File(Utils.getExchangeDirectory(), "attachments/r.txt").getAbsolutePath(), path);
		assertEquals("report", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		// A name that climbs out of the attachments folder gives null and writes no file.
		assertNull(MailToolsImpl.createFileFromBinaryData(new byte[1], "../escape.txt", "text/plain"));

		// sendEmail runs off the test thread because it does not return until the mail app's
		// result comes back; on the test thread it would block before the test could answer.
		CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> MailToolsImpl.sendEmail(
				new String[] {"a@example.org"}, new String[0], new String[0], "Subject", "", "<p>Body</p>", new String[] {path}));
		// Waits until the app starts an activity for result and returns that request.
		Intent mail = AppTestSupport.awaitStartedForResult(app).intent;
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("mailto", mail.getSelector().getData().getScheme());
		assertEquals("a@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The HTML paragraph arrives as plain text "Body"; trim drops the line breaks the
		// conversion may add around it.
		assertEquals("Body", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Attachments travel as ExFileProvider content URIs, and reading one through the content
		// resolver gives back the file's bytes.
		assertEquals(ExFileProvider.getUriForPath(app, path), streams.get(0));
		assertEquals("report", new String(app.getContentResolver().openInputStream(streams.get(0)).readAllBytes(), StandardCharsets.UTF_8));
		// No result has been delivered yet, so sendEmail is still waiting.
		assertFalse(sent.isDone());

		// RESULT_OK releases the waiting call; the five-second get fails the test if it never
		// returns.
		app.onActivityResult(0, Activity.RESULT_OK, null);
		sent.get(5, TimeUnit.SECONDS);

		// an empty plain body and no HTML give a mail with no text
		CompletableFuture<Void> empty = CompletableFuture.runAsync(() -> MailToolsImpl.sendEmail(
				new String[] {"a@example.org"}, new String[0], new String[0], "Subject", "", null, new String[0]));
		assertFalse(AppTestSupport.awaitStartedForResult(app).intent.hasExtra(Intent.EXTRA_TEXT));
		// The second mail needs its own result before its call can return.
		app.onActivityResult(0, Activity.RESULT_OK, null);
		empty.get(5, TimeUnit.SECONDS);
	}

	/**
	 * What the print spooler does with an adapter: layout, write the pages of each given set of
	 * ranges into a PDF (a preview, then the print), finish. Returns the last PDF.
	 */
	static File spool(PrintDocumentAdapter adapter, List<PrintDocumentInfo> laidOut, PageRange[]... writes) throws Exception {
		// A4 at 300 dpi, with 500-mil (half-inch) minimum margins, since PrintAttributes.Margins
		// counts thousandths of an inch.
		PrintAttributes attributes = new PrintAttributes.Builder()
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
				.setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500)).build();
		adapter.onStart();
		// There is no previous layout, so the old attributes are null; only a finished layout is
		// recorded, and a failed one leaves laidOut unchanged.
		adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				laidOut.add(info);
			}
		}, new Bundle());
		// A file is made even with no write sets, so spool always returns one, empty in that case.
		File pdf = File.createTempFile("print", ".pdf");
		for (PageRange[] ranges : writes) {
			// Each write set gets a fresh file, so the returned file holds only the last write.
			pdf = File.createTempFile("print", ".pdf");
			try (ParcelFileDescriptor out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE)) {
				// The write result is not checked through the callback; the tests read the PDF
				// instead.
				adapter.onWrite(ranges, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
			}
		}
		// onFinish comes after every write, and the tests count nativeOnComplete once it has run.
		adapter.onFinish();
		return pdf;
	}

	@Test
	public void twoPagesArePrintedIntoAPdf() throws Exception {
		// Puts an entry for document 31 into the engine's documents before printing.
		Engine.documents.put(31L, 1000);
		// Hands a print job for document 31 to ShadowPrintSpooler, where the test reads its
		// attributes and adapter.
		MobilePrintDocumentAdapter.doPrint(31, false, true);
		ShadowPrintSpooler.Job job = ShadowPrintSpooler.jobs.get(0);
		assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.attributes.getColorMode());
		List<PrintDocumentInfo> laidOut = new ArrayList<>();
		// a preview of the second page, then the print of the two pages chosen one by one
		File pdf = spool(job.adapter, laidOut, new PageRange[] {new PageRange(1, 1)}, new PageRange[] {new PageRange(0, 0), new PageRange(1, 1)});

		// The layout reports two pages for the document.
		assertEquals(2, laidOut.get(0).getPageCount());
		List<Object> drawn = new ArrayList<>();
		for (Engine.Call call : Engine.calls("nativeOnDrawPage"))
			drawn.add(call.args.get(1));
		// The engine gets page numbers counted from 1: the preview of PageRange(1, 1) draws page
		// 2, then the print of ranges 0 and 1 draws pages 1 and 2.
		assertEquals(List.of(2, 1, 2), drawn);
		try (PDDocument document = PDDocument.load(pdf)) {
			assertEquals(2, document.getNumberOfPages());
			// Renders the second page and looks in the box from x 60 to 199 and y 40 to 79 for a
			// pixel of exact black, showing the engine's drawing reached the PDF.
			BufferedImage page = new PDFRenderer(document).renderImage(1);
			boolean ink = false;
			for (int x = 60; x < 200 && !ink; x++)
				for (int y = 40; y < 80 && !ink; y++)
					ink = (page.getRGB(x, y) & 0xffffff) == 0;
			assertTrue(ink);
		}
		// Two writes still give a single completion.
		assertEquals(1, Engine.calls("nativeOnComplete").size());
	}

	@Test
	public void zeroPagesFailTheLayoutAndStillCompleteOnce() throws Exception {
		List<PrintDocumentInfo> laidOut = new ArrayList<>();
		// No pages are put for document 32 in this test, and spool gets no write sets, so only
		// layout and finish run.
		spool(new MobilePrintDocumentAdapter(app, 32), laidOut);
		// The failed layout never reaches onLayoutFinished.
		assertTrue(laidOut.isEmpty());
		assertTrue(Engine.calls("nativeOnDrawPage").isEmpty());
		// onFinish still reports completion exactly once, even though the layout failed.
		assertEquals(1, Engine.calls("nativeOnComplete").size());
	}
}

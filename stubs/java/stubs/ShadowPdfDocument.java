/*
 * Stand-in for the platform's PDF renderer (the native part of android.graphics.pdf.PdfDocument),
 * which Robolectric lacks: each page is drawn into a white bitmap through a plain raster canvas,
 * and writeTo writes a PDF whose pages show those bitmaps, one full-page image each.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	private static final Map<Long, List<Bitmap>> documents = new HashMap<>();
	private static long lastDocument;

	@Implementation
	protected long nativeCreateDocument() {
		synchronized (documents) {
			documents.put(++lastDocument, new ArrayList<>());
			return lastDocument;
		}
	}

	@Implementation
	protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
		// The content rectangle is ignored and the canvas spans the whole page, where the platform
		// clips and shifts drawing to that rectangle.
		Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		synchronized (documents) {
			documents.get(document).add(page);
		}
		return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
				ClassParameter.from(long.class, page.getNativeInstance()));
	}

	/**
	 * Empty here, as the bitmap joined the document when the page started.
	 */
	@Implementation
	protected void nativeFinishPage(long document) {
	}

	@Implementation
	protected void nativeClose(long document) {
		synchronized (documents) {
			documents.remove(document);
		}
	}

	/**
	 * The chunk buffer is unused and pages are written as images, so text is not selectable as it
	 * is in the platform's vector output.
	 */
	@Implementation
	protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
		List<Bitmap> pages;
		synchronized (documents) {
			pages = documents.get(document);
		}
		PdfWriter pdf = new PdfWriter(out);
		int count = pages.size();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < count; i++)
			kids.append(3 + 3 * i).append(" 0 R ");
		pdf.object("<< /Type /Catalog /Pages 2 0 R >>", null);
		pdf.object("<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>", null);
		for (Bitmap page : pages) {
			int w = page.getWidth();
			int h = page.getHeight();
			int first = pdf.objects + 1;
			pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im "
					+ (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>", null);
			pdf.object("<< /Length %d >>", ("q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.US_ASCII));
			pdf.object("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length %d >>", rgb(page));
		}
		pdf.finish();
	}

	private static byte[] rgb(Bitmap page) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
			int[] row = new int[page.getWidth()];
			for (int y = 0; y < page.getHeight(); y++) {
				page.getPixels(row, 0, row.length, 0, y, row.length, 1);
				for (int pixel : row) {
					deflate.write(Color.red(pixel));
					deflate.write(Color.green(pixel));
					deflate.write(Color.blue(pixel));
				}
			}
		}
		return packed.toByteArray();
	}

	/** Writes numbered objects and the cross-reference table that lists where each begins. */
	private static final class PdfWriter {
		private final OutputStream out;
		private final List<Integer> offsets = new ArrayList<>();
		private int written;
		int objects;

		PdfWriter(OutputStream out) throws IOException {
			this.out = out;
			write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
		}

		private void write(byte[] bytes) throws IOException {
			out.write(bytes);
			written += bytes.length;
		}

		/** An object whose dictionary takes the stream's length for %d when it has one. */
		void object(String dictionary, byte[] stream) throws IOException {
			offsets.add(written);
			objects++;
			String head = objects + " 0 obj\n" + (stream == null ? dictionary : String.format(dictionary, stream.length));
			write(head.getBytes(StandardCharsets.US_ASCII));
			if (stream != null) {
				write("\nstream\n".getBytes(StandardCharsets.US_ASCII));
				write(stream);
				write("\nendstream".getBytes(StandardCharsets.US_ASCII));
			}
			write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
		}

		void finish() throws IOException {
			int xref = written;
			StringBuilder table = new StringBuilder("xref\n0 " + (objects + 1) + "\n0000000000 65535 f \n");
			for (int offset : offsets)
				table.append(String.format("%010d 00000 n \n", offset));
			table.append("trailer\n<< /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
			write(table.toString().getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}
}

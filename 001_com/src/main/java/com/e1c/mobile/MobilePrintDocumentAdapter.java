/*
 * Prints a document rendered by native code through the Android print framework. doPrint sets
 * orientation and color preferences and starts a job with a new adapter. onLayout converts the
 * page size and minimum margins from mils to 72-dpi points, asks native code for the page count
 * and reports it. onWrite draws each page in range onto a PDF page canvas through native code and
 * writes the PDF to the destination. The printing flag makes nativeOnComplete run once, on success
 * or failure, and afterwards makes layout fail and write cancel.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import androidx.annotation.Keep;

import java.io.FileOutputStream;
import java.io.IOException;

class MobilePrintDocumentAdapter extends PrintDocumentAdapter {
	Context context;
	long nativeHandle;
	private int pageCount;
	int contentWidth;
	int contentHeight;
	PrintedPdfDocument pdfDocument;
	/** The last layout's attributes, for a write that comes without a new layout. */
	PrintAttributes attributes;
    /**
     * True from construction until reportError first runs; layout and write both check it before
     * doing any work.
     */
    boolean printing;
	  
    @Keep
    public static void doPrint(long nativeHandle, boolean landscape, boolean monochrome) {
      PrintManager printManager = (PrintManager) App.sActivity.getSystemService(Context.PRINT_SERVICE);
      String jobName = " Document";
      PrintAttributes.Builder builder = new PrintAttributes.Builder();
      System.out.println("/1C landscape="+landscape+" momochrome="+monochrome);
        
      // Only preferences are set here; size and color stay unset unless requested, leaving the
      // choice to the print dialog.
      if (landscape) builder.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
      if (monochrome) builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);// ,но здесь можно выбрать печать в режиме варианта оттенков серого COLOR_MODE_MONOCHROME-ч/б, либо COLOR_MODE_COLOR - полноцветный
      printManager.print(jobName, new MobilePrintDocumentAdapter(App.sActivity, nativeHandle), builder.build());// тут можно задать боле точные параметры, в том числе и ориентацию методом setMediaSize, см. комментарии на метод setColorMode(), 
	  
    }

	private boolean isPageInRange(PageRange[] ranges, int page) {
		// Both ends are inclusive and pages are zero-based, so a range 0..2 covers indices 0, 1
		// and 2.
		for (PageRange range : ranges) {
			if (range.getStart() <= page && range.getEnd() >= page)
				return true;
		}
		return false;
	}
  
    private static native void nativeOnComplete(long nativeHandle);
    private static native int nativeOnPaginatePage(int W, int H, int x1, int y1, int x2, long nativeHandler);
    private static native void nativeOnDrawPage(GraphicsImpl G, int page, long nativeHandler);

	public MobilePrintDocumentAdapter(Context context,long nativeHandle) {
		this.nativeHandle = nativeHandle;
		// The application context is kept rather than the activity passed in.
		this.context = context.getApplicationContext();
		this.printing = true;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes,
		PrintAttributes newAttributes,
		CancellationSignal cancellationSignal,
		LayoutResultCallback callback,
		Bundle metadata) {
		if (!printing) {
          callback.onLayoutFailed("Page count calculation failed.");
          return;
		}
		try {
		  // A fresh PDF document is built on each layout pass so its page size follows the newest
		  // attributes; the previous one is closed.
		  if (pdfDocument != null)
		    pdfDocument.close();
		  pdfDocument = new PrintedPdfDocument(context, newAttributes);
		  attributes = newAttributes;

		  // Respond to cancellation request
		  if (cancellationSignal.isCanceled() ) {
			callback.onLayoutCancelled();
		    return;
		  }

		  int DPI = 72;// 72 dot/inch
		  // Mils are thousandths of an inch, so a width of 8268 mils gives 8268 * 72 / 1000 = 595
		  // points after integer division.
		  int w = (newAttributes.getMediaSize().getWidthMils() * DPI / 1000);
		  int h = (newAttributes.getMediaSize().getHeightMils() * DPI / 1000);
System.out.println("/1C getMediaSize w="+newAttributes.getMediaSize().getWidthMils()+" h="+newAttributes.getMediaSize().getHeightMils());// для печати мобильными устройствами учитываются отступы принтера
		  int x1 = newAttributes.getMinMargins().getLeftMils() * DPI / 1000;
		  int y1 = newAttributes.getMinMargins().getTopMils() * DPI / 1000;  
		  int x2 = newAttributes.getMinMargins().getRightMils() * DPI / 1000;  
		  int y2 = newAttributes.getMinMargins().getBottomMils() * DPI / 1000;
System.out.println("/1C getMinMargins l="+newAttributes.getMinMargins().getLeftMils()+" t="+newAttributes.getMinMargins().getTopMils());            
System.out.println("/1C getMinMargins r="+newAttributes.getMinMargins().getRightMils()+" b="+newAttributes.getMinMargins().getBottomMils());
		  // Content size excludes the margins on both sides; onWrite divides the PDF content
		  // rectangle by it to get a scale.
		  contentWidth = w - x1 - x2; 
		  contentHeight = h - y1 - y2;
		  pageCount = nativeOnPaginatePage( w, h, x1, y1, 72 //DPI 
												, this.nativeHandle ); // для печати мобильными устройствами размер страницы высчитывается через нативную часть заранее
		  // A count of zero or less from native code is reported as a failed layout.
		  if (pageCount > 0) {
			PrintDocumentInfo info = new PrintDocumentInfo
									  .Builder("print_output.pdf")
									  .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
									  .setPageCount(pageCount)
									  .build();
		   // Passing true tells the framework the layout changed, so it asks for the pages to be
		   // written again.
		   callback.onLayoutFinished(info, true);
		  }
		  else {
			callback.onLayoutFailed("Page count calculation failed.");
		  }
		} catch (Exception e) {
		  e.printStackTrace();
		  reportError(e.getMessage());
		  // reportError runs before the rethrow, so native code is told the job is over even when
		  // layout throws.
		  throw e;
		}
	}

	@Override
	public void onWrite(PageRange[] pageRanges,
		ParcelFileDescriptor destination,
		CancellationSignal cancellationSignal,
		WriteResultCallback callback) {
		try {
		  if (!printing) {
            callback.onWriteCancelled();
			return;
          }

		  if (pdfDocument == null)
		    pdfDocument = new PrintedPdfDocument(context, attributes);
		  for (int i = 0; i < pageCount; i++) { //обработка всех выбранных диапазонов
			if (isPageInRange(pageRanges, i)) {

			  // The PDF page number is the zero-based loop index i.
			  PdfDocument.Page page = pdfDocument.startPage(i);//Метод начала печати каждой страницы в pdf документ.

	          // Respond to cancellation request
	          if (cancellationSignal.isCanceled() ) {
	            callback.onWriteCancelled();
	            pdfDocument.close();
	            pdfDocument = null;
	            return;
	          }

	          // нативно отрисовываем текущюю страницу по canvas
			  Canvas canvas = page.getCanvas();
			  float scale = Math.min((float) pdfDocument.getPageContentRect().width() / contentWidth,
			                         (float) pdfDocument.getPageContentRect().height() / contentHeight);
System.out.println("/1C canvas scale="+scale+" w="+canvas.getWidth()+" "+canvas.getHeight());
			  // Native code numbers pages from 1, so index 0 is drawn as page 1.
			  nativeOnDrawPage(GraphicsImpl.fromCanvas(canvas), i + 1, //номер страниц сквозной (1...N)
			                   nativeHandle
			                   );

			  pdfDocument.finishPage(page);//Окончание печати страницы
			}
		  }

		  try {
			// All pages finished above are written to the destination in one step.
			pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
		  } catch (IOException e) {
		    callback.onWriteFailed(e.toString());
		    return;
		  } finally {
            // The finally block releases the document even when writing fails; a later write
            // without a new layout makes another from the same attributes.
            pdfDocument.close();// PdfDocument нужно закрывать.
            pdfDocument = null;
          }
		  // The requested ranges are reported back as the written ones.
		  callback.onWriteFinished(pageRanges);

		} catch (Exception e) {
		  e.printStackTrace();
		  reportError(e.getMessage());
		  throw e;
		}
	}

	public void onFinish() {
        // reportError ignores its argument; calling it here makes sure native code gets its
        // completion once the job ends.
        reportError("");
	}

    public void reportError(String e) {
        // The flag makes nativeOnComplete run only once, even when an exception and onFinish both
        // reach this method.
        if (printing) {
          printing = false;
          nativeOnComplete(nativeHandle);
        }
    }
	  
}

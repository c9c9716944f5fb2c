/*
 * Stand-in for the print spooler, which Robolectric lacks: PrintManager.print keeps each job's name,
 * adapter and attributes for the host (the tests, the launcher) to drive as the spooler would.
 */
package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
	/** A job handed to the spooler. */
	public static final class Job {
		public final String name;
		public final PrintDocumentAdapter adapter;
		public final PrintAttributes attributes;

		Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			this.name = name;
			this.adapter = adapter;
			this.attributes = attributes;
		}
	}

	public static final List<Job> jobs = new ArrayList<>();

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		jobs.add(new Job(printJobName, documentAdapter, attributes));
		return null;
	}

	@Resetter
	public static void reset() {
		jobs.clear();
	}
}

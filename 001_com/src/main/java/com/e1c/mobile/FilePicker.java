/*
 * Results of the file pickers the engine starts (request codes 7000 and 8000): the chosen
 * documents' URIs go back to the engine with the request code; none when the person cancelled.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import java.util.ArrayList;

class FilePicker {
	static native void NativeOnFilesPicked(int requestCode, String[] uris);

	static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		ArrayList<String> uris = new ArrayList<>();
		if (resultCode == Activity.RESULT_OK && intent != null) {
			ClipData clip = intent.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++)
					uris.add(clip.getItemAt(i).getUri().toString());
			} else if (intent.getData() != null) {
				uris.add(intent.getDataString());
			}
		}
		NativeOnFilesPicked(requestCode, uris.toArray(new String[0]));
	}
}

/*
 * Hands mail and attachment files from the app to the platform.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * sendEmail builds a send intent with recipients, body and content URIs and hands it to
 * App.startIntent. createFileFromBinaryData writes bytes into the attachments folder of the
 * exchange directory and returns a path that can be passed back to sendEmail. Files are accepted
 * only inside that folder.
 */
class MailToolsImpl {

    @Keep
    public static void sendEmail(String recipientsTo[], String recipientsCc[], String recipientsBcc[], String subject, String body, String htmlbody, String attachmentsPaths[]) {

        Intent    emailIntent;
        ArrayList<Uri> uris = new ArrayList<>();

        // SEND_MULTIPLE is chosen whenever paths are given, even if every one is later skipped and
        // the URI list stays empty.
        if (attachmentsPaths.length > 0) {
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            for (String path : attachmentsPaths) {
                if (path != null) {

                    File    file = new File(path);
                    // Missing or unreadable files are skipped silently; the rest are turned into
                    // provider URIs so the mail app can read them.
                    if (file.exists() && file.canRead())
                        uris.add(ExFileProvider.getUriForPath(App.sActivity, file.getAbsolutePath()));

                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else
            emailIntent = new Intent(Intent.ACTION_SEND);

        // Ставим разрешение чтения на уровне намерения email клиенту
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ a mailto selector limits matching apps to mail clients; older versions
            // only set the message MIME type.
            emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        } else
            emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL  , recipientsTo);
        emailIntent.putExtra(Intent.EXTRA_CC  , recipientsCc);
        emailIntent.putExtra(Intent.EXTRA_BCC  , recipientsBcc);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        CharSequence bodyText = body;
        // The plain body wins; only when it is empty is the HTML, if any, converted to text for
        // EXTRA_TEXT.
        if (body.isEmpty() && htmlbody != null) {
            bodyText = Html.fromHtml(htmlbody);
        }
        if (bodyText.length() > 0)
            emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
        if (htmlbody != null && htmlbody.length() > 0)
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlbody);

        App.startIntent(emailIntent, true, 0);

    }

    @Keep
    public static String createFileFromBinaryData (byte attachmentData[], String displayName, String dataType) {

        try {

            String dirPath = Utils.getExchangeDirectory() + "/attachments/";
            File dir = new File(dirPath);
            dir.mkdirs();

            if (displayName == null || displayName.isEmpty()) {

                String    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(dataType);
                // Without a name the file is named by the current time in milliseconds, plus an
                // extension looked up from the MIME type when one is known.
                displayName = "" + new Date().getTime();

                if (ext != null && !ext.isEmpty())
                    displayName += "." + ext;

            }

            String filepath = dirPath + displayName;
            File   binaryfile = new File (filepath);

            // Rejects names that resolve outside the folder, e.g. "../x" becomes a path beside
            // attachments, and null is returned.
            if (!isInsideDirectory(dir, binaryfile))
                return null;

            if (!binaryfile.exists())
                if (!binaryfile.createNewFile())
                    return null;

            // An existing file of the same name is truncated and overwritten.
            try (FileOutputStream stream = new FileOutputStream(binaryfile)) {
                stream.write (attachmentData);
            }

            return binaryfile.getAbsolutePath();

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return null;

        } catch (IOException e) {

            e.printStackTrace();
            return null;

        }

    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {

        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator stops a sibling such as "attachments2" from passing as inside
        // "attachments".
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);

    }

}

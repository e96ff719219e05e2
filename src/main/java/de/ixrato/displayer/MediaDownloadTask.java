/*
 * Downloads the media files for one presentation's slides to external storage in the background,
 * showing a progress dialog unless silent. The constructor flips the stored media-folder choice
 * and reads the server address. Then onPreExecute shows the dialog, doInBackground fetches files
 * slide by slide, onProgressUpdate updates the count, and onPostExecute either calls the listener
 * or shows an error dialog. Website slides are skipped, and HTML slides have their embedded img
 * sources fetched into a pool folder. Other slides are fetched from the API unless a local file
 * with a matching checksum exists. An IOException stops the loop and is reported to the server's
 * log endpoint.
 */
package de.ixrato.displayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import de.ixrato.displayer.network.ApiCallback;
import de.ixrato.displayer.network.ApiClient;
import de.ixrato.displayer.model.SlideItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Held weakly so a pending task does not keep a screen's context alive; the background error
     * report and onPostExecute read it back with get().
     */
    private final WeakReference<Context> contextRef;
    private List<SlideItem> slides;
    private int presentationId;
    private ProgressDialog progressDialog;
    private CompletionListener listener;
    private String baseUrl;
    private String apiUrl;
    /**
     * When true, the progress dialog is created but never shown, updated or cancelled.
     */
    private boolean silent;

    MediaDownloadTask(Context context, int presentationId, List<SlideItem> slideItemList, boolean silent, CompletionListener listener) {

        this.contextRef = new WeakReference<>(context);
        this.presentationId = presentationId;
        this.slides = slideItemList;
        this.silent = silent;
        this.listener = listener;

        // Runs on every construction, so merely creating a task flips the folder preference, even
        // if the task is never executed.
        selectMediaFolder(context, presentationId);
        baseUrl = ApiClient.serverAddress(context);
        // baseUrl serves the HTML-embedded media paths, while apiUrl is used for the per-slide
        // downloads.
        apiUrl = baseUrl + "/api/v3";

        this.progressDialog = new ProgressDialog(context);
    }

    /**
     * Wechselt bei jedem Aufruf zwischen den beiden Medienordnern (Fiore und DeBlanc)
     * und legt den Ordner der Präsentation an, falls er noch nicht existiert.
     */
    private static boolean selectMediaFolder(Context context, int presentationId) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Flipped before use: the first call with nothing stored (default false) selects Fiore,
        // the next DeBlanc, and so on.
        boolean usingSecondaryPath = preferences.getBoolean("using_secondary_path", false);
        SharedPreferences.Editor editor = preferences.edit();
        usingSecondaryPath = !usingSecondaryPath;
        editor.putBoolean("using_secondary_path", usingSecondaryPath);
        editor.apply();

        String mediaFolder;
        if (usingSecondaryPath) {
            mediaFolder = "Fiore";
        } else {
            mediaFolder = "DeBlanc";
        }

        //Hopsasa, ich bastel mir uns einen Pfad...
        File pathToMedia = new File(context.getExternalFilesDir(null) + "/" + mediaFolder + "/presentations/" + presentationId);
        Log.d("DownloadMediaFiles", "Switched media folder to " + pathToMedia.getAbsolutePath());

        //...ob diesen Pfad gibt's auch?
        if (!pathToMedia.exists()) {
            // Returns false only when the directory is missing and mkdirs cannot create it.
            return pathToMedia.mkdirs();
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        try {

            // An empty list counts as failure, so onPostExecute shows the error dialog instead of
            // calling the listener.
            if (slides.size() == 0) {
                return false;
            }

            int count = 0;
            for (final SlideItem slide : slides) {


                // webseiten werden gar nicht erst runtergeladen
                if (slide.getSlideType().equals("website")) {
                    continue;
                }

                // Download von geschachtelten Html Medienressourcen
                if (slide.getSlideType().equals("html")) {

                    if(slide.getHtml() == null){
                        continue;
                    }

                    // Reguläre Ausdrücke ftw: Alles, was in einem img-tag liegt
                    String pattern = "<img[^>]+src=\"([^\">]+)\"";
                    Pattern pat = Pattern.compile(pattern);

                    // The stored HTML is Base64 text, which is decoded and then turned into a
                    // String with the platform default charset.
                    byte[] html = Base64.decode(slide.getHtml(), Base64.DEFAULT);
                    String html_string = new String(html);

                    Matcher matcher = pat.matcher(html_string);

                    // alle enthaltenen img-tags durchgehen und... naja downloaden halt
                    while (matcher.find()) {

                        // bilddateinamen raussuchen
                        String fileName = URLDecoder.decode(matcher.group(1), "UTF-8");

                        // The download URL keeps the still-encoded src, while the local names use
                        // the decoded form. Example: src media/_12/img/a%20b.png gives the URL
                        // baseUrl/media/_12/img/a%20b.png and simpleFileName a b.png. It also
                        // gives mediaFolder img/, once the media/_12/ prefix and the file name are
                        // removed.
                        String downloadUrl = baseUrl + "/" + matcher.group(1);
                        String simpleFileName = new File(fileName).getName();

                        String mediaFolder = fileName
                                .replaceAll("media/_[0-9]+/", "")
                                .replace(simpleFileName, "");

                        // A .. segment in the folder part, or a bare .. name, would write outside
                        // the pool directory, so such sources are skipped. Example:
                        // media/_1/../x.png leaves mediaFolder ../, which is skipped.
                        if (containsParentReference(mediaFolder) || simpleFileName.equals("..")) {
                            Log.d("DownloadMediaFiles", "Skipping media file outside pool: " + fileName);
                            continue;
                        }

                        URL url = new URL(downloadUrl);
                        url.openConnection().connect();

                        try (InputStream input = new BufferedInputStream(url.openStream(), 4096);
                             OutputStream output = new FileOutputStream(slide.getLocalPoolPath(mediaFolder) + "/" + simpleFileName)) {

                            // download the file
                            byte[] data = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = input.read(data)) != -1) {
                                output.write(data, 0, bytesRead);
                            }

                            output.flush();
                        }
                    }
                    // HTML slides never reach the counter or the checksum-based download below.
                    continue;
                }

                // Only slides reaching this point are counted. onProgressUpdate shows the full
                // list size as the total, which also includes website and HTML slides.
                count++;
                publishProgress(count);

                // An existing file whose checksum matches case-insensitively is reused. A missing
                // file or a different checksum triggers a fresh download that overwrites the path.
                if (new File(slide.getPresentationPath()).exists() && slide.getChecksum().equalsIgnoreCase(slide.computeFileChecksum())) {
                    Log.d("DownloadMediaFiles", "Skipping download of " + apiUrl + "/presentation/" + slide.getPresentationId() + "/slide/" + slide.getSlideId());
                    continue;
                }

                // Datei noch nicht heruntergeladen, also Download beginnen
                Log.d("DownloadMediaFiles", "Downloading " + apiUrl + "/presentation/" + slide.getPresentationId() + "/slide/" + slide.getSlideId());
                // Slide files come from /api/v3/presentation/{presentationId}/slide/{slideId}
                // under the server address.
                URL url = new URL(apiUrl + "/presentation/" + slide.getPresentationId() + "/slide/" + slide.getSlideId());
                url.openConnection().connect();
                // A missing file on either side is printed and, like any other IOException, ends
                // the whole task.
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(slide.getPresentationPath())) {

                    // download the file
                    byte[] data = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = input.read(data)) != -1) {
                        output.write(data, 0, bytesRead);
                    }

                    output.flush();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } catch (IOException e) {

            // The full stack trace is turned into text so it can be posted as the message field,
            // alongside the presentation id.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Map<String, String> params = new HashMap<>();
            params.put("presentationId", String.valueOf(this.presentationId));
            params.put("message", sw.toString());

            RequestQueueHolder queueHolder = RequestQueueHolder.getInstance(contextRef.get());
            ApiClient.request(contextRef.get(), queueHolder.getRequestQueue(), Request.Method.POST, "/device/log", params, new ApiCallback() {

                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(VolleyError error) {
                    // Kein Logeintrag, kein Problem.
                }
            });

            // Failure makes onPostExecute show the error dialog; files written by earlier
            // iterations stay on disk.
            return false;
        }

        return true;
    }

    private static boolean containsParentReference(String path) {
        // Splits on both slash and backslash, so a\..\b is caught as well as a/../b; segments such
        // as ..x do not match.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if (!silent) {
            progressDialog.cancel();
        }
        // On failure the listener is not called, and only an error dialog with an OK button
        // appears.
        if (!result) {
            Context context = contextRef.get();
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.dialog_title_error_playing));
            builder.setMessage(context.getString(R.string.dialog_message_error_playing));
            builder.setPositiveButton("OK", null);
            builder.show();
        } else {

            listener.onSuccess();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        if (!silent) {
            // Example: with five slides of which two are websites, the third counted file reads
            // Datei 3 von 5.
            String message = String.format(Locale.GERMAN, "Datei %d von %d wird heruntergeladen…", values[0], slides.size());
            progressDialog.setMessage(message);
        }
    }

    @Override
    protected void onPreExecute() {

        if (!silent) {
            // Not cancelable, so the user cannot dismiss it while downloads run; onPostExecute
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Dateien werden heruntergeladen…");
            progressDialog.show();
        }
    }

    /**
     * Called on the main thread from onPostExecute, and only when doInBackground returned true.
     */
    interface CompletionListener {

        void onSuccess();
    }
}

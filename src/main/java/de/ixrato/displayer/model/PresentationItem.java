/*
 * Models one presentation that Gson parses from presentation.json, keeps its slides in play order,
 * and carries two background tasks that work against an SMB share. DownloadTask reads connection
 * settings from shared preferences, checks the share and its license.txt, then parses
 * presentation.json and every slide-*.json. It copies image and video content into local files,
 * persists everything through PresentationDao and reports to a DownloadCallback. ModifiedCheckTask
 * compares presentation.json's modification time with the value DownloadTask stored, and tells a
 * ModifiedCallback whether the share changed. DownloadTask holds updating.lock on the share while
 * it copies, and ModifiedCheckTask reports no change while that file exists.
 */
package de.ixrato.displayer.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import jcifs.smb.SmbFileInputStream;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import de.ixrato.displayer.PresentationDao;
import de.ixrato.displayer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Playback state lives in each SlideItem's enabled flag: a disabled slide is still to be shown and
 * an enabled one has been shown. nextSlide, resetSlides and findSlideById all read or rewrite
 * these flags in list order.
 */
public class PresentationItem {

    @SerializedName("title")
    private String title;

    @SerializedName("presentation_id")
    private int presentationId;

    /**
     * Kept sorted by slide position through setSlides; every playback method walks it in that
     * order.
     */
    private ArrayList<SlideItem> slides=new ArrayList<>();

    @SerializedName("license_id")
    private int licenseId;

    @SerializedName("refresh")
    private String refresh;

    /**
     * Set only by prepareDirectory, to 2, and exposed through getState.
     */
    private int state;

    @SerializedName("minutes")
    private int minutes;

    /**
     * Held as an int from JSON; isTainted treats only the value 1 as true, so 0, 2 or a missing
     * field all read as false.
     */
    @SerializedName("is_tainted")
    private int isTainted;

    @SerializedName("instructions")
    private StubModel instructions;

    /**
     * First disables every slide, then enables the slides that come before the match and returns
     * the match still disabled, so the next nextSlide call returns that same slide. With ids 5, 7,
     * 9 and lastShown 7, slide 5 ends enabled and 7 and 9 disabled. If no id matches, every slide
     * ends enabled and null is returned.
     */
    public SlideItem findSlideById(int lastShown) {
        for (SlideItem slide : this.slides) {
            slide.setEnabled(false);
        }
        // slides before the found one are marked as already shown
        for (SlideItem slide : this.slides) {
            if(slide.getSlideId()==lastShown)
                return slide;
            else
                slide.setEnabled(true);
        }
        return null;
    }

    public StubModel getInstructions() {
        return instructions;
    }

    public void setRefresh(final String refresh) {
        this.refresh = refresh;
    }

    /**
     * Appends to the existing list rather than replacing it, so calling it twice with the same
     * slides holds each one twice. The list is then re-sorted by position; Collections.sort is
     * stable, so slides with equal positions keep their insertion order.
     */
    @SerializedName("slides")
    public void setSlides(Collection<SlideItem> slides) {
        this.slides.addAll(slides);
        Collections.sort(this.slides, new Comparator<SlideItem>() {
            @Override
            public int compare(SlideItem lhs, SlideItem rhs) {
                return Integer.compare(lhs.getSlidePosition(), rhs.getSlidePosition());
            }
        });
    }
    /**
     * Ensures the presentation's tmp folder under the app's external files directory exists. It
     * returns true if the folder was already there or mkdirs created it, including any missing
     * parents.
     */
    private boolean prepareDirectory(Context context) {
        state = 2;
        File folder = new File(context.getExternalFilesDir(null) + "/presentations/"+presentationId+"/tmp");
        return folder.isDirectory() || folder.mkdirs();
    }

    public boolean isTainted() {
        return isTainted == 1;
    }

    /**
     * Splits on both forward and back slashes and looks for a segment that is exactly "..". Thus
     * "a/../b" and "a\..\b" return true, while "..b" or "a..b" return false, and null returns
     * false.
     */
    private static boolean hasParentSegment(String name) {
        if (name == null)
            return false;
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * Reads only the first line of license.txt in the share folder and passes it to
     * decryptLicense. It succeeds only when that yields a non-empty string. A missing file gives a
     * file-not-found result, an empty file falls through to the unknown-error result, and any
     * exception becomes an error result carrying its message.
     */
    private static OperationResult checkLicense(NtlmPasswordAuthentication auth, String path, WeakReference<Context> ctx) {
        BufferedReader br;
        String licenseremotepath;
        licenseremotepath = path + "/license.txt";
        SmbFile licensefile;
        try {
            if (auth == null)
                licensefile = new SmbFile(licenseremotepath);
            else
                licensefile = new SmbFile(licenseremotepath, auth);
            // Checked before opening a stream so a missing license gives a message naming the
            // exact remote path.
            if (!licensefile.exists())
                return new OperationResult(false, String.format(Locale.getDefault(), ctx.get().getString(R.string.error_file_not_found), licenseremotepath));
            // Input license in case there is one
            InputStream inputStream = new SmbFileInputStream(licensefile);
            br = new BufferedReader(new InputStreamReader(inputStream));
            String license = br.readLine();
            if (license != null) {
                String decodedLicense = decryptLicense(license);
                if (decodedLicense != null && !decodedLicense.isEmpty())
                    return new OperationResult(true);
            }
        } catch(Exception e) {
            return new OperationResult(false, String.format(Locale.getDefault(), ctx.get().getString(R.string.error_checking_license), e.getLocalizedMessage()));
        }
        return new OperationResult(false, ctx.get().getString(R.string.unknown_error_checking_license));
    }

    /**
     * Base64-decodes the input and decrypts it with RSA using the public key embedded below. Any
     * failure in decoding, key creation or decryption is printed and turned into null, which
     * checkLicense treats as an invalid license.
     */
    private static String decryptLicense(String opensslinput) {
        try {
            byte[] decodedInput = org.apache.commons.codec.binary.Base64.decodeBase64(opensslinput.getBytes("UTF-8"));
            PublicKey publicKey = null;
            byte[] modulusbytes = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoI7ev4e38+yB9C0XrZrh\nEzRc8dTkLLALYez4usxvSPkZQaCSryMqY/N3m3YRFXv1YY/sIeBev6oQS19Yb/Ex\ng+jJyshLhwSn6Ovpatp/cck6ZBKpqiIyy4P4INrHdD04ow6EpljDjCXLJjDEFeL2\n5wYyYTbhy7T2qNkshSI6EmXsq8WiAP5VoR7tq50ujZfeKNZkfELi8cyPb8z1kJC8\ntSaN0AJ43kBvyRTo1u9FhSBwgAU/BSW7FTp7ebvQtB1m8ABFAc9V11MB8ijDvCdO\n8uefupLW4O1JK7AhHEBACPGMg/GR112eHWLooQg3bWV0C2PRrbGmB4FDzKkJd/+r\nlQIDAQAB\n".getBytes();
            // decodeBase64 skips characters outside the Base64 alphabet, such as the embedded
            // newlines, leaving the DER bytes that X509EncodedKeySpec expects.
            modulusbytes = org.apache.commons.codec.binary.Base64.decodeBase64(modulusbytes);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(modulusbytes);
            KeyFactory keyfactory = KeyFactory.getInstance("RSA");
            publicKey = keyfactory.generatePublic(spec);
            // Decrypting with a public key lets only input made with the matching private key pass
            // the PKCS#1 padding check; other input makes doFinal throw, so null is returned.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            // Uses the platform default charset to turn the decrypted bytes into text.
            return new String(cipher.doFinal(decodedInput));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setLicenseId(final int license_id) {
        this.licenseId = license_id;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public int getLicenseId() {
        return this.licenseId;
    }

    public void setMinutes(final int minutes) {
        this.minutes= minutes;
    }

    public void setPresentationId(final int presentation_id) {
        this.presentationId = presentation_id;
    }

    public int getPresentationId() {
        return this.presentationId;
    }

    public int getState() {
        return state;
    }

    public String getRefresh() {
        return refresh;
    }

    public ArrayList<SlideItem> getSlides() {
        return slides;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Marks every slide as not yet shown, which restarts the cycle at the first slide in position
     * order.
     */
    public OperationResult resetSlides() {
        for (SlideItem slide: slides) {
            slide.setEnabled(false);
        }
        return new OperationResult(true);
    }

    public int getMinutes() {
        return minutes;
    }

    /**
     * Returns the first slide in position order that has not been shown, without marking it. Once
     * all are enabled it resets them and starts over at the first slide.
     */
    public SlideItem nextSlide() {
        for (SlideItem slide: slides) {
            if(!slide.isEnabled())
                return slide;
        }
        // if reached end of list, resetting and returning the first slide
        resetSlides();
        // Requires at least one slide, because get(0) throws IndexOutOfBoundsException on an empty
        // list.
        return slides.get(0);
    }

    /**
     * Pulls presentation.json, every slide-*.json and their image or video files from the share
     * into local storage. All stored presentations are cleared once the share has passed its checks
     * and presentation.json is read, just before the new one is saved.
     */
    public static class DownloadTask extends AsyncTask<Void, Integer, OperationResult> {

        /**
         * Weak so the task does not keep the Context alive; every get() returns null once the
         * Context is collected.
         */
        private WeakReference<Context> contextRef;
        private PresentationItem presentation;
        private final SharedPreferences preferences;
        /**
         * Stays -1 until the slide listing is known, and onProgressUpdate uses that value to
         * choose its message.
         */
        private int slideCount=-1;
        private ProgressDialog progressDialog;
        private String domain;
        private String username;
        private String password;
        private String path;
        private DownloadCallback callback;
        private PresentationDao store;
        private boolean quiet;
        private String presentationJsonPath;

        /**
         * Preferences and PresentationDao are bound at once. The ProgressDialog is created only
         * when not quiet, and every later dialog access checks quiet first.
         */
        public DownloadTask(Context context, DownloadCallback callback, boolean quiet) {
            contextRef = new WeakReference<>(context);
            preferences = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
            this.callback = callback;
            this.quiet = quiet;
            if(!quiet)
                progressDialog = new ProgressDialog(contextRef.get());
            store = new PresentationDao(contextRef.get());
        }

        /**
         * Runs on the UI thread before doInBackground, so the share path and credentials are fixed
         * for the whole run.
         */
        @Override
        protected void onPreExecute() {
            if(!quiet) {
                progressDialog.setMessage(contextRef.get().getString(R.string.dialog_loading_presentation));
                progressDialog.show();
            }
            path=preferences.getString("ntlm_path", "");
            domain = preferences.getString("ntlm_domain", "");
            username = preferences.getString("ntlm_username", "");
            password = preferences.getString("ntlm_password", "");
        }
        /**
         * The order of steps matters: share checks, then license, presentation.json and the
         * download lock. Only then does it clear the store, save the presentation, and copy each
         * slide and its content. Failures before updating.lock is created return directly. Later
         * failures go through the catch block, which removes the lock again. A failure after
         * store.clearAll leaves the new presentation stored with only the slides saved so far.
         */
        @Override
        protected OperationResult doInBackground(Void... params) {
            SmbFile presentationfile, shareddirectory, file;
            StringBuilder sb;
            NtlmPasswordAuthentication auth = null;
            SharedPreferences.Editor editor;
            SmbFile lockFile=null;
            int count=0;
            try {
                // Paths shorter than seven characters are rejected, which covers the empty default
                // from preferences.
                if (path.length() < 7)
                    return new OperationResult(false, String.format(Locale.getDefault(), contextRef.get().getString(R.string.error_invalid_share), path));
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                // create authentication object in case values
                // username and password are not just empty
                if (!this.username.isEmpty() && !this.password.isEmpty()) {
                    if (this.domain.isEmpty())
                        auth = new NtlmPasswordAuthentication(null, this.username, password);
                    else
                        auth = new NtlmPasswordAuthentication(this.domain, this.username, password);
                }
                if (auth == null)
                    shareddirectory = new SmbFile(path);
                else
                    shareddirectory = new SmbFile(path, auth);
                if (!shareddirectory.isDirectory())
                    return new OperationResult(false, String.format(Locale.getDefault(), contextRef.get().getString(R.string.error_directory_not_found), path));

                // The license check has to pass before presentation.json is read or anything local
                // is changed.
                OperationResult licenseResult = checkLicense(auth, path, contextRef);
                if (!licenseResult.isSuccess())
                    return licenseResult;

                // Input presentation.json
                presentationJsonPath = path + "/presentation.json";
                if (auth == null)
                    presentationfile = new SmbFile(presentationJsonPath);
                else
                    presentationfile = new SmbFile(presentationJsonPath, auth);
                if (!presentationfile.exists())
                    return new OperationResult(false, String.format(Locale.getDefault(), contextRef.get().getString(R.string.error_file_not_found), presentationJsonPath));

                // Abort while a download is in progress, then lock directory for updating
                file= auth==null ? new SmbFile(path + "/downloading.lock"): new SmbFile(path + "/downloading.lock", auth);
                if(file.exists())
                    return new OperationResult(false, "[ downloading ]");
                lockFile = auth == null ? new SmbFile(path + "/updating.lock") : new SmbFile(path + "/updating.lock", auth);
                if (!lockFile.exists())
                    lockFile.createNewFile();

                // Parse presentation.json
                sb = new StringBuilder();
                // Lines are joined without separators, which leaves the JSON parseable.
                InputStream inputStream = new SmbFileInputStream(presentationfile);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while (true) {
                        line = reader.readLine();
                        if (line != null)
                            sb.append(line);
                        else
                            break;
                    }
                }
                Gson gson = new GsonBuilder().create();
                presentation=gson.fromJson(sb.toString(), PresentationItem.class);
                // Its boolean result is ignored, so a folder that cannot be created does not stop
                // the download here.
                presentation.prepareDirectory(contextRef.get());

                // All stored presentations are removed before the new one is saved, so the store
                // keeps only the latest download.
                store.clearAll();
                store.savePresentation(presentation);
                editor = preferences.edit();
                // ModifiedCheckTask compares against this timestamp to decide whether the share
                // changed.
                editor.putLong("presentationLastModified", presentationfile.getLastModified());
                editor.putInt("presentationId", presentation.getPresentationId());
                editor.apply();

                // Process slides
                SmbFile[] slides=shareddirectory.listFiles("slide-*.json");
                // The lock is removed by hand here because this early return does not pass through
                // the catch block.
                if(slides.length==0) {
                    lockFile.delete();
                    return new OperationResult(false, contextRef.get().getString(R.string.error_no_slides));
                }
                slideCount=slides.length;
                List<SlideItem> slideItems=new ArrayList<>();
                for (SmbFile slidefile : slides) {
                    // Progress counts from 1, so three slides report 1 of 3, 2 of 3, 3 of 3.
                    publishProgress(++count);
                    sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(slidefile)))) {
                        while (true) {
                            String line;
                            line = reader.readLine();
                            if (line != null)
                                sb.append(line);
                            else
                                break;
                        }
                    }
                    // The context is set before saving so the slide can resolve its local content
                    // path.
                    SlideItem slide = gson.fromJson(sb.toString(), SlideItem.class);
                    slide.setContext(contextRef.get());
                    slideItems.add(slide);
                    store.saveSlide(slide);

                    ArrayList<String> requiredFileTypes = new ArrayList<>();
                    requiredFileTypes.add("image");
                    requiredFileTypes.add("video");
                    // Only image and video slides have content files to copy; other slide types
                    // are stored from their JSON alone.
                    if (requiredFileTypes.contains(slide.getSlideType())) {
                            // A content name with a ".." segment aborts the whole download through
                            // the catch block, so no file is written outside the share folder's
                            // names.
                            if (hasParentSegment(slide.getContentName()))
                                throw new IOException("Invalid content name: " + slide.getContentName());
                            String fullpathremote = path+"/"+slide.getContentName();
                            Log.d("PresentationItem", "-- Copying "+fullpathremote+" to "+slide.getPresentationPath());
                            SmbFile filein;
                            if (auth != null)
                                filein = new SmbFile(fullpathremote, auth);
                            else
                                filein = new SmbFile(fullpathremote);
                            // Both streams close even if the copy fails; the copy uses a 1024-byte
                            // buffer and writes only the bytes actually read.
                            try (InputStream in = filein.getInputStream();
                                 OutputStream fos = new FileOutputStream(slide.getPresentationPath())) {
                                byte[] buffer = new byte[1024];
                                int bytes;
                                while ((bytes = in.read(buffer)) != -1) {
                                    fos.write(buffer, 0, bytes);
                                }
                                fos.flush();
                            }
                    }
                }
                // Slides are attached only after all of them loaded, and are sorted by position
                // there.
                presentation.setSlides(slideItems);
            } catch (Exception e) {
                // Tries to remove updating.lock after any failure. If that removal itself fails,
                // the result switches to the unrecoverable-error message with the original
                // exception's text.
                try {
                    if(lockFile!=null && lockFile.exists()) {
                        lockFile.delete();
                    }
                } catch (Exception ee) {
                    return new OperationResult(false, String.format(Locale.getDefault(), contextRef.get().getString(R.string.unrecoverable_error), e.getLocalizedMessage()));
                }
                return new OperationResult(false, String.format(Locale.getDefault(), contextRef.get().getString(R.string.error_copying_from_smb), e.getLocalizedMessage()));
            }
            // All is good
            try {
                // lockFile is non-null on this path, because it is assigned before any step that
                // can reach here. A failed unlock turns an otherwise complete download into an
                // error result.
                if(lockFile.exists()) {
                    lockFile.delete();
                }
            } catch (Exception e) {
                return new OperationResult(false, String.format(Locale.getDefault(), contextRef.get().getString(R.string.unrecoverable_error), e.getLocalizedMessage()));
            }
            return new OperationResult(true);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if(!quiet) {
                String message;
                // Picks the generic message while slideCount is still -1 and the "n of total"
                // message once slides are being copied.
                if (slideCount==-1)
                    message="Steuerdateien werden kopiert…";
                else
                    message=String.format(Locale.GERMAN, "Datei %d von %d wird kopiert…", progress[0], slideCount);
                progressDialog.setMessage(message);
            }
        }

        /**
         * Runs on the UI thread; the callback receives the parsed presentation only on success,
         * otherwise the failing OperationResult.
         */
        @Override
        protected void onPostExecute(OperationResult result) {
            if(!quiet)
                progressDialog.cancel();
            if(result.isSuccess()) {
                callback.onDownloadSuccess(presentation);
            } else {
                callback.onDownloadError(result);
            }
        }
    }

    /**
     * Decides whether presentation.json on the share is newer than the last recorded download. It
     * returns false while updating.lock exists or on any error.
     */
    public static class ModifiedCheckTask extends AsyncTask<Void, Integer, Boolean> {

        private final SharedPreferences preferences;
        private final ModifiedCallback callback;
        private String domain;
        private String username;
        private String password;
        private String path;

        /**
         * Connection settings are read here, when the task is built, not when it runs.
         */
        public ModifiedCheckTask(Context context, ModifiedCallback callback) {
            Log.d("PresentationItem", "Checking if intranet presentation has been updated");
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            this.callback = callback;
            path=preferences.getString("ntlm_path", "");
            domain=preferences.getString("ntlm_domain", "");
            username=preferences.getString("ntlm_username", "");
            password=preferences.getString("ntlm_password", "");
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Removes one trailing slash so the appended file names do not produce a double slash.
            if(path.endsWith("/"))
                path=path.substring(0, path.length()-1);
            String lockfilename=path+"/updating.lock";
            String presentationfilename=path+"/presentation.json";
            Log.d("PresentationItem", "Checking "+presentationfilename);
            try {
                SmbFile lockfile;
                SmbFile presentationjsonfile;
                NtlmPasswordAuthentication auth = null;
                // Credentials are used only when both username and password are non-empty; unlike
                // DownloadTask, the domain is passed through even when empty.
                if (!this.username.isEmpty() && !this.password.isEmpty()) {
                    auth = new NtlmPasswordAuthentication(this.domain, this.username, this.password);
                }
                if(auth==null)
                    lockfile = new SmbFile(lockfilename);
                else
                    lockfile = new SmbFile(lockfilename, auth);
                // An existing updating.lock means a download is still writing, so no change is
                // reported until it is gone.
                if(lockfile.exists())
                    return false;
                // Defaults to 0, so on a device that has never downloaded, any positive
                // modification time counts as newer.
                long presentationLastModified=preferences.getLong("presentationLastModified", 0);
                if(auth==null)
                    presentationjsonfile = new SmbFile(presentationfilename);
                else
                    presentationjsonfile = new SmbFile(presentationfilename, auth);
                long lastModified = presentationjsonfile.getLastModified();
                // The new timestamp is stored at once, so later checks report false until the file
                // changes again. For example, a stored 1000 and a remote 2000 return true and
                // store 2000.
                if(lastModified>presentationLastModified) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("presentationLastModified", lastModified);
                    editor.apply();
                    return true;
                }
            } catch(Exception e) {
                // Errors are only printed; the method falls through and reports no change.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            Log.d("PresentationItem", "CheckPresentationModified returned "+modified);
            callback.onCheckComplete(modified);
        }
    }

    /**
     * Receives the result of ModifiedCheckTask on the UI thread.
     */
    public interface ModifiedCallback {
        void onCheckComplete(boolean modified);
    }
}

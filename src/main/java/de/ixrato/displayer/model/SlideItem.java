/*
 * Models one slide read from Gson-mapped JSON, plus the local checks that decide whether it should
 * show now and where its content file is stored. isWithinValidity compares the optional validity
 * range with the current time, and isScheduledToday walks the weekly schedules, each pairing a
 * weekday with an HH:mm window checked by isWithinTimeWindow. Content paths are built from the
 * app's external files directory, a pool folder chosen by a preference, the presentation id and
 * the content name, and computeFileChecksum works on that path. getPoolFolder, getLocalPoolPath
 * and getPresentationPath use the stored Context, so it must be set by the constructor or
 * setContext first.
 */
package de.ixrato.displayer.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import de.ixrato.displayer.util.ChecksumUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

public class SlideItem {
    /**
     * Weekly schedules; null or empty means the slide is not limited by weekday or time, as
     * isScheduledToday returns true in both cases.
     */
    @SerializedName("schedules") private Collection<Schedule> schedules;

    @SerializedName("slide_id") private int slideId;
    @SerializedName("presentation_id") private int presentationId;
    @SerializedName("slide_type") private String slideType;

    // dates in europe/berlin
    @JsonAdapter(GsonDateAdapter.class)
    @SerializedName("slide_valid_from") private DateTime validFrom;

    /**
     * Like validFrom, parsed by GsonDateAdapter in Europe/Berlin; null means no upper bound in
     * isWithinValidity.
     */
    @JsonAdapter(GsonDateAdapter.class)
    @SerializedName("slide_valid_until") private DateTime validUntil;
    @SerializedName("slide_position") private int slidePosition;
    @SerializedName("slide_duration") private int slideDuration;

    /**
     * Checksum as received in the JSON, kept apart from fileChecksum, which computeFileChecksum
     * derives from the local file.
     */
    @SerializedName("checksum") private String checksum;
    @SerializedName("content_scaletype") private String contentScaleType;
    @SerializedName("content_type") private String contentType;
    @SerializedName("content_name") private String contentName;
    @SerializedName("content_size") private int contentSize;

    @SerializedName("scrolltext") private String scrollText;
    @SerializedName("scrolltext_active") private int scrollTextActive;
    @SerializedName("scrolltext_position") private String scrollTextPosition;
    @SerializedName("scrolltext_size") private int scrollTextSize;
    @SerializedName("scrolltext_color") private String scrollTextColor;
    @SerializedName("scrolltext_animation") private String scrollTextAnimation;

    @SerializedName("website_url") private String websiteUrl;
    @SerializedName("website_idle") private int websiteIdle;

    @SerializedName("html") private String html;
    @SerializedName("html_idle") private int htmlIdle;

    @SerializedName("buttontext") private String buttonText;
    @SerializedName("button_active") private int buttonActive;
    @SerializedName("button_position") private String buttonPosition;
    @SerializedName("button_url") private String buttonUrl;
    @SerializedName("button_color") private String buttonColor;
    @SerializedName("buttontext_size") private int buttonTextSize;
    @SerializedName("buttontext_color") private String buttonTextColor;


    private Context context;
    /**
     * Last value stored by computeFileChecksum; a missing file leaves it unchanged.
     */
    private String fileChecksum;

    private boolean enabled;

    /**
     * Only the context is set here; every JSON-mapped field keeps its default until Gson or the
     * setters fill it.
     */
    public SlideItem(Context context){
        this.context = context;
    }

    /**
     * Reads the "using_secondary_path" preference on every call (default false), so a change
     * applies to the next path built; true picks "Fiore", false "DeBlanc".
     */
    private String getPoolFolder(){
        SharedPreferences pref  = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("using_secondary_path", false) ? "Fiore" : "DeBlanc";
    }

    /**
     * Both HH:mm strings become times on today's date in the default zone, and both ends are
     * exclusive: a window 08:00 to 18:00 holds at 12:00 but not at exactly 08:00. A window whose
     * end is before its start, such as 22:00 to 02:00, never holds, and a malformed time makes
     * parseLocalTime throw IllegalArgumentException.
     */
    private boolean isWithinTimeWindow(Schedule schedule){
        DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");

        DateTime start = timeFormat.parseLocalTime(schedule.getTimeFrom()).toDateTimeToday();
        DateTime end = timeFormat.parseLocalTime(schedule.getTimeUntil()).toDateTimeToday();

        return start.isBeforeNow() && end.isAfterNow();
    }

    /**
     * Each bound is optional and exclusive: both null means always valid, and a single null bound
     * drops that side, so with only validFrom set the slide is valid once now is past it.
     */
    public boolean isWithinValidity(){
        if (validFrom == null && validUntil == null){
            return true;
        } else if (validFrom != null && validUntil != null){
            return validFrom.isBeforeNow() && validUntil.isAfterNow();
        } else if (validFrom != null){
            return validFrom.isBeforeNow();
        } else {
            return validUntil.isAfterNow();
        }
    }

    /**
     * With at least one schedule, true only if some schedule matches today's weekday and its
     * window contains now; false otherwise.
     */
    public boolean isScheduledToday(){
        if (schedules == null){
            return true;
        }
        if (schedules.size() == 0){
           return true;
        }
        
        boolean weekday_ok = false;
        
        // each schedule holds one day with its own window; one for today whose window holds suffices
        for (Schedule s : schedules){
            // Calendar numbers days SUNDAY=1 to SATURDAY=7, while schedules use Monday=1 to
            // Sunday=7, so each case maps one to the other; on a Sunday a schedule needs
            // getDayOfWeek() 7. The day comes from the default time zone, and the GERMANY locale
            // does not change DAY_OF_WEEK.
            switch (Calendar.getInstance(Locale.GERMANY).get(Calendar.DAY_OF_WEEK)){
                case Calendar.MONDAY:
                    weekday_ok = s.getDayOfWeek() == 1;
                    break;
                case Calendar.TUESDAY:
                    weekday_ok = s.getDayOfWeek() == 2;
                    break;
                case Calendar.WEDNESDAY:
                    weekday_ok = s.getDayOfWeek() == 3;
                    break;
                case Calendar.THURSDAY:
                    weekday_ok = s.getDayOfWeek() == 4;
                    break;
                case Calendar.FRIDAY:
                    weekday_ok = s.getDayOfWeek() == 5;
                    break;
                case Calendar.SATURDAY:
                    weekday_ok = s.getDayOfWeek() == 6;
                    break;
                case Calendar.SUNDAY:
                    weekday_ok = s.getDayOfWeek() == 7;
                    break;
            }
            
            // weekday_ok is reassigned for each schedule, so a weekday match on one schedule never
            // carries over to the next one's time check.
            if (weekday_ok && isWithinTimeWindow(s)){
                return true;
            }
        }
        
        return false;
    }

    public int getSlideId() {
        return slideId;
    }

    public int getSlidePosition() {
        return slidePosition;
    }

    public String getSlideType() {
        return slideType;
    }

    /**
     * Prints in Europe/Berlin with unpadded hour, minute and second, so 09:05:03 prints as 9:5:3,
     * unlike getValidUntilString, which pads them.
     */
    public String getValidFromString() {
        if (validFrom == null) return null;
        return DateTimeFormat
                .forPattern("yyyy-MM-dd H:m:s")
                .withZone(DateTimeZone.forID("Europe/Berlin"))
                .print(validFrom);
    }

    /**
     * Zero-padded yyyy-MM-dd HH:mm:ss in Europe/Berlin, the same pattern setValidUntil parses, so
     * the output can be passed back to it.
     */
    public String getValidUntilString() {
        if (validUntil == null) return null;
        return DateTimeFormat
                .forPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(DateTimeZone.forID("Europe/Berlin"))
                .print(validUntil);
    }

    public int getWebsiteIdle() {
        return websiteIdle;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public int getButtonActive() {
        return buttonActive;
    }

    /**
     * Builds <external files dir>/media/<poolname> and creates it when missing. The same absolute
     * path is returned whether the folder already existed, was just created or could not be
     * created, and only the first and last cases reach the log line.
     */
    public String getLocalPoolPath(String poolname){
        File mediaFolder = new File(context.getExternalFilesDir(null) + "/media");
        File poolFolder = new File(mediaFolder, poolname);
        if (!poolFolder.exists()){
            if (poolFolder.mkdirs()){
                return poolFolder.getAbsolutePath();
            } 
        }

        Log.d("SlideItem", "getLocalPoolPath: " + poolFolder.getAbsolutePath());
        return poolFolder.getAbsolutePath();
    }

    public void setButtonActive(int buttonActive) {
        this.buttonActive = buttonActive;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSchedules(Collection<Schedule> schedules) {
        this.schedules = schedules;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public void setButtonTextSize(int buttonTextSize) {
        this.buttonTextSize = buttonTextSize;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public String getButtonPosition() {
        return buttonPosition;
    }

    public void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }

    public void setButtonPosition(String buttonPosition) {
        this.buttonPosition = buttonPosition;
    }

    public String getButtonUrl() {
        return buttonUrl;
    }

    public void setHtmlIdle(int htmlIdle) {
        this.htmlIdle = htmlIdle;
    }

    public void setButtonUrl(String buttonUrl) {
        this.buttonUrl = buttonUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setPresentationId(int presentationId) {
        this.presentationId = presentationId;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setScrollTextActive(int scrollTextActive) {
        this.scrollTextActive = scrollTextActive;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public int getButtonTextSize() {
        return buttonTextSize;
    }

    public void setScrollTextSize(int scrollTextSize) {
        this.scrollTextSize = scrollTextSize;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getContentName() {
        return contentName;
    }

    public void setSlideDuration(int slideDuration) {
        this.slideDuration = slideDuration;
    }

    public void setContentScaleType(String contentScaleType) {
        this.contentScaleType = contentScaleType;
    }

    /**
     * Falls back to "fitXY" when no scale type was set.
     */
    public String getContentScaleType() {
        if (contentScaleType == null) return "fitXY";

        return contentScaleType;
    }

    public void setSlideId(int slideId) {
        this.slideId = slideId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setSlidePosition(int slidePosition) {
        this.slidePosition = slidePosition;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getContentType() {
        return contentType;
    }

    public void setWebsiteIdle(int websiteIdle) {
        this.websiteIdle = websiteIdle;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getHtml() {
        return html;
    }

    public void setScrollText(String scrollText) {
        this.scrollText = scrollText;
    }

    public int getHtmlIdle() {
        return htmlIdle;
    }

    public void setScrollTextAnimation(String scrollTextAnimation) {
        this.scrollTextAnimation = scrollTextAnimation;
    }

    public void setScrollTextColor(String scrollTextColor) {
        this.scrollTextColor = scrollTextColor;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Uses ChecksumUtil.calculate on the file at getPresentationPath and stores the result in
     * fileChecksum; a missing file returns an empty string instead.
     */
    public String computeFileChecksum(){
        File f = new File(getPresentationPath());
        if (!f.exists()){
            return "";
        }
        
        fileChecksum = ChecksumUtil.calculate(f);
        
        return fileChecksum;
    }

    public void setScrollTextPosition(String scrollTextPosition) {
        this.scrollTextPosition = scrollTextPosition;
    }

    /**
     * This path sits directly under the external files dir, not under the media folder used by
     * getLocalPoolPath. With the preference off, presentation 12 and content a.mp4, it ends in
     * /DeBlanc/presentations/12/a.mp4, and a null contentName appears as the text null.
     */
    public String getPresentationPath(){
        return context.getExternalFilesDir(null) 
                + "/" 
                + getPoolFolder() 
                + "/presentations/" 
                + presentationId 
                + "/" 
                + contentName;
    }

    public void setSlideType(String slideType) {
        this.slideType = slideType;
    }

    public int getPresentationId() {
        return presentationId;
    }

    /**
     * A null argument leaves the current value untouched, while a string that does not match
     * yyyy-MM-dd HH:mm:ss (Europe/Berlin) sets it to null, which isWithinValidity treats as no
     * lower bound.
     */
    public void setValidFrom(String validFrom) {
        if (validFrom == null){
            return;
        }

        DateTimeFormatter format = DateTimeFormat
                .forPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(DateTimeZone.forID("Europe/Berlin"));

        try {
            this.validFrom = format.parseDateTime(validFrom);
        } catch (Exception ignored){
            this.validFrom = null;
        }
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * Same rules as setValidFrom: null keeps the old value, an unparseable string clears it and so
     * removes the upper bound.
     */
    public void setValidUntil(String validUntil) {
        if (validUntil == null){
            return;
        }

        DateTimeFormatter format = DateTimeFormat
                .forPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(DateTimeZone.forID("Europe/Berlin"));

        try {
            this.validUntil = format.parseDateTime(validUntil);
        } catch (Exception ignored){
            this.validUntil = null;
        }
    }

    public Collection<Schedule> getSchedules() {
        return schedules;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getScrollText() {
        return scrollText;
    }

    public int getScrollTextActive() {
        return scrollTextActive;
    }

    public String getScrollTextAnimation() {
        return scrollTextAnimation;
    }

    public String getScrollTextColor() {
        return scrollTextColor;
    }

    public String getScrollTextPosition() {
        return scrollTextPosition;
    }

    public int getScrollTextSize() {
        return scrollTextSize;
    }

    public int getSlideDuration() {
        return slideDuration;
    }


    public class GsonDateAdapter implements JsonDeserializer<DateTime> {
        
        @Override
        public synchronized DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A fresh formatter is built on each call, and a string that does not fit the pattern
            // makes parseDateTime throw IllegalArgumentException out of deserialize.
            DateTimeFormatter format = DateTimeFormat
                    .forPattern("yyyy-MM-dd H:m:s")
                    .withZone(DateTimeZone.forID("Europe/Berlin"));
            
            return format.parseDateTime(json.getAsString());
        }
    }
}

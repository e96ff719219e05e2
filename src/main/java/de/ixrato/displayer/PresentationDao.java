/*
 * Maps PresentationItem, SlideItem and Schedule objects to and from the presentations, slides and
 * schedules tables that DatabaseHelper creates. Each read helper relies on its column array's
 * order; for example, readSlide's index 19 is html only because slideColumns lists html twentieth.
 * Saving a slide also writes its schedules, and loading a slide attaches the schedules whose
 * slide_id matches. Inserts never replace rows, so saving again without one of the delete methods
 * first leaves duplicate rows.
 */
package de.ixrato.displayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixrato.displayer.model.PresentationItem;
import de.ixrato.displayer.model.Schedule;
import de.ixrato.displayer.model.SlideItem;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite access for presentations, slides and schedules. Each method opens and closes the database
 * on its own, except loadSchedules, which leaves closing to its caller loadSlides.
 */
public class PresentationDao {

    /**
     * One helper per DAO. getReadableDatabase and getWritableDatabase on the same SQLiteOpenHelper
     * hand back its cached connection, which is how loadSchedules shares the database that
     * loadSlides holds open.
     */
    private DatabaseHelper dbHelper;
    /**
     * Passed to each SlideItem that readSlide builds.
     */
    private Context context;

    /**
     * Positions here must match the indexes used in readPresentation; only the first five are read
     * back.
     */
    private String[] presentationColumns = {
            "presentation_id", "license_id", "title",
            "refresh", "minutes", "scrolltext",
            "scrolltext_position", "scrolltext_size", "scrolltext_color"
    };

    /**
     * Twenty-nine columns whose order fixes indexes 0 to 28 in readSlide; adding or moving a
     * column means updating both places.
     */
    private String[] slideColumns = {
            "slide_id", "presentation_id", "slide_type",
            "slide_duration", "slide_valid_from", "slide_valid_until",
            "slide_position", "content_scaletype", "content_type",
            "content_name", "content_size", "scrolltext",
            "scrolltext_active", "scrolltext_position", "scrolltext_size",
            "scrolltext_color", "scrolltext_animation", "website_url",
            "website_idle", "html", "html_idle",
            "buttontext", "button_active", "button_position",
            "buttontext_size", "button_color", "buttontext_color",
            "button_url", "checksum"
    };

    /**
     * Order fixes the indexes 0 to 5 used in readSchedule.
     */
    private String[] scheduleColumns = {
            "schedule_id", "presentation_id", "slide_id",
            "day_of_week", "time_from", "time_until"
    };

    public PresentationDao(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    private PresentationItem readPresentation(Cursor cursor) {

        PresentationItem item = new PresentationItem();
        // The scroll text columns are queried but not copied into the item, and savePresentation
        // does not write them either.
        item.setPresentationId(cursor.getInt(0));
        item.setLicenseId(cursor.getInt(1));
        item.setTitle(cursor.getString(2));
        item.setRefresh(cursor.getString(3));
        item.setMinutes(cursor.getInt(4));

        return item;
    }

    private Schedule readSchedule(Cursor cursor) {

        Schedule item = new Schedule();
        item.setScheduleId(cursor.getInt(0));
        item.setPresentationId(cursor.getInt(1));
        item.setSlideId(cursor.getInt(2));
        item.setDayOfWeek(cursor.getInt(3));
        item.setTimeFrom(cursor.getString(4));
        item.setTimeUntil(cursor.getString(5));

        return item;
    }

    private SlideItem readSlide(Cursor cursor) {

        // Date strings go to setValidFrom and setValidUntil as stored; saveSlide writes them back
        // through getValidFromString and getValidUntilString.
        SlideItem item = new SlideItem(context);
        item.setSlideId(cursor.getInt(0));
        item.setPresentationId(cursor.getInt(1));
        item.setSlideType(cursor.getString(2));
        item.setSlideDuration(cursor.getInt(3));
        item.setValidFrom(cursor.getString(4));
        item.setValidUntil(cursor.getString(5));
        item.setSlidePosition(cursor.getInt(6));
        item.setContentScaleType(cursor.getString(7));
        item.setContentType(cursor.getString(8));
        item.setContentName(cursor.getString(9));
        item.setContentSize(cursor.getInt(10));
        item.setScrollText(cursor.getString(11));
        item.setScrollTextActive(cursor.getInt(12));
        item.setScrollTextPosition(cursor.getString(13));
        item.setScrollTextSize(cursor.getInt(14));
        item.setScrollTextColor(cursor.getString(15));
        item.setScrollTextAnimation(cursor.getString(16));
        item.setWebsiteUrl(cursor.getString(17));
        item.setWebsiteIdle(cursor.getInt(18));
        item.setHtml(cursor.getString(19));
        item.setHtmlIdle(cursor.getInt(20));
        item.setButtonText(cursor.getString(21));
        item.setButtonActive(cursor.getInt(22));
        item.setButtonPosition(cursor.getString(23));
        item.setButtonTextSize(cursor.getInt(24));
        item.setButtonColor(cursor.getString(25));
        item.setButtonTextColor(cursor.getString(26));
        item.setButtonUrl(cursor.getString(27));
        item.setChecksum(cursor.getString(28));

        return item;
    }

    private List<Schedule> loadSchedules(int slideId) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Schedule> scheduleList = new ArrayList<>();
        String[] selectionArgs = {Integer.toString(slideId)};
        String selection = "slide_id = ? ";

        // Filters by slide_id only, so any schedule row with that slide id is attached, whatever
        // its presentation_id.
        Cursor cursor = db.query("schedules", scheduleColumns, selection, selectionArgs, null, null, null, null);

        while (cursor.moveToNext()) {

            Schedule item = readSchedule(cursor);
            scheduleList.add(item);
        }
        cursor.close();
        // The shared database stays open, as the caller loadSlides still iterates its own cursor
        // and closes the database itself.

        return scheduleList;
    }

    /**
     * Empties all three tables but keeps their structure; nothing outside the database is touched.
     */
    public void clearAll() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("presentations", null, null);
        db.delete("slides", null, null);
        db.delete("schedules", null, null);

        db.close();
    }

    void deletePresentation(int presentationId) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = {Integer.toString(presentationId)};

        // Removes the presentation row together with its slides and schedules, all matched by
        // presentation_id.
        db.delete("presentations", "presentation_id = ?", args);
        db.delete("slides", "presentation_id = ?", args);
        db.delete("schedules", "presentation_id = ?", args);

        db.close();
    }

    public void saveSlide(SlideItem slide) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Keys match the slide column names. Values go in as the getters return them, with the
        // validity dates converted to strings.
        values.put("slide_id", slide.getSlideId());
        values.put("presentation_id", slide.getPresentationId());
        values.put("slide_type", slide.getSlideType());
        values.put("slide_duration", slide.getSlideDuration());
        values.put("slide_valid_from", slide.getValidFromString());
        values.put("slide_valid_until", slide.getValidUntilString());
        values.put("slide_position", slide.getSlidePosition());
        values.put("content_scaletype", slide.getContentScaleType());
        values.put("content_type", slide.getContentType());
        values.put("content_name", slide.getContentName());
        values.put("content_size", slide.getContentSize());
        values.put("scrolltext", slide.getScrollText());
        values.put("scrolltext_active", slide.getScrollTextActive());
        values.put("scrolltext_position", slide.getScrollTextPosition());
        values.put("scrolltext_size", slide.getScrollTextSize());
        values.put("scrolltext_color", slide.getScrollTextColor());
        values.put("scrolltext_animation", slide.getScrollTextAnimation());
        values.put("website_url", slide.getWebsiteUrl());
        values.put("website_idle", slide.getWebsiteIdle());
        values.put("html", slide.getHtml());
        values.put("html_idle", slide.getHtmlIdle());
        values.put("buttontext", slide.getButtonText());
        values.put("button_active", slide.getButtonActive());
        values.put("button_position", slide.getButtonPosition());
        values.put("buttontext_size", slide.getButtonTextSize());
        values.put("button_color", slide.getButtonColor());
        values.put("buttontext_color", slide.getButtonTextColor());
        values.put("button_url", slide.getButtonUrl());
        values.put("checksum", slide.getChecksum());

        // A new row is added every time; an existing row with the same slide_id is not replaced.
        db.insert("slides", null, values);

        // With null schedules only the slide row is written, which is the same result an empty
        // list gives.
        if (slide.getSchedules() != null) {

            // Reused across iterations; all six keys are overwritten each time, so no value
            // carries over from one schedule to the next.
            ContentValues scheduleValues = new ContentValues();

            for (Schedule item : slide.getSchedules()) {

                // The schedule's own presentation_id and slide_id are stored as given, not taken
                // from the slide. These are the values that loadSchedules matches by slide_id and
                // that deleteSlides and deletePresentation match by presentation_id.
                scheduleValues.put("schedule_id", item.getScheduleId());
                scheduleValues.put("presentation_id", item.getPresentationId());
                scheduleValues.put("slide_id", item.getSlideId());
                scheduleValues.put("day_of_week", item.getDayOfWeek());
                scheduleValues.put("time_from", item.getTimeFrom());
                scheduleValues.put("time_until", item.getTimeUntil());

                db.insert("schedules", null, scheduleValues);
            }
        }

        db.close();
    }

    public void savePresentation(PresentationItem presentation) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("presentation_id", presentation.getPresentationId());
        values.put("license_id", presentation.getLicenseId());
        values.put("title", presentation.getTitle());
        values.put("refresh", presentation.getRefresh());
        // Only these five fields are stored, so the scroll text columns stay null for rows written
        // here.
        values.put("minutes", presentation.getMinutes());

        db.insert("presentations", null, values);

        db.close();
    }

    public void deleteSlides(int presentationId) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = {Integer.toString(presentationId)};

        // Unlike deletePresentation, the presentation row itself stays, so fresh slides can be
        // saved under the same id.
        db.delete("slides", "presentation_id = ?", args);
        db.delete("schedules", "presentation_id = ?", args);

        db.close();
    }

    List<SlideItem> loadSlides(int presentationId) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<SlideItem> slideList = new ArrayList<>();
        String[] selectionArgs = {Integer.toString(presentationId)};
        String selection = "presentation_id = ? ";

        // No orderBy is passed, so slides come back in SQLite's row order, not sorted by
        // slide_position.
        Cursor cursor = db.query("slides", slideColumns, selection, selectionArgs, null, null, null, null);

        while (cursor.moveToNext()) {

            SlideItem slideItem = readSlide(cursor);
            // Runs a second query per slide on the same open database while this cursor is still
            // iterating.
            slideItem.setSchedules(loadSchedules(slideItem.getSlideId()));

            slideList.add(slideItem);
        }

        cursor.close();
        db.close();

        return slideList;
    }

    /**
     * Returns null when no row matches; with duplicate rows for the id, only the first one is
     * read.
     */
    PresentationItem loadPresentation(int presentationId) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] selectionArgs = {Integer.toString(presentationId)};
        String selection = "presentation_id = ?";

        Cursor cursor = db.query("presentations", presentationColumns, selection, selectionArgs, null, null, null, null);

        if (!cursor.moveToFirst() || cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }

        PresentationItem presentation = readPresentation(cursor);

        cursor.close();
        db.close();

        return presentation;
    }
}

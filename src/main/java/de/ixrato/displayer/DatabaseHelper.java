/*
 * Creates and versions the local SQLite file discontrol.db, which holds presentations, their
 * slides and the slides' weekly schedules. onCreate builds all three tables. onUpgrade drops them
 * and calls onCreate again, so any version raise empties the stored data instead of migrating it.
 * No table declares a primary key or unique constraint, so inserting the same id twice yields two
 * rows.
 */
package de.ixrato.displayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
        // Version 14. An existing file with a lower version makes SQLiteOpenHelper run onUpgrade,
        // which rebuilds everything. A file with a higher version goes to the inherited
        // onDowngrade, which is not overridden here.
        super(context, "discontrol.db", null, 14);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here need not match the column arrays in PresentationDao, because its
        // queries name every column explicitly. Dates, times and colours are kept as text.
        String sql = "create table presentations( "
                + "presentation_id integer, " // int
                + "license_id integer, " // int
                + "title text, " // string
                + "refresh text, "
                + "minutes integer, " // int
                + "scrolltext text, " // string
                + "scrolltext_position text, "
                + "scrolltext_size integer, " // int
                + "scrolltext_color text);";
        db.execSQL(sql);

        sql = "create table slides( "
                + "slide_id integer, " // int
                + "presentation_id integer, " // int
                + "slide_type text, "
                + "slide_duration integer, " // int
                + "slide_valid_from text, "
                + "slide_valid_until text, "
                + "slide_position integer, " // int
                + "content_scaletype text, "
                + "content_type text, "
                + "content_name text, " // string
                + "content_size integer, " // int
                + "scrolltext text, " // string
                + "scrolltext_active integer, " // int
                + "scrolltext_position text, "
                + "scrolltext_size integer, " // int
                + "scrolltext_color text, "
                + "scrolltext_animation text, "
                + "website_url text, "
                + "website_idle integer, " // int
                + "html text, " // base64kodierter, auswertbarer string
                + "html_idle integer, " // int
                + "buttontext text, "
                + "button_active integer, " // int
                + "button_position text, "
                + "buttontext_size integer, " // int
                + "button_color text, "
                + "buttontext_color text, "
                + "button_url text, "
                + "checksum text);";
        db.execSQL(sql);

        sql =  "create table schedules( "
            + "schedule_id integer, " // int
            + "presentation_id integer, " // int
            + "slide_id integer, " // int
            + "day_of_week integer, " // int
            + "time_from text, "
            + "time_until text);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //Da wird alles neu angelegt und deshalb aus der Datenbank rausgeworfen.
        String sql = "DROP TABLE IF EXISTS presentations";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS slides";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS schedules";
        db.execSQL(sql);

        // Recreates the empty tables after the drops; without this call the database would be left
        // with no tables at all.
        onCreate(db);
    }
}

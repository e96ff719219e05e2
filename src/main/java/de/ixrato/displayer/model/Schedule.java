/*
 * Gson-mapped schedule entry that ties a presentation and a slide to a day of the week and a time
 * window. Every field has a plain getter and setter; nothing here validates or converts values, so
 * the day number and both time strings are passed on exactly as the JSON supplied them.
 */
package de.ixrato.displayer.model;

import com.google.gson.annotations.SerializedName;

public class Schedule {

    @SerializedName("schedule_id")
    private int scheduleId;

    @SerializedName("presentation_id")
    private int presentationId;

    @SerializedName("slide_id")
    private int slideId;

    @SerializedName("day_of_week")
    private int dayOfWeek;

    /**
     * Kept as the raw JSON string; no parsing or format check happens in this class.
     */
    @SerializedName("time_from")
    private String timeFrom;

    /**
     * Also raw text, and it is not compared with timeFrom here.
     */
    @SerializedName("time_until")
    private String timeUntil;

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public int getPresentationId() {
        return presentationId;
    }

    public void setPresentationId(int presentationId) {
        this.presentationId = presentationId;
    }

    public void setTimeUntil(String timeUntil) {
        this.timeUntil = timeUntil;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public int getSlideId() {
        return slideId;
    }

    public void setSlideId(int slideId) {
        this.slideId = slideId;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public String getTimeUntil() {
        return timeUntil;
    }
}

/*
 * Plain JUnit checks on the model classes, with no Robolectric runner: each test builds its own
 * SlideItem, Schedule, LicenseInfo or PresentationItem objects, sets them up and asserts what
 * their rule methods return. Inputs that depend on the time come from the current clock, formatted
 * by berlin() or built by schedule().
 */
package de.ixrato.displayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.ixrato.displayer.model.LicenseInfo;
import de.ixrato.displayer.model.PresentationItem;
import de.ixrato.displayer.model.Schedule;
import de.ixrato.displayer.model.SlideItem;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The rules the playback jobs rest on: slide validity and schedules, licence state, slide order. */
public class RulesTest {

    /**
     * Renders an instant as Berlin local time in the form yyyy-MM-dd HH:mm:ss; 10:00 UTC on a
     * summer day, when Berlin is UTC+2, gives 12:00:00.
     */
    private static String berlin(DateTime time) {
        return time.withZone(DateTimeZone.forID("Europe/Berlin")).toString("yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void slideValidityHasOpenBounds() {
        SlideItem slide = new SlideItem(null);
        assertTrue(slide.isWithinValidity());
        slide.setValidFrom(berlin(DateTime.now().minusHours(1)));
        assertTrue(slide.isWithinValidity());
        slide.setValidUntil(berlin(DateTime.now().minusMinutes(1)));
        assertFalse(slide.isWithinValidity());
        slide.setValidUntil(berlin(DateTime.now().plusHours(1)));
        assertTrue(slide.isWithinValidity());
        slide.setValidFrom(berlin(DateTime.now().plusMinutes(5)));
        assertFalse(slide.isWithinValidity());
        // validUntil is still an hour ahead at this point, so true means the unreadable validFrom
        // was ignored.
        slide.setValidFrom("kein Datum");
        assertTrue("unreadable bound counts as open", slide.isWithinValidity());
    }

    private static Schedule schedule(int day, String from, String until) {
        Schedule schedule = new Schedule();
        schedule.setDayOfWeek(day);
        schedule.setTimeFrom(from);
        schedule.setTimeUntil(until);
        return schedule;
    }

    @Test
    public void slideScheduleNeedsTodayAndTheTimeWindow() {
        // Turns Calendar's Sunday=1..Saturday=7 into Monday=1..Sunday=7: Monday 2 gives (2+5)%7+1
        // = 1, and Sunday 1 gives 7; the asserts hold only if Schedule numbers days that way.
        int today = (Calendar.getInstance(Locale.GERMANY).get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        boolean morning = DateTime.now().getHourOfDay() < 12;
        // Before noon, now lies in 00:00-12:00 and the past window is 23:58-23:59; after noon, now
        // lies in 12:00-23:59 and the past window is 00:00-00:01.
        String[] past = morning ? new String[] {"23:58", "23:59"} : new String[] {"00:00", "00:01"};
        Schedule todayNow = schedule(today, morning ? "00:00" : "12:00", morning ? "12:00" : "23:59");
        // today % 7 + 1 is the next day, wrapping Sunday 7 to Monday 1; its all-day window leaves
        // only the weekday to exclude it.
        Schedule otherDay = schedule(today % 7 + 1, "00:00", "23:59");
        Schedule todayPast = schedule(today, past[0], past[1]);
        SlideItem slide = new SlideItem(null);

        // No schedules at all, whether null or an empty list, counts as scheduled.
        assertTrue(slide.isScheduledToday());
        slide.setSchedules(new ArrayList<>());
        assertTrue(slide.isScheduledToday());
        slide.setSchedules(Collections.singletonList(otherDay));
        assertFalse("other weekday", slide.isScheduledToday());
        slide.setSchedules(Collections.singletonList(todayNow));
        assertTrue("inside the window", slide.isScheduledToday());
        slide.setSchedules(Collections.singletonList(todayPast));
        assertFalse("outside the window", slide.isScheduledToday());
        slide.setSchedules(Arrays.asList(todayNow, otherDay));
        assertTrue("today's schedule counts though another day's comes last", slide.isScheduledToday());
        slide.setSchedules(Arrays.asList(otherDay, todayPast));
        assertFalse("another day's window does not count today", slide.isScheduledToday());
    }

    @Test
    public void licenceIsRevokedExpiredOrOverItsLimit() {
        LicenseInfo licence = new LicenseInfo();
        licence.licenseActive = 1;
        assertTrue(licence.isLicenseActive());
        licence.licenseActive = 0;
        assertFalse(licence.isLicenseActive());

        licence.licenseRuntime = new Date(System.currentTimeMillis() - 60000);
        assertTrue(licence.isLicenseExpired());
        licence.licenseRuntime = new Date(System.currentTimeMillis() + 60000);
        assertFalse(licence.isLicenseExpired());

        // With the limit unset, 9 devices are not over it; a limit of 9 with 9 devices is not
        // exceeded while 8 is, so only a count above the limit is over.
        licence.numDevices = 9;
        assertFalse("no limit", licence.isOverDeviceLimit());
        licence.deviceLimit = 9;
        assertFalse(licence.isOverDeviceLimit());
        licence.deviceLimit = 8;
        assertTrue(licence.isOverDeviceLimit());
    }

    @Test
    public void slidesPlayInPositionOrderAndResumeAfterAGivenSlide() {
        List<SlideItem> slides = new ArrayList<>();
        // Slides are added in position order 3, 1, 2 with ids ten times the position, so the
        // collected ids show which order nextSlide follows.
        for (int position : new int[] {3, 1, 2}) {
            SlideItem slide = new SlideItem(null);
            slide.setSlideId(position * 10);
            slide.setSlidePosition(position);
            slides.add(slide);
        }
        PresentationItem presentation = new PresentationItem();
        presentation.setSlides(slides);

        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            SlideItem slide = presentation.nextSlide();
            slide.setEnabled(true);
            shown.add(slide.getSlideId());
        }
        assertEquals(Arrays.asList(10, 20, 30, 10), shown);

        // Index 1 of getSlides() holds id 20, so by now the list is in position order; the slide
        // found is then the very next one nextSlide gives.
        SlideItem found = presentation.findSlideById(20);
        assertSame(presentation.getSlides().get(1), found);
        assertSame(found, presentation.nextSlide());
        // After a lookup that finds nothing, nextSlide gives id 10, at position 1, rather than 30,
        // which follows 20.
        assertNull(presentation.findSlideById(99));
        assertEquals(10, presentation.nextSlide().getSlideId());
    }
}

/*
 * Gson wrapper for a slide list response that turns the parsed "data" collection into a
 * position-sorted list.
 */
package de.ixrato.displayer.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SlideList {

    @SerializedName("data")
    private Collection<SlideItem> data;

    private ArrayList<SlideItem> slides=new ArrayList<>();

    public ArrayList<SlideItem> getSlides() {
        return slides;
    }

    /**
     * Appends data to slides and sorts by position, so a second call holds each slide twice; a
     * null data makes addAll throw. It returns whether the presentation's tmp folder exists or was
     * created.
     */
    public boolean prepareSlides(Context context, int presentationId) {
        slides.addAll(data);
        Collections.sort(slides, new Comparator<SlideItem>() {
            @Override
            public int compare(SlideItem lhs, SlideItem rhs) {
                return Integer.compare(lhs.getSlidePosition(), rhs.getSlidePosition());
            }
        });
        File folder = new File(context.getExternalFilesDir(null) + "/presentations/"+presentationId+"/tmp");
        return folder.isDirectory() || folder.mkdirs();
    }
}

/*
 * Holds the settings of a guided tour: the ordered list of steps, two timing values, an overlay
 * colour, an interpolator, whether a touch outside closes it, and an optional change listener.
 * Each setter returns the same instance, so settings can be chained, as in new
 * GuideModel().setDelay(500).setSteps(list). Getters hand back the stored values unchanged.
 */
package org.zenvevex.neshan.tools.guide.models;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;

import guidelisteners.OnGuideChangeListener;

import guidesteps.GuideStep;

import java.util.ArrayList;

import org.zenvevex.map.traffic.mashhad.R;

public class GuideModel {
    private String className;
    /**
     * Starts as an empty list, so a model built with the no-argument constructor has zero steps
     * until steps are set or added through getSteps().
     */
    private ArrayList<GuideStep> steps = new ArrayList<>();
    private long duration = 100;
    private int delay = 2000;
    /**
     * Defaults to a colour resource id from R.color rather than to a resolved colour value.
     */
    private int overLayColor = R.color.spot_light_background;
    /**
     * A factor of 2 gives a stronger ease-out than a plain DecelerateInterpolator, which uses 1.
     */
    private TimeInterpolator animation = new DecelerateInterpolator(2);
    private boolean closeOnTouchOutSide = true;
    private OnGuideChangeListener changeListener = null;

    public GuideModel() {
    }

    public TimeInterpolator getAnimation() {
        return animation;
    }

    public OnGuideChangeListener getChangeListener() {
        return changeListener;
    }

    public String getClassName() {
        return className;
    }

    public int getDelay() {
        return delay;
    }

    public long getDuration() {
        return duration;
    }

    public int getOverLayColor() {
        return overLayColor;
    }

    /**
     * Returns the stored list itself, so adding to it changes this model's steps.
     */
    public ArrayList<GuideStep> getSteps() {
        return steps;
    }

    public boolean isCloseOnTouchOutSide() {
        return closeOnTouchOutSide;
    }

    public GuideModel setAnimation(TimeInterpolator animation) {
        this.animation = animation;
        return this;
    }

    public GuideModel setChangeListener(OnGuideChangeListener changeListener) {
        this.changeListener = changeListener;
        return this;
    }

    public GuideModel setClassName(String className) {
        this.className = className;
        return this;
    }

    public GuideModel setCloseOnTouchOutSide(boolean closeOnTouchOutSide) {
        this.closeOnTouchOutSide = closeOnTouchOutSide;
        return this;
    }

    public GuideModel setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public GuideModel setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public GuideModel setOverLayColor(int overLayColor) {
        this.overLayColor = overLayColor;
        return this;
    }

    /**
     * Keeps the caller's list by reference and stores null as given, replacing the default empty
     * list.
     */
    public GuideModel setSteps(ArrayList<GuideStep> steps) {
        this.steps = steps;
        return this;
    }

    /**
     * Sets every field from the arguments, so a null steps, animation or listener replaces the
     * defaults; delay comes before duration in the argument order, unlike the field order.
     */
    public GuideModel(String className, ArrayList<GuideStep> steps, int delay, long duration, int overLayColor, TimeInterpolator animation, boolean closeOnTouchOutSide, OnGuideChangeListener changeListener) {
        this.className = className;
        this.duration = duration;
        this.delay = delay;
        this.overLayColor = overLayColor;
        this.animation = animation;
        this.steps = steps;
        this.closeOnTouchOutSide = closeOnTouchOutSide;
        this.changeListener = changeListener;
    }


}

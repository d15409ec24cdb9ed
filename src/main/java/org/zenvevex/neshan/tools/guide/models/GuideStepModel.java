/*
 * Describes one step of a guide: the id of the view to highlight, its title and description, the
 * highlight shape, a radius, four integer size and position adjustments, and an optional listener.
 * Three constructors take increasing detail, and fluent setters, each returning this, change any
 * field afterwards. Fields a constructor leaves out keep their defaults: radius 25, the four
 * adjustments 0 and the listener null.
 */
package org.zenvevex.neshan.tools.guide.models;

import guidelisteners.OnStepChangeListener;

import guidesteps.GuideStep;

public class GuideStepModel {
    /**
     * Shape drawn around the highlighted view; only these two kinds exist.
     */
    public enum SHAPE_TYPE {
        Circle,
        RoundedRectangle
    }
    private int view_id;
    private String title;
    private String description;
    private SHAPE_TYPE shape_type;
    /**
     * Kept when a constructor without a radius argument is used, such as the four-argument one.
     */
    private float radius = 25;
    private int width_organizer = 0;
    private int height_organizer = 0;
    /**
     * No constructor sets the two position fixers; they change only through their setters and
     * otherwise stay 0.
     */
    private int horizontal_position_fixer = 0;
    private int vertical_position_fixer = 0;

    private OnStepChangeListener<GuideStep> onChangeListener = null;

    /**
     * Leaves radius at 25 and the width and height organizers at 0.
     */
    public GuideStepModel(int view_id, String title, String description, SHAPE_TYPE shape_type) {
        this.view_id = view_id;
        this.title = title;
        this.description = description;
        this.shape_type = shape_type;
    }

    public String getDescription() {
        return description;
    }

    public int getHeight_organizer() {
        return height_organizer;
    }

    public int getHorizontal_position_fixer() {
        return horizontal_position_fixer;
    }

    public OnStepChangeListener<GuideStep> getOnChangeListener() {
        return onChangeListener;
    }

    public float getRadius() {
        return radius;
    }

    public SHAPE_TYPE getShape_type() {
        return shape_type;
    }

    public String getTitle() {
        return title;
    }

    public int getVertical_position_fixer() {
        return vertical_position_fixer;
    }

    public int getView_id() {
        return view_id;
    }

    public int getWidth_organizer() {
        return width_organizer;
    }

    public GuideStepModel setDescription(String description) {
        this.description = description;
        return this;
    }

    public GuideStepModel setHeight_organizer(int height_organizer) {
        this.height_organizer = height_organizer;
        return this;
    }

    public GuideStepModel setHorizontal_position_fixer(int horizontal_position_fixer) {
        this.horizontal_position_fixer = horizontal_position_fixer;
        return this;
    }

    public GuideStepModel setOnChangeListener(OnStepChangeListener<GuideStep> onChangeListener) {
        this.onChangeListener = onChangeListener;
        return this;
    }

    public GuideStepModel setRadius(float radius) {
        this.radius = radius;
        return this;
    }

    public GuideStepModel setShape_type(SHAPE_TYPE shape_type) {
        this.shape_type = shape_type;
        return this;
    }

    public GuideStepModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public GuideStepModel setVertical_position_fixer(int vertical_position_fixer) {
        this.vertical_position_fixer = vertical_position_fixer;
        return this;
    }

    public GuideStepModel setView_id(int view_id) {
        this.view_id = view_id;
        return this;
    }

    public GuideStepModel setWidth_organizer(int width_organizer) {
        this.width_organizer = width_organizer;
        return this;
    }

    /**
     * Same as the four-argument constructor but with an explicit float radius.
     */
    public GuideStepModel(int view_id, String title, String description, SHAPE_TYPE shape_type, float radius) {
        this.view_id = view_id;
        this.title = title;
        this.description = description;
        this.shape_type = shape_type;
        this.radius = radius;
    }

    /**
     * Here radius arrives as an int and is widened to float on assignment, so passing 12 stores
     * 12.0f; the position fixers stay 0.
     */
    public GuideStepModel(int view_id, String title, String description, SHAPE_TYPE shape_type, int width_organizer, int height_organizer, int radius) {
        this.view_id = view_id;
        this.title = title;
        this.description = description;
        this.shape_type = shape_type;
        this.width_organizer = width_organizer;
        this.height_organizer = height_organizer;
        this.radius = radius;
    }


}

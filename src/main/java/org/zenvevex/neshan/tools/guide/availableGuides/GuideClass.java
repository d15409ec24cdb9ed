/*
 * Base holder that each guide subclass fills in its constructor: a GuideModel for guide-wide
 * settings and listeners, plus a list of GuideStepModel steps.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class GuideClass {

    /**
     * Both fields start non-null, so a subclass that returns early still exposes a default model
     * and an empty list.
     */
    private GuideModel guideModel = new GuideModel();
    private ArrayList<GuideStepModel> guideStepModelArrayList = new ArrayList<>();

    /**
     * The constructors ignore their argument.
     */
    public GuideClass(Activity activity) {

    }

    public GuideClass(Fragment fragment) {

    }

    public GuideModel getGuideModel() {
        return guideModel;
    }

    /**
     * Returns the list itself, so subclasses add steps to it directly.
     */
    public ArrayList<GuideStepModel> getGuideSteps() {
        return guideStepModelArrayList;
    }

    public void setGuideModel(GuideModel guideModel) {
        this.guideModel = guideModel;
    }

    public void setGuideSteps(ArrayList<GuideStepModel> guideStepModelArrayList) {
        this.guideStepModelArrayList = guideStepModelArrayList;
    }
}

/*
 * Shows a one-time onboarding overlay the first time a registered activity or fragment is checked.
 * A single shared instance maps screen class names to guide class names and creates the guide by
 * reflection. After the guide's delay, it turns the guide's step models into overlay steps for
 * visible views and starts a GuideOverlay. RUNNING_GUIDES acts as a lock, so only one guide runs
 * at a time. Shown-once flags live in a private preferences file, keyed by "Guide." plus the
 * screen's class name.
 */
package org.zenvevex.neshan.tools.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import guideoverlay.GuideOverlay;

import guideoverlay.Circle;
import guideoverlay.RoundedRectangle;
import guideoverlay.Shape;
import guidesteps.GuideStep;

import java.util.ArrayList;
import java.util.HashMap;

import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFragment;
import org.zenvevex.neshan.tools.guide.availableGuides.FloatRoutingFragmentGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.FloatSearchFragmentGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.GuideClass;
import org.zenvevex.neshan.tools.guide.availableGuides.LayersActivityGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.MainActivityGuide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class Guide {
    /**
     * Non-empty while a guide is being prepared or shown, and doCheck refuses to start another
     * then. Every failure path below clears it, so later checks are not blocked.
     */
    public static ArrayList<Guide> RUNNING_GUIDES = new ArrayList<>();
    /**
     * Maps a screen's class name to the guide class that describes it. It is static and filled
     * only once, so building the instance again adds nothing.
     */
    private static HashMap<String, String> available_guides = new HashMap<>();
    private static Guide guide = null;

    private Guide() {
        defineAvailableGuides();
    }

    /**
     * Marks a guide as shown, so doCheck skips it from then on; guideName must be the screen's
     * class name, because that is the lookup key.
     */
    public static void setShowedGuideOnce(Context context, String guideName) {
        SharedPreferences prefManager = context.getSharedPreferences("org.zenvevex.neshan.tools.guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefManager.edit();
        editor.putBoolean("Guide." + guideName, true);
        editor.apply();
    }

    /**
     * Clears every shown-once flag, so each guide can appear again.
     */
    public static void resetGuide(Context context) {
        SharedPreferences prefManager = context.getSharedPreferences("org.zenvevex.neshan.tools.guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefManager.edit();
        editor.clear();
        editor.apply();
    }

    public static boolean showedGuideOnce(Context context, String guideName) {
        SharedPreferences prefManager = context.getSharedPreferences("org.zenvevex.neshan.tools.guide", Context.MODE_PRIVATE);
        return prefManager.getBoolean("Guide." + guideName, false);
    }

    private void defineAvailableGuides() {
        if (available_guides.size() != 0) return;
        //init
        available_guides.put(MainActivity2.class.getName(), MainActivityGuide.class.getName());
        available_guides.put(LayersActivity.class.getName(), LayersActivityGuide.class.getName());
        available_guides.put(RoutingFloatFragment.class.getName(), FloatRoutingFragmentGuide.class.getName());
        available_guides.put(SearchFragment.class.getName(), FloatSearchFragmentGuide.class.getName());
    }

    public static Guide getInstance() {
        if (guide == null)
            guide = new Guide();
        return guide;
    }

    public void checkForHandlingGuide(Activity activity) {
        doCheck(activity, null, activity.getClass().getName());
    }

    public void checkForHandlingGuide(Fragment fragment) {
        Activity activity = fragment.getActivity();
        doCheck(activity, fragment, fragment.getClass().getName());
    }

    /**
     * Starts a guide only when the activity exists, the screen has a registered guide, no other
     * guide is running, and this screen's guide has not been shown before. It is synchronized on
     * the shared instance, so two checks cannot both pass the empty test before either adds
     * itself.
     */
    private synchronized void doCheck(Activity activity, Fragment fragment, String classId) {
        String guideClassName = available_guides.get(classId);
        if (activity == null || guideClassName == null || !RUNNING_GUIDES.isEmpty() || showedGuideOnce(activity, classId))
            return;
        RUNNING_GUIDES.add(this);
        handleShowingGuide(guideClassName, activity, fragment);
    }

    private void handleShowingGuide(String guideClassName, Activity activity, Fragment fragment) {
        GuideClass gc;

        // The guide class is built reflectively, with a constructor taking a Fragment for fragment
        // screens and an Activity otherwise. A missing constructor or any other failure releases
        // the lock.
        try {
            if (fragment != null) {
                gc = (GuideClass) Class.forName(guideClassName).getConstructor(Fragment.class).newInstance(fragment);
            } else {
                gc = (GuideClass) Class.forName(guideClassName).getConstructor(Activity.class).newInstance(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            gc = null;
        }

        if (gc == null) {
            RUNNING_GUIDES.clear();
            return;
        }

        GuideClass guideClassFinal = gc;

        // build and show the steps after the guide's delay
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            try {
                ArrayList<GuideStep> guideSteps = getGuideSteps(guideClassFinal.getGuideSteps(), activity);
                guideClassFinal.getGuideModel().setSteps(guideSteps);
                showGuide(guideClassFinal.getGuideModel(), activity, fragment);
            } catch (Exception e) {
                e.printStackTrace();
                RUNNING_GUIDES.clear();
            }
        }, guideClassFinal.getGuideModel().getDelay());
    }

    /**
     * A step whose target cannot be used is logged and left out, so the guide shows the rest; if
     * none remain, showGuide aborts.
     */
    private ArrayList<GuideStep> getGuideSteps(ArrayList<GuideStepModel> guideStepModels, Activity activity) {
        ArrayList<GuideStep> guideSteps = new ArrayList<>();
        for (GuideStepModel gsm : guideStepModels) {
            try {
                guideSteps.add(generateStep(gsm, activity));
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
        return guideSteps;
    }

    /**
     * Requires the target view to be found and VISIBLE. A circle takes only the model's radius.
     * Otherwise a rounded rectangle is sized from the view's measured dimensions plus the
     * organizer offsets, with the model's radius for its corners. The position fixers shift the
     * point where the step is anchored on the view.
     */
    private GuideStep generateStep(GuideStepModel gsm, Activity activity) throws Throwable {
        View targetView = activity.findViewById(gsm.getView_id());

        if (targetView == null || targetView.getVisibility() != View.VISIBLE) {
            throw new Throwable("Error generating view!View set for target with '" + gsm.getTitle() + "' as it's title is not available to show guide on it");
        } else {
            Shape shape;

            if (gsm.getShape_type() == GuideStepModel.SHAPE_TYPE.Circle) {
                shape = new Circle(gsm.getRadius());
            } else {
                shape = new RoundedRectangle(
                        targetView.getHeight() + gsm.getWidth_organizer(),
                        targetView.getWidth() + gsm.getHeight_organizer(),
                        gsm.getRadius()
                );
            }
            GuideStep.Builder stepBuilder = new GuideStep.Builder(activity)
                    .setPoint(targetView,
                            gsm.getHorizontal_position_fixer(),
                            gsm.getVertical_position_fixer()
                    )
                    .setShape(shape)
                    .setTitle(gsm.getTitle())
                    .setDescription(gsm.getDescription());

            //if there was a specific gsm listener defined, attach it to build chain
            if (gsm.getOnChangeListener() != null) {
                stepBuilder.setOnStepChangeListener(gsm.getOnChangeListener());
            }
            return stepBuilder.build();
        }
    }

    /**
     * Aborts and releases the lock when no step could be built, or when the fragment is no longer
     * resumed after the delay.
     */
    private void showGuide(GuideModel guideModel, Activity activity, Fragment fragment) {
        //make sure there are steps to show
        if (guideModel.getSteps() == null || guideModel.getSteps().size() == 0 ||
                (fragment != null && !fragment.isResumed())
        ) {
            //reset data
            RUNNING_GUIDES.clear();
            return;
        }

        GuideOverlay guideBuilder = GuideOverlay.with(activity);
        guideBuilder.setOverlayColor(guideModel.getOverLayColor())
                .setDuration(guideModel.getDuration())
                .setAnimation(guideModel.getAnimation())
                .setTargets(guideModel.getSteps())
                .setClosedOnTouchedOutside(guideModel.isCloseOnTouchOutSide());

        //if a listener was defined, attach it as well to build chain
        if (guideModel.getChangeListener() != null) {
            guideBuilder.setOnGuideChangeListener(guideModel.getChangeListener());
        }
        //show guide!
        guideBuilder.start();
    }
}

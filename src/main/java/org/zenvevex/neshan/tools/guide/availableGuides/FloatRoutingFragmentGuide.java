/*
 * Builds the two-stage onboarding guide for the routing float fragment, using two "shown once"
 * flags read through Guide.showedGuideOnce. On the first visit it adds one step on the
 * routing-type button. When that step ends, the first-stage flag is saved and a 500 ms poll for a
 * routing result begins. Once that flag exists, the constructor adds the routing-status step if
 * route instructions are present, or else starts polling and adds no step. While a guide runs,
 * MainActivity2.closing is true; the guide's end resets it and clears Guide.RUNNING_GUIDES.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import guidelisteners.OnGuideChangeListener;
import guidelisteners.OnStepChangeListener;

import guidesteps.GuideStep;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class FloatRoutingFragmentGuide extends GuideClass {

    /**
     * Only FIRST_STEP_DONE is read here; its name becomes the suffix of the first-stage flag key.
     */
    public enum CURRENT_STEP {
        FIRST_STEP_DONE, BOTH_DONE
    }

    private Fragment fragment;
    /**
     * Key such as "<RoutingFloatFragment full name>.FIRST_STEP_DONE", kept apart from the plain
     * class-name key that marks the second stage.
     */
    private String first_step_className;

    public FloatRoutingFragmentGuide(final Fragment fragment) {
        super(fragment);
        this.fragment = fragment;
        // Returning early leaves the base class's default model and an empty step list, so nothing
        // is shown.
        if (fragment == null || fragment.getContext() == null || fragment.getActivity() == null)
            return;

        setGuideModel(new GuideModel().setClassName(RoutingFloatFragment.class.getName()).setDelay(500).setChangeListener(new OnGuideChangeListener() {
            @Override
            public void onStarted() {
                ((MainActivity2) fragment.getActivity()).closing = true;
            }

            @Override
            public void onEnded() {
                // Clears the shared running-guide registry before the activity's closing flag is
                // released.
                Guide.RUNNING_GUIDES.clear();
                ((MainActivity2) fragment.getActivity()).closing = false;
            }
        }));

        first_step_className = getGuideModel().getClassName() + "." + CURRENT_STEP.FIRST_STEP_DONE.name();
        // Decides the stage: no first-stage flag means the routing-type step is still due.
        if (!Guide.showedGuideOnce(fragment.getContext(), first_step_className)) {
            getGuideSteps().add(new GuideStepModel(R.id.ibSelectRoutingType, "نوع مسیریابی", "با استفاده از این ابزار می‌توانید نوع مسیریابی را تعیین کنید", GuideStepModel.SHAPE_TYPE.Circle, 35.0F).setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                @Override
                public void onStarted(GuideStep guideStep) {

                }

                @Override
                public void onEnded(GuideStep guideStep) {
                    // The flag is saved before polling starts, so a later pass through this
                    // constructor takes the else branch.
                    Guide.setShowedGuideOnce(fragment.getContext(), first_step_className);
                    waitForFirstRoutingResult();
                }
            }));
        } else {
            // Without instructions yet, no step is added and the guide stays empty until the poll
            // finds a result.
            if (!hasRoutingResult()) {
                waitForFirstRoutingResult();
            } else {
                getGuideSteps().add(new GuideStepModel(R.id.rlRoutingStatus, "نتایج مسیریابی", "با کلیک برروی این نوار می‌توانید جزئیات هر مسیر را مشاهده کنید\nگزینه > (در صورت وجود چند مسیر این گزینه نمایش داده می‌شود) جهت مشاهده سایر مسیر‌ها استفاده می‌شود.", GuideStepModel.SHAPE_TYPE.RoundedRectangle).setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                    @Override
                    public void onStarted(GuideStep guideStep) {

                    }

                    @Override
                    public void onEnded(GuideStep guideStep) {
                        // Marks the second stage with the bare class name, the key separate from
                        // first_step_className.
                        Guide.setShowedGuideOnce(fragment.getContext(), getGuideModel().getClassName());
                    }
                }));

            }
        }
    }

    private boolean hasRoutingResult() {
        // Needs a non-null routeDetails with at least one route instruction; the fragment is
        // assumed to be a RoutingFloatFragment.
        return (((RoutingFloatFragment) fragment).routeDetails != null && ((RoutingFloatFragment) fragment).routeDetails.getRouteInstructions().size() != 0);
    }

    // Polls every 500 ms while the fragment is attached until a routing result exists.
    private void waitForFirstRoutingResult() {
        // The no-argument Handler binds to the calling thread's Looper, so that thread needs one.
        new Handler().postDelayed(() -> {
            // A fragment that is no longer resumed ends the loop with no repost, and only a new
            // call to this method starts it again.
            if (fragment != null && fragment.isResumed()) {
                if (hasRoutingResult()) {

                    // With a result present, control passes back to Guide so it can handle this
                    // fragment again, now in the second-stage branch.
                    Guide.getInstance().checkForHandlingGuide(fragment);

                } else
                    waitForFirstRoutingResult();
            }
        }, 500);
    }
}

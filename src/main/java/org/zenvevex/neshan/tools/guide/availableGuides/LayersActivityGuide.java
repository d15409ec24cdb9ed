/*
 * Builds a one-step guide for LayersActivity that highlights the search box for offline layers.
 * While it runs, the activity's backBlocked flag is true. At the end, the running-guide registry
 * is cleared, back navigation is released and the guide is recorded as shown under the
 * LayersActivity class name.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;

import guidelisteners.OnGuideChangeListener;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class LayersActivityGuide extends GuideClass {

    /**
     * No null check is made, and the callbacks cast the argument to LayersActivity, so any other
     * Activity type fails when the guide starts.
     */
    public LayersActivityGuide(final Activity activity) {
        super(activity);
        setGuideModel(new GuideModel().setClassName(LayersActivity.class.getName()).setDelay(500).setChangeListener(new OnGuideChangeListener() {
            @Override
            public void onStarted() {
                ((LayersActivity) activity).backBlocked = true;
            }

            @Override
            public void onEnded() {
                Guide.RUNNING_GUIDES.clear();
                ((LayersActivity) activity).backBlocked = false;
                // Recorded only when the guide ends, so a guide that is cut short is not marked as
                // shown.
                Guide.setShowedGuideOnce(activity, getGuideModel().getClassName());
            }
        }));

        getGuideSteps().add(new GuideStepModel(R.id.etSearchWord, "جست‌و‌جو", "در این قسمت می‌توانید بین لایه های آفلاین جست‌و‌جو کنید", GuideStepModel.SHAPE_TYPE.RoundedRectangle));
    }
}

/*
 * Builds a two-step guide for the search fragment that highlights the search field and then the
 * filter options. The guide is not set up when a fragment tagged "routing" is resumed or added.
 * Otherwise the constructor turns off interaction on the SearchFragment and keeps the soft
 * keyboard hidden before the steps are registered. When the guide ends, it clears the
 * running-guide registry, turns interaction back on, resets MainActivity2.closing and records the
 * guide as shown.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import guidelisteners.OnGuideChangeListener;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFragment;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class FloatSearchFragmentGuide extends GuideClass {

    public FloatSearchFragmentGuide(final Fragment fragment) {
        super(fragment);
        // An early return keeps the default model and an empty step list.
        if (fragment == null || fragment.getContext() == null || fragment.getActivity() == null)
            return;

        // Looks up whatever fragment carries the "routing" tag and casts it to
        // RoutingFloatFragment.
        Fragment routingFragment = ((RoutingFloatFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("routing"));
        // While routing is on screen, this guide is left empty.
        if (routingFragment != null && (routingFragment.isResumed() || routingFragment.isAdded())) {
            return;
        }

        ((SearchFragment) fragment).interactionEnabled = false;
        // Keeps the keyboard from opening over the highlighted views while the guide runs.
        fragment.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setGuideModel(new GuideModel().setClassName(SearchFragment.class.getName()).setDelay(500).setChangeListener(new OnGuideChangeListener() {
            @Override
            public void onStarted() {
                ((MainActivity2) fragment.getActivity()).closing = true;
            }

            @Override
            public void onEnded() {
                Guide.RUNNING_GUIDES.clear();
                ((SearchFragment) fragment).interactionEnabled = true;
                ((MainActivity2) fragment.getActivity()).closing = false;
                // Saved under the SearchFragment class name, the same name set on the model above.
                Guide.setShowedGuideOnce(fragment.getContext(), getGuideModel().getClassName());
            }
        }));


        // Steps go into the list in this order: the search field first, then the filter area.
        getGuideSteps().add(new GuideStepModel(R.id.vSearchField, "کلید‌واژه جست‌و‌جو", "در این قسمت عنوان مکان یا معبر مورد نظر را وارد کنید", GuideStepModel.SHAPE_TYPE.RoundedRectangle));
        getGuideSteps().add(new GuideStepModel(R.id.vAdditionalOption, "فیلتر نتایج", "با استفاده از این فیلترها، نتایج مورد نظر خود را سریع‌تر پیدا کنید", GuideStepModel.SHAPE_TYPE.RoundedRectangle));
    }
}

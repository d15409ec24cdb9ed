/*
 * Builds the first-run walkthrough for MainActivity2 in three parts: the map screen controls, the
 * right drawer and the left drawer. Each part is remembered through its own persisted "shown once"
 * key kept by Guide. The constructor reads those keys and the current drawer state, then adds the
 * steps of at most one part. The last main-screen step, and the fallback branch, start
 * waitForOpenDrawer polls for both sides, which hand control to
 * Guide.getInstance().checkForHandlingGuide once a drawer is open. The drawer branches are only
 * chosen when the constructor runs while that drawer is already open.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import guidelisteners.OnGuideChangeListener;
import guidelisteners.OnStepChangeListener;

import guidesteps.GuideStep;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class MainActivityGuide extends GuideClass {

    /**
     * Kept for the listeners and the poll; it is cast to MainActivity2 throughout, so passing any
     * other Activity fails with a ClassCastException.
     */
    private Activity activity;

    /**
     * Persisted keys, one per part, built from the guide class name plus a CURRENT_STEP constant
     * name.
     */
    private String main_step_className;
    private String left_drawer_step_className;
    private String right_drawer_step_className;

    public MainActivityGuide(Activity activity) {
        super(activity);
        this.activity = activity;
        // Guide-wide settings: the 500 ms delay applies to the main-screen part, while both drawer
        // branches reset it to 0.
        setGuideModel(new GuideModel()
                .setClassName(MainActivity2.class.getName())
                .setDelay(500)
                .setChangeListener(new OnGuideChangeListener() {
                    @Override
                    public void onStarted() {
                        ((MainActivity2) activity).closing = true;
                    }

                    @Override
                    public void onEnded() {
                        (((MainActivity2) activity))
                                .closing = false;
                        // Clears every entry of the shared running-guides list, not only this
                        // guide's entry.
                        Guide.RUNNING_GUIDES.clear();
                    }
                }));

        // For example, MAIN_DONE gives the key
        // "org.zenvevex.neshan.activities.MainActivity2.MAIN_DONE", because getName returns the
        // fully qualified class name.
        main_step_className = getGuideModel().getClassName() + "." + CURRENT_STEP.MAIN_DONE.name();
        left_drawer_step_className = getGuideModel().getClassName() + "." + CURRENT_STEP.LEFT_DRAWER_DONE.name();
        right_drawer_step_className = getGuideModel().getClassName() + "." + CURRENT_STEP.RIGHT_DRAWER_DONE.name();

        // Only the two drawer keys are tested here. When both are set, the class-level key is
        // stored and the guide is left with no steps, so nothing is shown.
        if (Guide.showedGuideOnce(activity, left_drawer_step_className) &&
                Guide.showedGuideOnce(activity, right_drawer_step_className)) {
            Guide.setShowedGuideOnce(activity, getGuideModel().getClassName());/* both drawers are done, so the whole activity guide is marked as shown */
            return;
        }

        /* MAIN_DONE step */
        if (!Guide.showedGuideOnce(activity, main_step_className)) {
            getGuideSteps().add(new GuideStepModel(R.id.ibCompass
                    , "قطب‌نما"
                    , "با کلیک بر روی این گزینه جهت نقشه به سمت شمال تنظیم می‌شود"
                    , GuideStepModel.SHAPE_TYPE.Circle, 35.0F));

            // Declared once and assigned inline on the next step, so every later main-screen step
            // reuses RoundedRectangle.
            GuideStepModel.SHAPE_TYPE type;
            getGuideSteps().add(new GuideStepModel(R.id.tiltSeekBarContainer
                    , "دید پرنده"
                    , "تنظیم زاویه دید نقشه"
                    , type = GuideStepModel.SHAPE_TYPE.RoundedRectangle));

            getGuideSteps().add(new GuideStepModel(R.id.vZoom
                    , "بزرگنمایی"
                    , "تنظیم بزرگنمایی نقشه"
                    , type));

            getGuideSteps().add(new GuideStepModel(R.id.ibGPS
                    , "موقعیت‌یاب"
                    , "پیدا کردن مکان فعلی شما برروی نقشه"
                    , type));

            getGuideSteps().add(new GuideStepModel(R.id.tvSearch
                    , "جست‌و‌جو"
                    , "با کلیک بر روی این قسمت، به حالت جست‌و‌جو منتقل می‌شوید"
                    , type));

            getGuideSteps().add(new GuideStepModel(R.id.tvRouting
                    , "مسیریابی"
                    , "با کلیک بر روی این دکمه، وارد بخش مسیریابی می‌شوید"
                    , type));

            getGuideSteps().add(new GuideStepModel(R.id.tvNearby
                    , "این دوروبرا"
                    , "این قسمت مکان‌ها و معابر اطراف را نسبت به مرکز نمای جاری نقشه به شما نشان می‌دهد"
                    , type));

            getGuideSteps().add(new GuideStepModel(R.id.tvRightMenu
                    , "لایه‌ها و مکان‌ها"
                    , "با کلیک برروی این دکمه، منوی لایه ها و مکان ها باز می‌شود"
                    , type));

            // This is the final main-screen step; its end listener moves the walkthrough on to the
            // drawers.
            getGuideSteps().add(new GuideStepModel(R.id.ibLeftMenu
                    , "منو"
                    , "با کلیک برروی این دکمه، منوی چپ باز می‌شود"
                    , type)
                    .setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                        @Override
                        public void onStarted(GuideStep step) {
                        }

                        @Override
                        public void onEnded(GuideStep step) {
                            // Marking the main part done first means the next build of this guide
                            // skips straight to the drawer branches.
                            Guide.setShowedGuideOnce(activity, main_step_className);
                            // Both sides are polled at once because the user may open either
                            // drawer first. Each poll ends on its own once its drawer opens or its
                            // part is already done.
                            waitForOpenDrawer(Gravity.RIGHT);//For open right drawer; because opening drawer is not immediate
                            waitForOpenDrawer(Gravity.LEFT);//For open left drawer; because opening drawer is not immediate
                        }
                    }));
        }
        /* RIGHT DRAWER */
        else if (!Guide.showedGuideOnce(activity, right_drawer_step_className) && ((MainActivity2) activity).drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            // The drawer is already open when this branch runs, so the steps start without
            // waiting.
            getGuideModel().setDelay(0);

            getGuideSteps().add(new GuideStepModel(R.id.ibClearMap
                    , "حذف لایه‌ها"
                    , "با کلیک برروی این دکمه، تمام لایه‌های فعال بسته می‌شوند"
                    , GuideStepModel.SHAPE_TYPE.Circle, 35.0F)
                    .setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                        @Override
                        public void onStarted(GuideStep step) {
                            ((MainActivity2) activity).drawerLayout.openDrawer(Gravity.RIGHT);
                            ((MainActivity2) activity).drawerLayout.closeDrawer(Gravity.LEFT);
                        }

                        @Override
                        public void onEnded(GuideStep step) {
                        }
                    }));
            getGuideSteps().add(new GuideStepModel(R.id.vOtherLayer
                    , "سایر لایه‌های آفلاین"
                    , "با کلیک برروی این دکمه، به صفحه لایه‌های آفلاین منتقل می‌شوید"
                    , GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                        @Override
                        public void onStarted(GuideStep step) {
                        }

                        @Override
                        public void onEnded(GuideStep step) {
                            // The right part counts as done only after its last step ends. Leaving
                            // the guide earlier keeps the key unset, so the part can run again.
                            Guide.setShowedGuideOnce(activity, right_drawer_step_className);
                        }
                    }));
        }
        /* LEFT DRAWER */
        else if (!Guide.showedGuideOnce(activity, left_drawer_step_className) && ((MainActivity2) activity).drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            getGuideModel().setDelay(0);

            // Captured by the step listeners below, which scroll this view later while the guide
            // runs.
            ScrollView scrollView = activity.findViewById(R.id.leftDrawerScroll);
            // The height of the drawer content that does not fit in view. For example, content
            // 1400 px plus paddings 16 and 16, minus a scroll view 1000 px tall, gives 432. A
            // result of 0 or less means everything fits, and no offset is applied.
            int scrollHiddenContentHeight = ((activity.findViewById(R.id.leftDrawerScrollLayout).getHeight()
                    + scrollView.getPaddingTop() + scrollView.getPaddingBottom()) - (scrollView.getHeight()));

            getGuideSteps().add(new GuideStepModel(R.id.flHeader, "بخش کاربری",
                    "با کلیک برروی این بخش به پروفایل کاربری منتقل می‌شوید. جهت مشارکت در جمع‌سپاری (CrowdSourcing) حتما باید وارد حساب کاربری خود شوید",
                    GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                        @Override
                        public void onStarted(GuideStep step) {
                            ((MainActivity2) activity).drawerLayout.openDrawer(Gravity.LEFT);
                            ((MainActivity2) activity).drawerLayout.closeDrawer(Gravity.RIGHT);
                            // Posted to the view's queue so the jump to the top runs after the
                            // drawer open and close calls above have been handled.
                            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_UP));
                        }

                        @Override
                        public void onEnded(GuideStep step) {
                        }
                    }));

            getGuideSteps().add(new GuideStepModel(R.id.tvPointReview
                    , "بررسی مکان‌های تایید نشده"
                    , "در این قسمت می‌توانید مکان‌های ثبت شده توسط کاربران را بررسی و درستی یا نادرستی آن‌ها را مشخص کنید."
                    , GuideStepModel.SHAPE_TYPE.RoundedRectangle));

            getGuideSteps().add(new GuideStepModel(R.id.tvPointErrorReview
                    , "ارزیابی گزارش تغییرات مکان‌ها"
                    , "در این قسمت می‌توانید خطاهای ثبت شده درمورد مکان‌ها را بررسی کنید."
                    , GuideStepModel.SHAPE_TYPE.RoundedRectangle));

            getGuideSteps().add(new GuideStepModel(R.id.tvRoadErrorReview
                    , "ارزیابی گزارش اصلاحات معابر"
                    , "در این قسمت می‌توانید خطاهای ثبت شده مربوط به معابر را مورد بررسی قرار دهید"
                    , GuideStepModel.SHAPE_TYPE.RoundedRectangle));

            getGuideSteps().add(new GuideStepModel(R.id.tvSetting
                    , "تنظیمات"
                    , "در این بخش می‌توانید تنظیمات رابط کاربری را تغییر دهید"
                    , GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                        @Override
                        public void onStarted(GuideStep step) {
                            // The settings entry may sit below the visible area, so the list is
                            // scrolled to the bottom and the step is told how far the content
                            // moved. Nothing happens when the content fits.
                            if (scrollHiddenContentHeight > 0)
                                scrollView.post(() -> {
                                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                            // Set inside the same posted block, so the offset is
                                            // recorded only after the scroll has actually been
                                            // requested.
                                            step.setScrollOffset(scrollHiddenContentHeight);
                                        }
                                );
                        }

                        @Override
                        public void onEnded(GuideStep step) {
                        }
                    }));

            getGuideSteps().add(new GuideStepModel(R.id.tvFeedback
                    , "ثبت نظر / گزارش خطا"
                    , "در این بخش با ارسال نظرات، پیشنهادات و گزارش خطا می‌توانید به توسعه و بهبود اپ کمک کنید"
                    , GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new OnStepChangeListener<GuideStep>() {
                        @Override
                        public void onStarted(GuideStep step) {
                            // This step sets the same offset but requests no scroll of its own.
                            if (scrollHiddenContentHeight > 0)
                                step.setScrollOffset(scrollHiddenContentHeight);
                        }

                        @Override
                        public void onEnded(GuideStep step) {
                            // The left part is marked done only when this last step ends.
                            Guide.setShowedGuideOnce(activity, left_drawer_step_className);
                        }
                    }));
        } else {
            // Reached when a part is still pending but its drawer is closed, for example when the
            // main part is done and neither drawer is open. Polling waits for the user to open
            // one.
            waitForOpenDrawer(Gravity.RIGHT);//For open right drawer; because opening drawer is not immediate
            waitForOpenDrawer(Gravity.LEFT);//For open left drawer; because opening drawer is not immediate
        }
    }

    private void waitForOpenDrawer(int gravity) {
        // polls every 200 ms until the drawer is open, then continues the guide
        new Handler().postDelayed(() -> {
            // The poll stops for good, with no further retry, once the activity is gone or
            // finishing, when a fragment in flOver fails all three checks below, or when the
            // drawer part for this gravity is already done. The guide check only runs after the
            // drawer for this gravity is open.
            Fragment fragment = ((MainActivity2) activity).getSupportFragmentManager().findFragmentById(R.id.flOver);
            // The fragment test passes when flOver holds no fragment or one that is not resumed,
            // visible and added together. An active overlay fragment therefore stops the poll.
            if (activity != null
                    && !activity.isFinishing()
                    && (fragment == null ||
                    !fragment.isResumed()
                            || !fragment.isVisible()
                            || !fragment.isAdded()
                    )) {
                // Each poll checks only the key for its own side, so a finished left part does not
                // stop the right-side poll.
                String doneKey = gravity == Gravity.RIGHT ? right_drawer_step_className : left_drawer_step_className;
                if (Guide.showedGuideOnce(activity, doneKey))
                    return;
                // Once open, control goes back to Guide instead of adding steps here. Until then
                // the same check is scheduled again, 200 ms later.
                if (((MainActivity2) activity).drawerLayout.isDrawerOpen(gravity))
                    Guide.getInstance().checkForHandlingGuide(activity);
                else
                    waitForOpenDrawer(gravity);
            }
        }, 200);
    }

    /**
     * The constant names are part of the stored keys, so renaming a constant makes previously
     * saved progress stop matching and replays that part.
     */
    public enum CURRENT_STEP {
        MAIN_DONE,
        LEFT_DRAWER_DONE,
        RIGHT_DRAWER_DONE
    }
}

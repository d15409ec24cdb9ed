/*
 * Two ways to animate a view. Static helpers start property animators (alpha, scale, translation)
 * at once and are picked by number in animate. Instances play a view-animation resource through
 * playAnimation, with optional duration, start offset and start/end callbacks. The public fields
 * are read only when playAnimation runs, so callbacks may be set after construction but before
 * playing.
 */
package app.util2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class ViewAnimation {
    public Context context;
    public View view;
    public int animationRes;
    public Runnable startAction;
    public Runnable endAction;
    /**
     * -1 means keep the resource's own duration; the three-argument constructor leaves it at -1.
     */
    public long duration = -1;
    /**
     * -1 likewise keeps the resource's own start offset.
     */
    public int startOffset = -1;

    public ViewAnimation(Context context, View view, int animationRes, long duration, int startOffset) {
        this.context = context;
        this.view = view;
        this.animationRes = animationRes;
        this.duration = duration;
        this.startOffset = startOffset;
        // Callbacks start unset; assign the public fields to attach them.
        this.startAction = null;
        this.endAction = null;
    }

    public ViewAnimation(Context context, View view, int animationRes) {
        this.context = context;
        this.view = view;
        this.animationRes = animationRes;
    }

    /**
     * The listener in playAnimation reads the fields through these accessors at callback time, so
     * later reassignments are seen.
     */
    public static Runnable getStartAction(ViewAnimation startAnimation) {
        return startAnimation.startAction;
    }

    public static Runnable getEndAction(ViewAnimation animation) {
        return animation.endAction;
    }

    public static void fadeIn(final View view, int val, Interpolator layoutAnimationInterpolator) {
        // Alpha starts at 0.5, not 0, so the view jumps to half opacity and fades to full; a val
        // of 300 runs for 300 ms.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "alpha", new float[]{0.5F, 1.0F})};

        for (Animator animator : animators) {
            animator.setDuration((long) val).start();
            // A null interpolator keeps the animator's default.
            if (layoutAnimationInterpolator != null) {
                animator.setInterpolator(layoutAnimationInterpolator);
            }
        }
    }

    public static void zoomIn(final View view, int val, Interpolator layoutAnimationInterpolator) {
        // Scales both axes from half size to full about the view's pivot, which by default is its
        // center.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{0.5F, 1.0F});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{0.5F, 1.0F});
        Animator[] animators = new Animator[]{scaleX, scaleY};

        for (Animator animator : animators) {
            animator.setDuration((long) val).start();
            if (layoutAnimationInterpolator != null) {
                animator.setInterpolator(layoutAnimationInterpolator);
            }
        }
    }

    public static void zoomOut(final View view, int val, Interpolator layoutAnimationInterpolator) {
        // Shrinks both axes to half size, and the view stays at that scale after the animation
        // ends.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{1.0F, 0.5F});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{1.0F, 0.5F});
        Animator[] animators = new Animator[]{scaleX, scaleY};

        for (Animator animator : animators) {
            animator.setDuration((long) val).start();
            if (layoutAnimationInterpolator != null) {
                animator.setInterpolator(layoutAnimationInterpolator);
            }
        }
    }

    // type: 1 fade in, 2 zoom in, 3 slide up, 4 slide in from right, 5 slide in from left, 6 zoom out
    public static void animate(View view, int type, int duration, Interpolator interpolator) {
        // Any type outside 1 to 6 starts nothing.
        switch (type) {
            case 1:
                fadeIn(view, duration, interpolator);
                break;
            case 2:
                zoomIn(view, duration, interpolator);
                break;
            case 3:
                slideUp(view, duration, interpolator);
                break;
            case 4:
                slideInFromRight(view, duration, interpolator);
                break;
            case 5:
                slideInFromLeft(view, duration, interpolator);
                break;
            case 6:
                zoomOut(view, duration, interpolator);
        }

    }

    public static void slideUp(final View view, int duration, Interpolator ip) {
        // Starts one measured height below the laid-out position; before the first measure pass
        // that height is 0 and no movement shows.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "translationY", new float[]{(float) view.getMeasuredHeight(), 0.0F})};

        for (Animator animator : animators) {
            animator.setDuration((long) duration).start();
            if (ip != null) {
                animator.setInterpolator(ip);
            }
        }
    }

    public static void slideInFromLeft(final View view, int duration, Interpolator ip) {
        // Starts a full root-view width to the left (-1080 in a 1080-wide window) and slides back
        // to the laid-out position.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "translationX", new float[]{(float) (-view.getRootView().getWidth()), 0.0F})};

        for (Animator animator : animators) {
            animator.setDuration((long) duration).start();
            if (ip != null) {
                animator.setInterpolator(ip);
            }
        }
    }

    public static void slideInFromRight(final View view, int duration, Interpolator ip) {
        // Starts a full root-view width to the right and slides back to the laid-out position.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "translationX", new float[]{(float) view.getRootView().getWidth(), 0.0F})};

        for (Animator animator : animators) {
            animator.setDuration((long) duration).start();
            if (ip != null) {
                animator.setInterpolator(ip);
            }
        }

    }

    public void playAnimation() {
        Animation animation;
        // Without a context nothing plays.
        if (this.context != null) {
            try {
                // A bad resource id throws, and the catch below logs it, so the view is left
                // unanimated.
                animation = AnimationUtils.loadAnimation(this.context, this.animationRes);
                if (this.duration != -1L) {
                    animation.setDuration(this.duration);
                }

                if (this.startOffset != -1) {
                    animation.setStartOffset(this.startOffset);
                }

                // The listener is attached only when at least one callback is set.
                if (this.startAction != null || this.endAction != null) {
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            try {
                                if (getStartAction(ViewAnimation.this) != null) {
                                    // Posting to a new Handler runs the action on the current
                                    // thread's looper after this callback returns, not inside it.
                                    new Handler().post(ViewAnimation.getStartAction(ViewAnimation.this));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (getEndAction(ViewAnimation.this) != null) {
                                    new Handler().post(ViewAnimation.getEndAction(ViewAnimation.this));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }

                // A view animation changes only how the view is drawn; its layout position and
                // properties stay as they were.
                view.startAnimation(animation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

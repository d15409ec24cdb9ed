/*
 * Builds and runs a place-detail bottom sheet for the map. Subclasses fill a fixed header (an
 * icon, three heading rows, a rating row and tags) and a scrolling body of button rows, dividers
 * and up to three frequent action buttons. onCreateView binds the views and default colour ids,
 * resets every section, and locks the panel. Each row added to the body grows the static
 * peekHeight, and reloadPeekSize later sends that total to the activity and unlocks the panel. As
 * the host reports sheet state and drag progress, the header is resized and its colours are
 * blended between a white look and a theme-coloured look. Place data for the actions is read from
 * sheetArguments, and requests to the activity go out as named intents.
 */
package app.mapui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallevia.core.MapPos;
import com.rallevia.ui.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.recent.PointStore;

import app.data.saved.JobManager;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTagItem;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex.neshan.widget.InteractiveScrollView;

import app.adapter.PopupMenuAdapter;
import app.feature.MapFeature;
import app.session.UserProfile;
import app.util.FavoriteUtils;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.PlaceActions;
import app.util2.ViewAnimation;
import app.util.ActivityLauncher;

/**
 * Abstract base for the detail sheet. It overrides onSheetStateChanged and onSheetSizeChanged to
 * restyle the header, and exposes add and set methods that subclasses call to fill in content.
 * onMenuItemClick, onDismiss and refreshContent are empty hooks for subclasses to override.
 */
public abstract class MapDetailSheet extends MapBaseFragment implements BottomSheetLayout.SheetContent {

    public LinearLayout tagLayout;
    public RelativeLayout actionLayout;
    public RelativeLayout actionBackLayout;
    public Button leftButton;
    public Button centerButton;
    public Button rightButton;
    public LinearLayout actionButtonsLayout;
    public RelativeLayout mainLayout;
    public TextView titleText;
    public ImageButton actionButton;
    public ImageButton telegramButton;
    public ImageButton moreButton;
    public ImageButton backButton;
    /**
     * Frequent action candidates keyed by tag. bindViews fills it once through buildFrequentItems,
     * and resetLayout does not clear it, so the entries stay available across resets.
     */
    public Map<String, BottomSheetLayoutFrequentItem> frequentItems;
    /**
     * Per-place values read by key: pos (MapPos), poi (MapFeature), and the strings title, number,
     * timeList and priceList. This class also stores its own faveHandler and reviewHandler views
     * here. resetLayout clears it.
     */
    public Map<String, Object> sheetArguments;
    public InteractiveScrollView mainScroll;
    public LinearLayout baseLayout;
    public View shadowView;
    public ImageView iconView;
    public ProgressBar loadProgress;
    public LinearLayout header1Layout;
    public TextView header1Text;
    public TextView subHeader1Text;
    public LinearLayout header2Layout;
    public TextView header2Text;
    public TextView subHeader2Text;
    public LinearLayout header3Layout;
    public TextView header3Text;
    public TextView subHeader3Text;
    public LinearLayout rateLayout;
    public TextView rateText;
    public RatingBar ratingBar;
    /**
     * Set once applyColorTransition has run. Later size changes in state 1 then keep blending even
     * at progress 100, and state 2 restores the theme colours.
     */
    public boolean headerColored = false;
    public RelativeLayout headerLayout;
    /**
     * Becomes true only when showMoreAction places the header action button. The collapse, colour
     * and state handlers touch actionButton only while it is set.
     */
    public boolean hasActionButton = false;
    public boolean hasTelegramButton = false;
    /**
     * Guards the one-time 68 increment of peekHeight and its divider. It is shared by
     * setFrequentItems and setupChooserButtons, so whichever of the two runs first adds them.
     */
    public boolean actionsAdded = false;
    /**
     * Static, so every instance shares one running total. bindViews and resetLayout reset it to
     * maxPeekHeight, addPeekHeight grows it, and reloadPeekSize sends it to the activity.
     */
    public static int peekHeight;
    /**
     * Base peek height before any rows are added. showMoreAction compares against it to decide
     * whether the header button still fits. onSheetSizeChanged collapses the header only while the
     * total still equals it.
     */
    public static int maxPeekHeight = 114;
    /**
     * Each colour field holds a color resource id, not an ARGB value. The plain id is used on the
     * white header and the Alt id on the theme-coloured header, and both feed blendColors during
     * drags.
     */
    public int header1TextColor;
    public int header1TextColorAlt;
    public int subHeader1TextColor;
    public int subHeader1TextColorAlt;
    public int header2TextColor;
    public int header2TextColorAlt;
    public int subHeader2TextColor;
    public int subHeader2TextColorAlt;
    public int header3TextColor;
    public int header3TextColorAlt;
    public int subHeader3TextColor;
    public int subHeader3TextColorAlt;
    public int titleTextColor;
    public int titleTextColorAlt;
    /**
     * Resource ids for the icon tint. A 0 in either field means no tint, and every tint step
     * checks that both are positive.
     */
    public int iconTint;
    public int iconTintAlt;
    /**
     * Entries for the overflow menu shown by showMenu; resetLayout clears them.
     */
    public List<ActionPopupItem> popupItems;

    /**
     * Flips a pair of views around the horizontal axis over 700 ms. The first half turns fromView
     * edge-on; at the midpoint fromView is hidden and toView shown, and the second half turns
     * toView back flat. By default the rotation is negated. swapViews exchanges the two views and
     * removes that negation, so the flip runs the other way.
     */
    public class FlipAnimation extends Animation {
        public Camera camera;
        public float pivotX;
        public float pivotY;
        public boolean reversed = true;
        public View fromView;
        public View toView;

        public FlipAnimation(View fromView, View toView) {
            this.fromView = fromView;
            this.toView = toView;
            setDuration(700L);
            // With fill-after off, the matrix is dropped when the animation ends, so the views
            // return flat and only their visibility stays changed.
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Call this before starting the animation, because applyTransformation reads these fields
         * on every frame.
         */
        public void swapViews() {
            reversed = false;
            View temp = toView;
            toView = fromView;
            fromView = temp;
        }


        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Math.PI cancels out, so this equals interpolatedTime * 180. For example, 0.25 gives
            // 45 degrees and 0.75 gives 135.
            float degrees = (float) (interpolatedTime * Math.PI * 180 / Math.PI);

            // Second half: swap the visible view and continue from the back side
            if (interpolatedTime >= 0.5f) {
                // 135 becomes -45 here, so the angle jumps from 90 to -90 at the midpoint and
                // reaches 0 at time 1, leaving the back view upright.
                degrees -= 180f;
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
            }

            // Mirrors the turn direction; with reversed true, 45 becomes -45.
            if (reversed)
                degrees = -degrees;

            final Matrix matrix = t.getMatrix();
            // save and restore stop rotations from piling up in the Camera from one frame to the
            // next.
            camera.save();
            camera.rotateX(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            // Moving the centre to the origin before the rotation and back after it makes the view
            // turn about its centre instead of its top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Integer division, so an odd width of 101 gives a pivot of 50.
            pivotX = width / 2;
            pivotY = height / 2;
            // Created here rather than in the constructor; applyTransformation depends on the
            // framework calling initialize before the first frame.
            camera = new Camera();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. bindViews creates the collections and finds the views that
        // resetLayout then clears and hides. setupBackground tints actionButton, which bindViews
        // found.
        View view = inflater.inflate(R.layout.fragment_map_detail, container, false);
        bindViews(view);
        resetLayout();
        setupBackground(view);
        // Locks the panel; reloadPeekSize unlocks it once content has been added.
        restoreArguments();
        setupListeners();
        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).transitioning = false;
        }
        return view;
    }

    /**
     * Adds each default frequent action under its tag. Each entry has a label, an icon, a flag for
     * whether the icon gets the theme tint, a click runnable and a weight. Weights set the order
     * in setFrequentItems: call and metro_timing at 40 come before near and metro_price at 30.
     * Tags that already have an entry are left unchanged.
     */
    public void buildFrequentItems() {
        if (isFrequentItemMissing("call")) {
            frequentItems.put("call", new BottomSheetLayoutFrequentItem("\u062a\u0645\u0627\u0633",
                    R.drawable.ic_call_white_24dp, true, () -> dialPhone(), 40, "call"));
        }
        if (isFrequentItemMissing("near")) {
            frequentItems.put("near", new BottomSheetLayoutFrequentItem("\u0627\u06cc\u0646 \u062f\u0648\u0631\u0648\u0628\u0631\u200c\u0647\u0627",
                    R.drawable.ic_track_changes_white_24dp, true, () -> searchNearby(), 30, "near"));
        }
        if (isFrequentItemMissing("personal")) {
            frequentItems.put("personal", new BottomSheetLayoutFrequentItem("\u0645\u06a9\u0627\u0646 \u0634\u062e\u0635\u06cc",
                    R.drawable.ic_list_add_black_24dp, true, () -> shareLocation(), 27, "personal"));
        }
        if (isFrequentItemMissing("telegram")) {
            frequentItems.put("telegram", new BottomSheetLayoutFrequentItem("\u0627\u0634\u062a\u0631\u0627\u06a9 \u062f\u0631 \u062a\u0644\u06af\u0631\u0627\u0645",
                    R.drawable.ic_telegram_24dp, false, () -> addPersonalPlace(), 5, "telegram"));
        }
        if (isFrequentItemMissing("fave")) {
            frequentItems.put("fave", new BottomSheetLayoutFrequentItem("\u0645\u0648\u0631\u062f \u0639\u0644\u0627\u0642\u0647",
                    R.drawable.ic_list_add_black_24dp, true, () -> addToFavorites(), 27, "fave"));
        }
        if (isFrequentItemMissing("share")) {
            frequentItems.put("share", new BottomSheetLayoutFrequentItem("\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc",
                    R.drawable.ic_share_white_24dp, true, () -> addPoiToSavedPlaces(), 10, "share"));
        }
        if (isFrequentItemMissing("metro_timing")) {
            frequentItems.put("metro_timing", new BottomSheetLayoutFrequentItem("\u062c\u062f\u0648\u0644 \u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc",
                    R.drawable.ic_timelapse_white_24dp, true, () -> showMetroTiming(), 40, "metro_timing"));
        }
        if (isFrequentItemMissing("metro_price")) {
            frequentItems.put("metro_price", new BottomSheetLayoutFrequentItem("\u062c\u062f\u0648\u0644 \u0647\u0632\u06cc\u0646\u0647 \u0633\u0641\u0631",
                    R.drawable.ic_account_balance_wallet_white_24dp, true, () -> showMetroPrice(), 30, "metro_price"));
        }
    }

    /**
     * True when the tag has no entry or maps to null.
     */
    public boolean isFrequentItemMissing(String tag) {
        return frequentItems.get(tag) == null;
    }

    /**
     * More opens the popup menu. Back asks the activity for peek index 1. A tap on the header is
     * forwarded to the activity as HEADER_CLICK_HANDLER.
     */
    public void setupListeners() {
        moreButton.setOnClickListener(this::onMoreClick);
        backButton.setOnClickListener(this::onCollapseClick);
        headerLayout.setOnClickListener(this::onHeaderClick);
    }

    /**
     * Appends a 32 dp text row to baseLayout and returns it. Styling runs in this order: the theme
     * ripple background, text, light font, an optional compound drawable and tint, then optional
     * overrides for background, text colour and gravity. An id or gravity of 0 keeps the default.
     * With peek true, 32 is added to peekHeight, matching the row height.
     */
    public View addButtonItem(final BottomSheetLayoutButtonItem item, boolean peek) {
        TextView itemView = new TextView(getContext());

        // Resolves the theme's selectableItemBackground to a drawable id. recycle has to follow so
        // the TypedArray goes back to the pool.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResId = typedArray.getResourceId(0, 0);
        itemView.setBackgroundResource(backgroundResId);
        typedArray.recycle();

        itemView.setText(item.text);

        itemView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

        // drawableIndex picks the side: 0 left, 1 top, 2 right, 3 bottom. Any other index, or a
        // drawable id of 0, adds no drawable and skips the tint.
        if (item.drawableResId > 0 && item.drawableIndex >= 0 && item.drawableIndex < 4) {
            Drawable drawable = getResources().getDrawable(item.drawableResId);

            switch (item.drawableIndex) {
                case 0:
                    itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    break;
                case 1:
                    itemView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    break;
                case 2:
                    itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case 3:
                    itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    break;
            }

            // getCompoundDrawables returns the same left, top, right, bottom order, so
            // drawableIndex finds the drawable just set. mutate keeps the tint off other users of
            // the same drawable resource.
            if (item.drawableColorResId > 0)
                itemView.getCompoundDrawables()[item.drawableIndex].mutate().setColorFilter(getResources().getColor(item.drawableColorResId), PorterDuff.Mode.SRC_ATOP);
        }

        // When given, this replaces the ripple background set above.
        if (item.backgroundResId > 0)
            itemView.setBackgroundResource(item.backgroundResId);

        if (item.textColorResId > 0)
            itemView.setTextColor(getResources().getColor(item.textColorResId));

        if (item.gravity > 0)
            itemView.setGravity(item.gravity);

        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // Posting through a new Handler runs the action on this thread's looper after the click
        // returns, not inside the listener.
        itemView.setOnClickListener(view -> MapDetailSheet.onButtonItemClick(item, view));
        baseLayout.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 32)));

        if (peek)
            addPeekHeight(32);

        return itemView;
    }

    public static void onButtonItemClick(BottomSheetLayoutButtonItem item, View view) {
        if (item.action != null) {
            new Handler().post(item.action);
        }
    }

    /**
     * Appends a right-aligned 32 dp row with a theme-tinted icon on the right and 48 dp of right
     * padding. With peek true, 32 is added to peekHeight. Unlike addButtonItem, the styling is
     * fixed, and index 2 is always tinted, so rightDrawableResId must name a drawable.
     */
    public View addSimpleButtonItem(final BottomSheetLayoutSimpleButtonItem item, boolean peek) {
        TextView itemView = new TextView(getContext());

        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResId = typedArray.getResourceId(0, 0);
        itemView.setBackgroundResource(backgroundResId);
        typedArray.recycle();

        itemView.setText(item.text);

        itemView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

        itemView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        itemView.setTextColor(getResources().getColor(R.color.text));

        itemView.setCompoundDrawablePadding(DimenUtils.dpToPx(getContext(), 12));
        itemView.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 48), 0);

        itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.rightDrawableResId), null);

        itemView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        itemView.setOnClickListener(view -> MapDetailSheet.onSimpleButtonClick(item, view));
        baseLayout.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 32)));

        if (peek)
            addPeekHeight(32);

        return itemView;
    }

    public static void onSimpleButtonClick(BottomSheetLayoutSimpleButtonItem item, View view) {
        if (item.action != null) {
            new Handler().post(item.action);
        }
    }

    /**
     * Returns -1 when left weighs more and 1 otherwise, so the sort puts higher weights first, for
     * example 40 before 27.
     */
    public static int compareByWeight(BottomSheetLayoutFrequentItem left, BottomSheetLayoutFrequentItem right) {
        return left.weight > right.weight ? -1 : 1;
    }

    /**
     * Adds a view built by a subclass to the body without changing peekHeight.
     */
    public View addViewToBase(View child) {
        baseLayout.addView(child);
        return child;
    }

    /**
     * Same as addViewToBase with explicit layout params; peekHeight is left alone.
     */
    public View addViewToBaseWithParams(View child, LinearLayout.LayoutParams params) {
        baseLayout.addView(child, params);
        return child;
    }

    /**
     * Adds a 1 dp separator with 32 dp side margins and 8 dp vertical margins. With peek true it
     * adds 17, which is 1 + 8 + 8 dp of height.
     */
    public View addDivider(boolean peek) {
        View view = new View(getContext());
        view.setBackgroundColor(getResources().getColor(R.color.separator));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 1));
        params.setMargins(DimenUtils.dpToPx(getContext(), 32), DimenUtils.dpToPx(getContext(), 8), DimenUtils.dpToPx(getContext(), 32), DimenUtils.dpToPx(getContext(), 8));

        baseLayout.addView(view, params);

        if (peek)
            addPeekHeight(17);

        return view;
    }

    /**
     * Adds a rounded chip to the header tag row and shows the row. The box_rounded background is
     * mutated before it is tinted with item.color (a color resource id), so each chip keeps its
     * own colour. The 2 dp side margins reuse paddingY.
     */
    public void addTagView(BottomSheetLayoutTagItem item) {
        TextView tagText = new TextView(getContext());
        tagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
        int paddingX = DimenUtils.dpToPx(getContext(), 6);
        int paddingY = DimenUtils.dpToPx(getContext(), 2);
        tagText.setPadding(paddingX, paddingY, paddingX, paddingY);
        tagText.setTextColor(getResources().getColor(R.color.white));
        tagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tagText.setText(item.text);
        tagText.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        tagText.getBackground().mutate().setColorFilter(getResources().getColor(item.color), PorterDuff.Mode.SRC_ATOP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(paddingY, 0, paddingY, 0);
        tagLayout.addView(tagText, params);
        tagLayout.setVisibility(View.VISIBLE);
    }

    private void onMoreClick(View view) {
        showMenu(moreButton);
    }

    /**
     * Builds a modal popup from popupItems, anchored to the given view and 224 dp wide. On
     * selection, the adapter's item id is cast to int and passed to onMenuItemClick, then the
     * popup is dismissed.
     */
    public void showMenu(View moreButton) {
        final ListPopupWindow menuPopup = new ListPopupWindow(getContext());

        ArrayAdapter<ActionPopupItem> adapter = new PopupMenuAdapter(getContext());

        adapter.addAll(popupItems);

        menuPopup.setAdapter(adapter);
        menuPopup.setAnchorView(moreButton);
        menuPopup.setWidth(DimenUtils.dpToPx(getContext(), 224));
        menuPopup.setModal(true);

        menuPopup.setOnItemClickListener((parent, view, position, id) -> MapDetailSheet.this.onMenuItemSelected(menuPopup, parent, view, position, id));

        menuPopup.show();
    }

    /**
     * Passes id rather than position, so the value depends on how PopupMenuAdapter reports item
     * ids.
     */
    private void onMenuItemSelected(ListPopupWindow menuPopup, AdapterView<?> parent, View view, int position, long id) {
        onMenuItemClick((int) id);
        menuPopup.dismiss();
    }

    /**
     * Asks the activity for peek index 1; resetLayout requests index 0.
     */
    private void onCollapseClick(View view) {
        setPeekActiveIndex(1);
    }

    /**
     * Casts the host to MainActivity2 without checking, so any other host throws here.
     */
    private void onHeaderClick(View view) {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("HEADER_CLICK_HANDLER"));
    }

    /**
     * Checks the host first, so this does nothing when the fragment is detached or hosted by
     * another activity.
     */
    public void closeBottomSheet() {
        if (getActivity() != null && (getActivity() instanceof MainActivity2))
            ((MainActivity2) getActivity()).dispatchIntent(new Intent("CLOSE_BOTTOM_SHEET"));
    }

    /**
     * Applies the fully collapsed header in one step: 56 dp high, no padding, opaque more and back
     * buttons, a 24 dp icon, action and telegram buttons hidden at scale 0, no shadow, and the
     * theme-coloured colours. These are the end values that applyCollapseProgress blends towards.
     */
    public void setCollapsedLayout() {
        headerLayout.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 56);
        headerLayout.requestLayout();
        headerLayout.setPadding(0, 0, 0, 0);
        mainLayout.setPadding(0, 0, 0, 0);
        moreButton.setAlpha(1F);
        backButton.setAlpha(1F);
        iconView.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 24);
        iconView.getLayoutParams().width = DimenUtils.dpToPx(getActivity(), 24);
        iconView.requestLayout();
        if (hasActionButton) {
            actionButton.setVisibility(View.GONE);
            actionButton.setScaleX(0F);
            actionButton.setScaleY(0F);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.GONE);
            telegramButton.setScaleX(0F);
            telegramButton.setScaleY(0F);
        }
        shadowView.getLayoutParams().height = 0;
        shadowView.requestLayout();
        applyDefaultColors();
    }

    /**
     * Snaps the header to its expanded form: 88 dp high, -52 dp side padding, 23 dp top padding,
     * more and back hidden, a 38 dp icon, an 18 dp rate row and a 3 dp shadow, with action and
     * telegram buttons at full scale. State 0 then paints a white header using the plain colour
     * ids, state 1 applies the theme-coloured look, and any other state keeps the current colours.
     */
    @Override
    public void onSheetStateChanged(int state) {
        headerLayout.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 88);
        headerLayout.requestLayout();
        headerLayout.setPadding(DimenUtils.dpToPx(getActivity(), -52), 0, DimenUtils.dpToPx(getActivity(), -52), 0);
        mainLayout.setPadding(0, DimenUtils.dpToPx(getActivity(), 23), 0, 0);
        moreButton.setAlpha(0F);
        backButton.setAlpha(0F);
        rateLayout.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 18);
        iconView.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 38);
        iconView.getLayoutParams().width = DimenUtils.dpToPx(getActivity(), 38);
        iconView.requestLayout();
        if (hasActionButton) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setScaleX(1F);
            actionButton.setScaleY(1F);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.VISIBLE);
            telegramButton.setScaleX(1F);
            telegramButton.setScaleY(1F);
        }
        tagLayout.setAlpha(1F);
        shadowView.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 3);
        shadowView.requestLayout();
        if (state == 0) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.white));
            if (hasActionButton) {
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            // The tint is applied only when both ids are set, because the other header look uses
            // the Alt id.
            if (iconTint > 0 && iconTintAlt > 0)
                iconView.setColorFilter(getResources().getColor(iconTint), PorterDuff.Mode.SRC_ATOP);
            header1Text.setTextColor(getResources().getColor(header1TextColor));
            subHeader1Text.setTextColor(getResources().getColor(subHeader1TextColor));
            header2Text.setTextColor(getResources().getColor(header2TextColor));
            subHeader2Text.setTextColor(getResources().getColor(subHeader2TextColor));
            header3Text.setTextColor(getResources().getColor(header3TextColor));
            subHeader3Text.setTextColor(getResources().getColor(subHeader3TextColor));
            rateText.setTextColor(getResources().getColor(titleTextColor));
        } else if (state == 1) {
            applyDefaultColors();
        }
    }

    /**
     * In state 1, colours blend by progress, and the header also collapses while peekHeight still
     * equals its base. Progress 100 is skipped in state 1 until a blend has set headerColored. In
     * state 2, a header that has already blended snaps to the theme colours and continues the
     * collapse. Other cases, such as state 2 before any blend, change nothing.
     */
    @Override
    public void onSheetSizeChanged(int state, int progress) {
        if (state == 1 && (headerColored || progress < 100) && peekHeight == maxPeekHeight) {
            applyColorTransition(progress);
            applyCollapseProgress(progress);
        } else if (state == 1 && (headerColored || progress < 100)) {
            applyColorTransition(progress);
        } else if (state == 2 && headerColored) {
            applyDefaultColors();
            applyCollapseProgress(progress);
        }
    }

    /**
     * Blends each header dimension by progress, from its expanded value in onSheetStateChanged to
     * its collapsed value in setCollapsedLayout. The more and back buttons fade in as progress /
     * 100, so 50 gives alpha 0.5. The action button, telegram button and tags shrink over progress
     * 0 to 10 and are hidden above 10.
     */
    public final void applyCollapseProgress(int progress) {
        headerLayout.getLayoutParams().height = DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), 88), DimenUtils.dpToPx(getActivity(), 56), progress);
        headerLayout.requestLayout();
        headerLayout.setPadding(DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), -52), 0, progress), 0, DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), -52), 0, progress), 0);
        mainLayout.setPadding(0, DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), 23), 0, progress), 0, 0);
        moreButton.setAlpha(progress / 100F);
        backButton.setAlpha(progress / 100F);
        rateLayout.getLayoutParams().height = DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), 18), 0, progress);
        iconView.getLayoutParams().height = DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), 38), DimenUtils.dpToPx(getActivity(), 24), progress);
        iconView.getLayoutParams().width = DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), 38), DimenUtils.dpToPx(getActivity(), 24), progress);
        iconView.requestLayout();
        if (hasActionButton) {
            // Above 10 the buttons are hidden; at 10 or below they show, which matches the scale
            // window below.
            if (progress > 10) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
            }
        }
        if (hasTelegramButton) {
            if (progress > 10) {
                telegramButton.setVisibility(View.GONE);
            } else {
                telegramButton.setVisibility(View.VISIBLE);
            }
        }
        if (progress > 10) {
            tagLayout.setVisibility(View.GONE);
        } else {
            tagLayout.setVisibility(View.VISIBLE);
        }
        shadowView.getLayoutParams().height = DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), 3), 0, progress);
        shadowView.requestLayout();
        if (hasActionButton) {
            // Maps progress 0..10 to scale 1..0: 0 gives 1, 5 gives 0.5, 10 gives 0. Above 10 the
            // value is negative and skipped, so hidden views keep their last scale.
            float scale = ((float) (100 - progress) / 10F) - 9F;
            if (scale >= 0 && scale <= 1F) {
                actionButton.setScaleX(scale);
                actionButton.setScaleY(scale);
                // Tags fade by the same factor. When both buttons exist, the second block sets the
                // same alpha again.
                tagLayout.setAlpha(scale);
            }
        }
        if (hasTelegramButton) {
            float scale = ((float) (100 - progress) / 10F) - 9F;
            if (scale >= 0 && scale <= 1F) {
                telegramButton.setScaleX(scale);
                telegramButton.setScaleY(scale);
                tagLayout.setAlpha(scale);
            }
        }
    }

    /**
     * Blends every header colour by progress from the white-header ids to the theme-header ids.
     * The action button's icon and background blend in opposite directions. Scales and tag alpha
     * are reset to 1 in case a collapse left them shrunk, and headerColored is set so later events
     * keep this path.
     */
    public final void applyColorTransition(int progress) {
        headerColored = true;
        // blendColors takes resource ids, so the colour fields store ids such as R.color.text, not
        // ARGB values.
        headerLayout.setBackgroundColor(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, progress));
        if (hasActionButton) {
            actionButton.getDrawable().mutate().setColorFilter(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, progress), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate().setColorFilter(DimenUtils.blendColors(getContext(), R.color.theme_color, R.color.white, progress), PorterDuff.Mode.SRC_ATOP);
            actionButton.setScaleX(1F);
            actionButton.setScaleY(1F);
        }
        if (hasTelegramButton) {
            telegramButton.setScaleX(1F);
            telegramButton.setScaleY(1F);
        }
        tagLayout.setAlpha(1F);
        if (iconTint > 0 && iconTintAlt > 0)
            iconView.setColorFilter(DimenUtils.blendColors(getContext(), iconTint, iconTintAlt, progress), PorterDuff.Mode.SRC_ATOP);
        header1Text.setTextColor(DimenUtils.blendColors(getContext(), header1TextColor, header1TextColorAlt, progress));
        subHeader1Text.setTextColor(DimenUtils.blendColors(getContext(), subHeader1TextColor, subHeader1TextColorAlt, progress));
        header2Text.setTextColor(DimenUtils.blendColors(getContext(), header2TextColor, header2TextColorAlt, progress));
        subHeader2Text.setTextColor(DimenUtils.blendColors(getContext(), subHeader2TextColor, subHeader2TextColorAlt, progress));
        header3Text.setTextColor(DimenUtils.blendColors(getContext(), header3TextColor, header3TextColorAlt, progress));
        subHeader3Text.setTextColor(DimenUtils.blendColors(getContext(), subHeader3TextColor, subHeader3TextColorAlt, progress));
        rateText.setTextColor(DimenUtils.blendColors(getContext(), titleTextColor, titleTextColorAlt, progress));
    }

    /**
     * The theme-coloured look: a theme background, a white action background with a theme-coloured
     * icon, and every Alt colour id. It is the opposite of the white look painted in
     * onSheetStateChanged for state 0.
     */
    public final void applyDefaultColors() {
        headerLayout.setBackgroundColor(getResources().getColor(R.color.theme_color));
        if (hasActionButton) {
            actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        if (iconTint > 0 && iconTintAlt > 0)
            iconView.setColorFilter(getResources().getColor(iconTintAlt), PorterDuff.Mode.SRC_ATOP);
        header1Text.setTextColor(getResources().getColor(header1TextColorAlt));
        subHeader1Text.setTextColor(getResources().getColor(subHeader1TextColorAlt));
        header2Text.setTextColor(getResources().getColor(header2TextColorAlt));
        subHeader2Text.setTextColor(getResources().getColor(subHeader2TextColorAlt));
        header3Text.setTextColor(getResources().getColor(header3TextColorAlt));
        subHeader3Text.setTextColor(getResources().getColor(subHeader3TextColorAlt));
        rateText.setTextColor(getResources().getColor(titleTextColorAlt));
    }

    /**
     * Null text returns early and leaves the row hidden as resetLayout left it. The colour fields
     * are not changed, so transitions use their current ids.
     */
    public void setHeader1Text(String headerText1) {
        if (headerText1 == null)
            return;
        header1Text.setText(headerText1);
        header1Text.setVisibility(View.VISIBLE);
        header1Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the colour pair so later blends and state changes repaint this row with it. Without
     * that, transitions would use the defaults set by resetLayout.
     */
    public void setHeader1Colored(String headerText1, int header1TextColor, int header1TextColorAlt) {
        if (headerText1 == null)
            return;
        header1Text.setText(headerText1);
        header1Text.setTextColor(getResources().getColor(header1TextColor));
        header1Text.setVisibility(View.VISIBLE);
        this.header1TextColor = header1TextColor;
        this.header1TextColorAlt = header1TextColorAlt;
        header1Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the view's text even when the row is hidden; resetLayout hides the row but does not
     * clear its text.
     */
    public String getHeader1Text() {
        return header1Text.getText().toString();
    }

    /**
     * Sets the sub-heading and shows the first row. Null text leaves both unchanged.
     */
    public void setSubHeader1Colored(String subHeaderText1, int subHeader1TextColor, int subHeader1TextColorAlt) {
        if (subHeaderText1 == null)
            return;
        subHeader1Text.setText(subHeaderText1);
        subHeader1Text.setTextColor(getResources().getColor(subHeader1TextColor));
        subHeader1Text.setVisibility(View.VISIBLE);
        this.subHeader1TextColor = subHeader1TextColor;
        this.subHeader1TextColorAlt = subHeader1TextColorAlt;
        header1Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the second heading with its current colour ids; null text leaves the row hidden.
     */
    public void setHeader2Text(String headerText2) {
        if (headerText2 == null)
            return;
        header2Text.setText(headerText2);
        header2Text.setVisibility(View.VISIBLE);
        header2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as setHeader1Colored, for the second row.
     */
    public void setHeader2Colored(String headerText2, int header2TextColor, int header2TextColorAlt) {
        if (headerText2 == null)
            return;
        header2Text.setText(headerText2);
        header2Text.setTextColor(getResources().getColor(header2TextColor));
        header2Text.setVisibility(View.VISIBLE);
        this.header2TextColor = header2TextColor;
        this.header2TextColorAlt = header2TextColorAlt;
        header2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Sub-heading of the second row; stores the colour pair used in transitions.
     */
    public void setSubHeader2Colored(String subHeaderText2, int subHeader2TextColor, int subHeader2TextColorAlt) {
        if (subHeaderText2 == null)
            return;
        subHeader2Text.setText(subHeaderText2);
        subHeader2Text.setTextColor(getResources().getColor(subHeader2TextColor));
        subHeader2Text.setVisibility(View.VISIBLE);
        this.subHeader2TextColor = subHeader2TextColor;
        this.subHeader2TextColorAlt = subHeader2TextColorAlt;
        header2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * The third row has only this coloured setter for its heading; its sub-heading keeps the
     * default colour ids.
     */
    public void setHeader3Colored(String headerText3, int header3TextColor, int header3TextColorAlt) {
        if (headerText3 == null)
            return;
        header3Text.setText(headerText3);
        header3Text.setTextColor(getResources().getColor(header3TextColor));
        header3Text.setVisibility(View.VISIBLE);
        this.header3TextColor = header3TextColor;
        this.header3TextColorAlt = header3TextColorAlt;
        header3Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the drawable. The tint is applied and stored only when both ids are positive;
     * otherwise the tint fields keep their earlier values, which after resetLayout are 0.
     */
    public void setIconDrawableTinted(Drawable drawable, int tint, int tintAlt) {
        if (drawable == null)
            return;
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);
        if (tint > 0 && tintAlt > 0) {
            iconTint = tint;
            iconTintAlt = tintAlt;
            iconView.getDrawable().mutate().setColorFilter(getResources().getColor(tint), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Tints the drawable itself with a parsed hex colour; Color.parseColor throws
     * IllegalArgumentException for malformed input. The view alpha set here stays until
     * resetLayout restores 1.
     */
    public void setIconDrawableColored(Drawable drawable, String colorHex, float alpha) {
        if (drawable == null)
            return;
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);
        if (colorHex != null)
            iconView.getDrawable().mutate().setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.SRC_ATOP);
        iconView.setAlpha(alpha);
    }

    /**
     * Sorts the given list in place, heaviest first, then switches the action area from the back
     * layout to the button row and rebuilds the row. An empty list changes nothing. actionsAdded
     * ensures the 68 peek increment and its divider are added only once per reset, so later calls
     * only replace the buttons.
     */
    public void setFrequentItems(List<BottomSheetLayoutFrequentItem> items) {
        if (items.size() > 0) {

            Collections.sort(items, (leftItem, rightItem) -> MapDetailSheet.compareByWeight(leftItem, rightItem));

            actionBackLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
            actionButtonsLayout.setVisibility(View.VISIBLE);

            actionButtonsLayout.removeAllViews();

            // addFrequentItemView inserts at index 0 and stops at 3. With weights 40, 30, 27 and
            // 10, only the first three are shown, in reverse: 27, 30, 40 from the start of the
            // layout.
            for (BottomSheetLayoutFrequentItem item : items) {
                addFrequentItemView(item);
            }

            if (!actionsAdded) {
                actionsAdded = true;
                addPeekHeight(68);
                addDivider(true);
            }
        }
    }

    public void addFrequentItemView(BottomSheetLayoutFrequentItem item) {
        // More than 3 items are dropped silently; the first three of the sorted list win.
        if (actionButtonsLayout.getChildCount() < 3) {

            // Inflated without a parent, so the root's own layout params are dropped and replaced
            // below by equal-weight params.
            ViewGroup actionLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_frequent_action, null);

            Button button = (Button) actionLayout.findViewById(R.id.btn);

            button.setText(item.text);

            button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(item.iconResId), null, null);

            if (item.setColorFilter)
                button.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

            button.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

            button.setOnClickListener(view -> MapDetailSheet.onFrequentItemClick(item, view));

            // Keeps the fave button so addToFavoritesAction can update it when toggling.
            if ("fave".equals(item.tag))
                sheetArguments.put("faveHandler", button);

            actionButtonsLayout.addView(actionLayout, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public static void onFrequentItemClick(BottomSheetLayoutFrequentItem item, View view) {
        if (item.action != null) {
            new Handler().post(item.action);
        }
    }

    /**
     * Adds to the shared static total. Callers pass steps that match the views they add, such as
     * 32 per button row and 17 per divider.
     */
    public void addPeekHeight(int peekHeightDiff) {
        peekHeight += peekHeightDiff;
    }

    /**
     * These private wrappers are the targets of the default frequent items' lambdas; each one
     * forwards to a public method.
     */
    private void searchNearby() {
        openMapNearby();
    }

    private void addPoiToSavedPlaces() {
        addPoiBookmark();
    }

    private void addToFavorites() {
        addToFavoritesAction();
    }

    private void shareLocation() {
        shareMapLocation();
    }

    private void showMetroTiming() {
        showMetroTimingScreen();
    }

    private void showMetroPrice() {
        showMetroPriceScreen();
    }

    private void addPersonalPlace() {
        addPersonalPlaceAction();
    }

    private void dialPhone() {
        dialContactPhone();
    }

    /**
     * Uses the same deferred posting as the item clicks, for plain runnables such as the header
     * action button.
     */
    public static void onRunnableClick(Runnable runnable, View view) {
        if (runnable != null)
            new Handler().post(runnable);
    }

    /**
     * Calls while detached are ignored. While peekHeight is at most maxPeekHeight, the header
     * action button is shown with this image and runnable. Once rows have raised the total above
     * the base, the title and image id go to the activity as MORE_ACTION, and the runnable is
     * handed over through dispatchIntentThen.
     */
    public void showMoreAction(String title, int imgResId, Runnable runnable) {
        if (!isAttached())
            return;
        if (maxPeekHeight < peekHeight) {
            Intent intent = new Intent("MORE_ACTION");
            intent.putExtra("title", title);
            intent.putExtra("resId", imgResId);
            ((MainActivity2) getActivity()).dispatchIntentThen(intent, runnable);
        } else {
            hasActionButton = true;
            actionButton.setVisibility(View.VISIBLE);
            new ViewAnimation(getContext(), actionButton, R.anim.fade_in, 200L, 0);
            actionButton.setImageResource(imgResId);
            // Tinted white to stand out against the theme-coloured background that setupBackground
            // gives the button.
            actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            actionButton.setOnClickListener(view -> onRunnableClick(runnable, view));
        }
    }

    /**
     * Shows the header's Telegram button, which shares the sheet's place; setting
     * hasTelegramButton makes the collapse, colour and state handlers drive it.
     */
    public void enableTelegramShare() {
        hasTelegramButton = true;
        telegramButton.setVisibility(View.VISIBLE);
        telegramButton.setOnClickListener(view -> addPersonalPlaceAction());
    }

    /**
     * Reads pos, poi and title from sheetArguments. The final flag is true when no poi is stored,
     * so only a bare position is passed. Calls while detached are ignored.
     */
    public void addPersonalPlaceAction() {
        if (!isAttached())
            return;
        MapPos pos = (MapPos) sheetArguments.get("pos");
        MapFeature poi = (MapFeature) sheetArguments.get("poi");
        String title = (String) sheetArguments.get("title");
        PlaceActions.shareViaTelegram(getActivity(), pos, poi, title, sheetArguments.get("poi") == null);
    }

    /**
     * Same inputs and flag as addPersonalPlaceAction, passed to PlaceActions.share instead.
     */
    public void addPoiBookmark() {
        if (!isAttached())
            return;
        MapPos pos = (MapPos) sheetArguments.get("pos");
        MapFeature poi = (MapFeature) sheetArguments.get("poi");
        String title = (String) sheetArguments.get("title");
        PlaceActions.share(getActivity(), pos, poi, title, sheetArguments.get("poi") == null);
    }

    /**
     * Routes to the stored pos and uses the first heading's text as the name. Requires a
     * MainActivity2 host.
     */
    public void openRouteToPoi() {
        ((MainActivity2) getActivity()).openRouting(null, null, (MapPos) sheetArguments.get("pos"), getHeader1Text(), false, true, true);
    }

    /**
     * openMapNearby and openMapFull differ only in the last flag, false here and true below.
     */
    public void openMapNearby() {
        ((MainActivity2) getActivity()).showNearby((MapPos) sheetArguments.get("pos"), true, false);
    }

    public void openMapFull() {
        ((MainActivity2) getActivity()).showNearby((MapPos) sheetArguments.get("pos"), true, true);
    }

    /**
     * Requires pos in sheetArguments. Starts the add-point screen with the place's coordinates and
     * the map's current zoom, rotation and focus point.
     */
    public void shareMapLocation() {
        final MapView mapView = ((MainActivity2) getActivity()).getMapView();
        MapPos pos = (MapPos) sheetArguments.get("pos");
        ActivityLauncher.startAddPointActivity(
                getContext(),
                9,
                pos.getX(),
                pos.getY(),
                -1,
                20000,
                mapView.getZoom(),
                mapView.getMapRotation(),
                mapView.getFocusPos().getX(),
                mapView.getFocusPos().getY()
        );
    }

    /**
     * Returns if no poi is stored. The delete dialog appears only when the poi's layer id is 20000
     * or its sequence equals the profile's player id; otherwise nothing happens.
     */
    public void confirmDeletePoi() {
        UserProfile profile = UserProfile.getInstance(getContext());
        MapFeature poi = (MapFeature) sheetArguments.get("poi");
        if (poi == null) {
            return;
        }
        if (poi.getLayerId() == 20000 || poi.getSequence() == profile.getPlayerId()) {

            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());

            builder.setMessage(getResources().getString(R.string.areYouSure));
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> onDeleteConfirmed(poi, dialog, which));
            builder.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> onDeleteCancelled(dialog, which));
            // Dialog buttons exist only after show, so the custom font is applied afterwards;
            // getButton returns null before that.
            AlertDialog alert = builder.show();
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
        }

    }

    /**
     * Removes the point by id from both stores and closes the dialog. If the fragment is still
     * added, it then refreshes the right drawer for layer 20000 and closes the sheet. An exception
     * at any step is printed and skips the remaining steps.
     */
    private void onDeleteConfirmed(MapFeature poi, DialogInterface dialog, int which) {
        try {
            new JobManager(getActivity()).deletePoint(poi.getPointId());
            new PointStore(getActivity()).deletePoint(poi.getPointId());
            dialog.cancel();

            if (getActivity() != null && isAdded()) {
                ((MainActivity2) getActivity()).getRightDrawerFragment().restoreActiveItems(20000);
                closeBottomSheet();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Opens the contacts insert screen, prefilled with the stored title as the name and the stored
     * number as the phone.
     */
    public void addContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/contact");
        intent.putExtra(ContactsContract.Intents.Insert.NAME, (String) sheetArguments.get("title"));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, (String) sheetArguments.get("number"));
        startActivity(intent);
    }

    /**
     * Does nothing until a fave frequent button exists. FavoriteUtils gets the stored poi, which
     * is null for a bare position, and the button to update.
     */
    public void addToFavoritesAction() {
        if (sheetArguments.get("faveHandler") != null) {
            MapFeature poi = (MapFeature) sheetArguments.get("poi");
            Button faveBtn = (Button) sheetArguments.get("faveHandler");
            FavoriteUtils.toggleFavorite(getActivity(), poi, faveBtn);
        }
    }

    /**
     * Passes the stored title and the timeList string, unparsed, to the timing screen under the
     * keys title and list.
     */
    public final void showMetroTimingScreen() {
        Intent intent = new Intent(getActivity(), MetroStationTimingActivity.class);
        intent.putExtra("title", (String) sheetArguments.get("title"));
        intent.putExtra("list", (String) sheetArguments.get("timeList"));
        startActivity(intent);
    }

    /**
     * Same as showMetroTimingScreen, using priceList and the price screen.
     */
    public final void showMetroPriceScreen() {
        Intent intent = new Intent(getActivity(), MetroStationPriceActivity.class);
        intent.putExtra("title", (String) sheetArguments.get("title"));
        intent.putExtra("list", (String) sheetArguments.get("priceList"));
        startActivity(intent);
    }

    /**
     * Opens the dialer, not a direct call, with the stored number. If the start fails, the error
     * is printed and ignored.
     */
    public void dialContactPhone() {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sheetArguments.get("number"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here it only locks the panel. It is public and not final, so subclasses can override it;
     * reloadPeekSize unlocks the panel.
     */
    public void restoreArguments() {
        lockPanel();
    }

    /**
     * Must run first. Besides finding views, it sets peekHeight and the default colour ids,
     * creates the three collections that resetLayout clears, and fills frequentItems.
     */
    public void bindViews(View view) {
        mainLayout = (RelativeLayout) view.findViewById(R.id.rlMain);
        headerLayout = (RelativeLayout) view.findViewById(R.id.rlHeader);
        actionButton = (ImageButton) view.findViewById(R.id.ibAction);
        telegramButton = (ImageButton) view.findViewById(R.id.ibTelegram);
        moreButton = (ImageButton) view.findViewById(R.id.ibMore);
        backButton = (ImageButton) view.findViewById(R.id.ibBack);
        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        loadProgress = (ProgressBar) view.findViewById(R.id.pbLoad);
        header1Layout = (LinearLayout) view.findViewById(R.id.llH1);
        header1Text = (TextView) view.findViewById(R.id.tvH1);
        subHeader1Text = (TextView) view.findViewById(R.id.tvSH1);
        header2Layout = (LinearLayout) view.findViewById(R.id.llH2);
        header2Text = (TextView) view.findViewById(R.id.tvH2);
        subHeader2Text = (TextView) view.findViewById(R.id.tvSH2);
        header3Layout = (LinearLayout) view.findViewById(R.id.llH3);
        header3Text = (TextView) view.findViewById(R.id.tvH3);
        subHeader3Text = (TextView) view.findViewById(R.id.tvSH3);
        rateLayout = (LinearLayout) view.findViewById(R.id.llRate);
        rateText = (TextView) view.findViewById(R.id.tvRate);
        ratingBar = (RatingBar) view.findViewById(R.id.rtbRate);
        mainScroll = (InteractiveScrollView) view.findViewById(R.id.isvMain);
        baseLayout = (LinearLayout) view.findViewById(R.id.llBase);
        shadowView = view.findViewById(R.id.vShadow);
        tagLayout = (LinearLayout) view.findViewById(R.id.llTag);
        actionLayout = (RelativeLayout) view.findViewById(R.id.rlAction);
        actionBackLayout = (RelativeLayout) view.findViewById(R.id.rlActionBack);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        leftButton = (Button) view.findViewById(R.id.btnLeft);
        centerButton = (Button) view.findViewById(R.id.btnCenter);
        rightButton = (Button) view.findViewById(R.id.btnRight);
        actionButtonsLayout = (LinearLayout) view.findViewById(R.id.llAction);
        peekHeight = maxPeekHeight;
        header1TextColor = R.color.text;
        header1TextColorAlt = R.color.white;
        subHeader1TextColor = R.color.text;
        subHeader1TextColorAlt = R.color.white;
        header2TextColor = R.color.text;
        header2TextColorAlt = R.color.white;
        subHeader2TextColor = R.color.text;
        subHeader2TextColorAlt = R.color.white;
        header3TextColor = R.color.text;
        header3TextColorAlt = R.color.white;
        subHeader3TextColor = R.color.text;
        subHeader3TextColorAlt = R.color.white;
        titleTextColor = R.color.deep_gray;
        titleTextColorAlt = R.color.gray;
        iconTint = 0;
        iconTintAlt = 0;
        frequentItems = new HashMap<>();
        popupItems = new ArrayList<>();
        sheetArguments = new HashMap<>();
        buildFrequentItems();
    }

    /**
     * Returns the sheet to an empty loading state so one fragment can show a new place. It hides
     * every header row and the action area, removes views added to the body, tag row and button
     * row, and clears popup items and arguments but not frequentItems. It then resets flags, peek
     * height and colours, and asks the activity for peek index 0 and to hide the menu.
     */
    public void resetLayout() {
        loadProgress.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        header1Layout.setVisibility(View.GONE);
        header1Text.setVisibility(View.GONE);
        subHeader1Text.setVisibility(View.GONE);
        header2Layout.setVisibility(View.GONE);
        header2Text.setVisibility(View.GONE);
        subHeader2Text.setVisibility(View.GONE);
        header3Layout.setVisibility(View.GONE);
        header3Text.setVisibility(View.GONE);
        subHeader3Text.setVisibility(View.GONE);
        rateLayout.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        actionBackLayout.setVisibility(View.GONE);
        // INVISIBLE keeps header space reserved, unlike the GONE rows above.
        actionButton.setVisibility(View.INVISIBLE);
        telegramButton.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
        actionButtonsLayout.removeAllViews();
        baseLayout.removeAllViews();
        tagLayout.removeAllViews();
        iconView.setAlpha(1F);
        popupItems.clear();
        sheetArguments.clear();
        headerColored = false;
        hasActionButton = false;
        hasTelegramButton = false;
        actionsAdded = false;
        peekHeight = maxPeekHeight;
        header1TextColor = R.color.text;
        header1TextColorAlt = R.color.white;
        subHeader1TextColor = R.color.text;
        subHeader1TextColorAlt = R.color.white;
        header2TextColor = R.color.text;
        header2TextColorAlt = R.color.white;
        subHeader2TextColor = R.color.text;
        subHeader2TextColorAlt = R.color.white;
        header3TextColor = R.color.text;
        header3TextColorAlt = R.color.white;
        subHeader3TextColor = R.color.text;
        subHeader3TextColorAlt = R.color.white;
        titleTextColor = R.color.deep_gray;
        titleTextColorAlt = R.color.gray;
        iconTint = 0;
        iconTintAlt = 0;
        setPeekActiveIndex(0);
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("HIDE_MENU"));
    }

    /**
     * Sends the index to the activity as SET_PEEK_ACTIVE_INDEX; the cast requires a MainActivity2
     * host.
     */
    public final void setPeekActiveIndex(int i) {
        Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
        intent.putExtra("index", i);
        ((MainActivity2) getActivity()).dispatchIntent(intent);
    }

    /**
     * Shows the overflow button and sends SHOW_MENU, the counterpart of the HIDE_MENU sent from
     * resetLayout.
     */
    public void showMenuButton() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("SHOW_MENU"));
        moreButton.setVisibility(View.VISIBLE);
    }

    /**
     * Call after adding content. It sends the accumulated peekHeight as RELOAD_SECOND_SIZE and
     * unlocks the panel locked in restoreArguments. While detached it does neither, so the panel
     * stays locked.
     */
    public void reloadPeekSize() {
        if (getActivity() != null && isAdded()) {
            Intent intent = new Intent("RELOAD_SECOND_SIZE");
            intent.putExtra("peek", MapDetailSheet.peekHeight);
            ((MainActivity2) getActivity()).dispatchIntent(intent);
            unlockPanel();
        }
    }

    public void showLoading() {
        // INVISIBLE rather than GONE keeps the icon's space in the header while the progress bar
        // shows.
        iconView.setVisibility(View.INVISIBLE);
        loadProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadProgress.setVisibility(View.GONE);
        // Shows the icon view even if no drawable was set.
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the chooser area with a title and up to three styled buttons; a null item leaves that
     * button unstyled. It also appends a centred review row, counted in the peek height, whose tap
     * flips the action area and collapses the row. If setFrequentItems has not run yet, it adds
     * the one-time 68 increment and divider.
     */
    public void setupChooserButtons(String title, String reviewText, BottomSheetLayoutChooserItem itemLeft, BottomSheetLayoutChooserItem itemCenter, BottomSheetLayoutChooserItem itemRight) {
        actionLayout.setVisibility(View.VISIBLE);
        titleText.setText(title);
        if (itemLeft != null)
            styleChooserButton(leftButton, itemLeft);
        if (itemCenter != null)
            styleChooserButton(centerButton, itemCenter);
        if (itemRight != null)
            styleChooserButton(rightButton, itemRight);
        View reviewView = addButtonItem(new BottomSheetLayoutButtonItem(reviewText,
            0,
            0,
            0,
            R.color.warning,
            R.color.white,
            Gravity.CENTER,
            this::animateReviewHandler), true);
        // Stored so animateReviewHandler can collapse this row later.
        sheetArguments.put("reviewHandler", reviewView);
        if (!actionsAdded) {
            actionsAdded = true;
            addPeekHeight(68);
            addDivider(true);
        }
    }

    /**
     * item.color is a colour resource id, used for both the text and the mutated background tint.
     */
    public final void styleChooserButton(Button btn, BottomSheetLayoutChooserItem item) {
        btn.setText(item.text);
        btn.setTextColor(getResources().getColor(item.color));
        btn.getBackground().mutate().setColorFilter(getResources().getColor(item.color), PorterDuff.Mode.SRC_ATOP);
        btn.setOnClickListener(v -> onChooserItemClick(item, v));
    }

    public static void onChooserItemClick(BottomSheetLayoutChooserItem item, View view) {
        if (item.action != null)
            new Handler().post(item.action);
    }

    /**
     * Flips the action area, then collapses the stored review row with DimenUtils.collapse if the
     * row exists.
     */
    private void animateReviewHandler() {
        flipActionLayout();
        if (sheetArguments.get("reviewHandler") != null)
            DimenUtils.collapse((View) sheetArguments.get("reviewHandler"), 75);
    }

    // Flips between the chooser back layout and the frequent action buttons
    public void flipActionLayout() {
        // By default the flip turns from the back layout to the buttons. When the back layout is
        // already GONE, the views are swapped so the flip goes back to it.
        FlipAnimation flipAnimation = new FlipAnimation(actionBackLayout, actionButtonsLayout);
        if (actionBackLayout.getVisibility() == View.GONE) {
            flipAnimation.swapViews();
        }
        // Runs on the shared parent so both children turn together, with the visibility swap at
        // the midpoint.
        actionLayout.startAnimation(flipAnimation);
    }

    /**
     * Applies the app fonts across the inflated tree and gives the action button's background its
     * theme tint. onSheetStateChanged and applyColorTransition change that tint later.
     */
    public void setupBackground(View view) {
        FontManager.applyFontsToViews(getActivity(), (ViewGroup) view);
        actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    public InteractiveScrollView getMainScroll() {
        return mainScroll;
    }

    public ImageView getIconView() {
        return iconView;
    }

    /**
     * Receives the item id from the popup menu; empty here so subclasses supply the behaviour.
     */
    public void onMenuItemClick(int itemId) {
    }

    /**
     * Called by the bottom sheet when it dismisses this sheet. Empty by default; sheets that draw
     * on the map clear it here.
     */
    public void onDismiss() {
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    public void refreshContent() {

    }

}

/*
 * Fills a map bottom sheet with the details of the point held in poiItem: coloured headers, an
 * icon, a validation prompt, rows naming who registered or edited the point, action buttons and an
 * image preview. populateSheet builds these items in order, and each helper appends to the sheet
 * and grows its peek height. The image preview is created hidden; loadImages fills it when the
 * server reply arrives, and its callback relies on imageViewerView, photoBarView, imageCountView
 * and imageView having been assigned first. Separately, images returned through onActivityResult
 * are saved to files and shown as removable thumbnails in imageContainer.
 */
package detail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevia.ui.MapView;

import app.mapui.PoiBottomSheet;
import app.map.geo.RegistrationDialog;
import app.data.saved.JobManager;
import app.model2.PointDetail;
import app.session.UserProfile;
import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util.InputDialog;
import app.util.ProfileUtils;
import app.util2.BitmapHelper;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.data.LayerStyles;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.ui.base.BaseActivity;

import database.DatabaseHelper;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPlayerItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

/**
 * Fragment for displaying the POI details
 */

public class PoiDetailFragment extends PoiBottomSheet {

    /**
     * Assigned outside this class's shown methods; while it is null, addImageThumbnail does
     * nothing.
     */
    public LinearLayout imageContainer;

    /**
     * Appends an 84dp square thumbnail with an 8dp left margin. It returns without effect when the
     * container is unset or the fragment has no context. The saved file path stays with the view
     * as its tag, and a tap offers to remove it.
     */
    public void addImageThumbnail(final Bitmap bitmap, final String path) {
        if (imageContainer==null || getContext()==null)
            return;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DimenUtils.dpToPx(getContext(),84), DimenUtils.dpToPx(getContext(),84));
        params.setMargins(DimenUtils.dpToPx(getContext(),8),0,0,0);
        ImageView imageView = new ImageButton(getContext());
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageBitmap(bitmap);
        imageView.setBackgroundResource(R.drawable.box_routing_location_detail);
        imageView.setTag(path);
        imageView.setOnClickListener(v -> showDeleteImageDialog(v));

        imageContainer.addView(imageView);
    }

    /**
     * Confirming removes the tapped thumbnail view from its parent container. Either button
     * dismisses the dialog first.
     */
    private void showDeleteImageDialog(View view) {
        new InputDialog(getActivity(), null,
                "آیا می‌خواهید این تصویر را حذف کنید؟",
                null, null,
                new InputDialog.DialogButton("حذف", R.color.red, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                }),
                new InputDialog.DialogButton("لغو", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }), null);
    }

    /**
     * Request 6001 reads its image from this field rather than from the result intent, so the
     * field must be set before that request is launched.
     */
    public Uri photoUri = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results are ignored. Any request code other than 6001 or 6002 also leaves
        // imageUri null, so nothing is added.
        if (resultCode==Activity.RESULT_OK) {
            Uri imageUri = null;
            // For 6002 the picked image comes from the intent data; a null intent means no image.
            if (requestCode==6002 && data!=null)
                imageUri = data.getData();
            else if (requestCode==6001)
                imageUri = photoUri;

            if (imageUri!=null) {
                Bitmap bitmap = null;
                try {
                    // Loads the full-size bitmap; on IOException the bitmap stays null and no
                    // thumbnail is added.
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (bitmap!=null) {
                    // The bitmap is first written to the app's files, and the returned path
                    // becomes the thumbnail's tag.
                    addImageThumbnail(bitmap, BitmapHelper.saveBitmapToFiles(getContext(), bitmap));
                }
            }
        }
    }

    /**
     * Its tag carries the image id list set by loadImages, and openGallery reads it from there.
     */
    public TextView imageCountView;
    public ImageView imageView;
    public PointDetail pictureResponse;
    public View imageViewerView;
    public View photoBarView;

    /**
     * Does nothing until loadImages has tagged the count view with a list, or while a
     * GalleryActivity is already active, so repeated taps don't open a second gallery.
     */
    private void openGallery(View view){
        if (imageCountView.getTag()!=null && imageCountView.getTag() instanceof List){
            if (GalleryActivity.isActive){
                return;
            }
            // The tag must really be an ArrayList<Integer>, as putIntegerArrayList needs, even
            // though the check above only tests for List.
            ArrayList<Integer> list = (ArrayList<Integer>) imageCountView.getTag();
            Bundle extras = new Bundle();
            extras.putIntegerArrayList("lists",list);
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Inflates the preview and adds it to the sheet. A tap anywhere on it opens the gallery.
     */
    public final View createImageViewerView() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_viewer, null);

        imageView = view.findViewById(R.id.ivImage);
        imageCountView = view.findViewById(R.id.tvImageCount);
        imageCountView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

        view.setOnClickListener(v -> openGallery(v));

        // Hidden until loadImages finds at least one image, so no empty frame shows while the
        // request is pending or when a point has no pictures.
        view.setVisibility(View.GONE);
        addViewToBase(view);
        return view;
    }

    /**
     * Fetches the image list for this POI; the response is dropped if the fragment has lost its
     * activity or isAdded() is false, so late replies never touch a closed sheet.
     */
    public final void loadImages() {
        // The point is looked up by its rank, along with a fixed numeric argument and the stored
        // login token.
        Call<PointDetail> apiCall = DatabaseHelper.getInstance().getPoiDetail(poiItem.poi.getRank(), 53009, AppUtils.getLoginToken(getContext()));
        apiCall.enqueue(new Callback<PointDetail>() {
            @Override
            public void onResponse(Call<PointDetail> call, Response<PointDetail> response) {
                if (getActivity() == null || !isAdded() || response == null || response.body() == null)
                    return;

                pictureResponse = response.body();
                // With images, the preview and its divider appear. The count label shows only for
                // two or more images: 3 images gives "3" followed by the label word, while 1 image
                // hides it. Locale.US keeps the digits Western.
                if (pictureResponse.images != null && pictureResponse.images.size() > 0) {
                    imageViewerView.setVisibility(View.VISIBLE);
                    photoBarView.setVisibility(View.VISIBLE);
                    if (pictureResponse.images.size() > 1) {
                        imageCountView.setVisibility(View.VISIBLE);
                        imageCountView.setText(String.format(Locale.US,"%d عکس",pictureResponse.images.size()));
                    }else {
                        imageCountView.setVisibility(View.GONE);
                    }
                    // Hands the full list to openGallery through the view tag.
                    imageCountView.setTag(pictureResponse.images);
                    String imageLink = "http://images.example/map/Image/"+pictureResponse.images.get(0)+"/getImage";
                    // Only the first image id is loaded into the preview.
                    Picasso.with(getActivity()).load(imageLink).into(imageView);
                    ColorMatrix matrix = new ColorMatrix();
                    // Zero saturation renders the preview in grayscale.
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
                    imageView.setColorFilter(colorMatrixColorFilter);
                }else {
                    // An empty or null list hides the preview and divider again.
                    imageViewerView.setVisibility(View.GONE);
                    photoBarView.setVisibility(View.GONE);
                    imageCountView.setText("");
                }
            }

            @Override
            public void onFailure(Call<PointDetail> call, Throwable t) {
                // Failures are only logged; the preview stays hidden.
                t.printStackTrace();
            }
        });
    }

    @Override
    public boolean populateSheet() {
        // If the base sheet could not be filled, nothing is added and false propagates.
        if (!super.populateSheet())
            return false;

        // Casting assumes the host activity is MainActivity2, whose map fragment owns the point
        // layer.
        if (showIcon2)
            poiItem.poi.addToLayer(getActivity(), ((MainActivity2) getActivity()).getMapFragment().getPoiLayer());

        setHeader1Colored(poiItem.poi.getDisplayTitle(), R.color.theme_color, R.color.white);
        setHeader2Colored(poiItem.poi.getAddress(), R.color.deep_gray, R.color.white);

        // type 20000 marks a personal place
        if (poiItem.poi.getLayerId() == 20000)
            setIconDrawableColored(LayerStyles.loadIcon(getContext(), poiItem.icon), poiItem.iconColor, 1f);
        else
            setIconDrawableColored(LayerStyles.loadIcon(getActivity(), poiItem.poi.getIconName()), null, poiItem.poi.isEmphasized() ? 0.5f : 1);

        // needValidation and alreadyValidated pick at most one of the two prompts below. For an
        // emphasized point on any layer but 20000, needValidation true with alreadyValidated false
        // shows the three-way chooser. With both true, only the warning button shows, whether or
        // not the point is emphasized.
        boolean needValidation = poiItem.poi.isAvailableFor(getContext());
        boolean alreadyValidated = poiItem.poi.hasMultipleInGroup(getContext());
        if (poiItem.poi.isEmphasized() && needValidation && alreadyValidated==false && poiItem.poi.getLayerId()!=20000) {
            setSubHeader2Colored(getString(R.string.point_need_validate),
                    R.color.warning, R.color.shine_yellow);
            // The left choice casts a negative vote through copyLocation, the middle one closes
            // and refreshes, and the right one casts a positive vote.
            setupChooserButtons(
                    "صحت مکان مورد تایید است؟",
                    "صحت این مکان نیازمند ارزیابی است",
                    new BottomSheetLayoutChooserItem("رد مکان", R.color.validatation_red, () -> {copyLocation();}),
                    new BottomSheetLayoutChooserItem("نمی دانم", R.color.deep_gray, () -> {refreshAfterDelay();}),
                    new BottomSheetLayoutChooserItem("تایید", R.color.validatation_green, () -> confirmAffirmativeVote())
            );
        }

        // A point that shares its group with others is assessed with the group: this button opens
        // the point submission flow.
        if (alreadyValidated && needValidation && poiItem.poi.getLayerId()!=20000) {
            addButtonItem(new BottomSheetLayoutButtonItem("صحت این مکان نیازمند ارزیابی است", 0, 0, 0, R.color.warning, R.color.white, Gravity.CENTER,
                    () -> markPoiInvalid()), true);
        }

        addDivider(true);

        // getSequence and getKind are used as user ids: a non-zero value adds a row that opens
        // that user's profile.
        if (poiItem.poi.getLayerId() != 20000) {
            if (poiItem.poi.getSequence() != 0) {
                createPlayerItemView(new BottomSheetLayoutPlayerItem("ثبت شده توسط:", poiItem.poi.getPhone(), R.drawable.ic_add_location_white_18dp, () -> openRegisteredBy()));
            }

            if (poiItem.poi.getKind() != 0) {
                createPlayerItemView(new BottomSheetLayoutPlayerItem("ویرایش شده توسط:", poiItem.poi.getLabel(), R.drawable.ic_edit_location_white_18dp, () -> openEditedBy()));
            }

            // The trailing divider is added only if at least one credit row was added.
            if (poiItem.poi.getSequence() != 0 || poiItem.poi.getKind() != 0)
                addDivider(true);
        }


        addPeekHeight(8);

        // Editing is offered for gamifiable points and for layer 20000. Deleting is offered only
        // for layer 20000.
        boolean showEditButton = false;
        if (poiItem.poi.isGamifiable(getContext()) || poiItem.poi.getLayerId() == 20000)
            showEditButton = true;

        if (showEditButton)
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("ویرایش یا تکمیل اطلاعات", R.drawable.ic_mode_edit_white_18dp, () -> openPoiEditor()), false);

        if (poiItem.poi.getLayerId() == 20000)
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("حذف مکان شخصی", R.drawable.ic_delete_white_18dp, () -> deletePoi()), false);

        // Reporting needs a title, a point that is not emphasized and is gamified, and any layer
        // but 20000.
        if (poiItem.poi.getDisplayTitle()!=null && poiItem.poi.isEmphasized()==false && poiItem.poi.isGamified() && poiItem.poi.getLayerId()!=20000) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("گزارش اشکال برای این مکان", R.drawable.ic_report_white_18dp, () -> reportIssue()), false);
        }

        // Order matters here: the viewer and divider fields must be assigned before loadImages,
        // because its callback writes to both. Layer 20000 gets no viewer and sends no request.
        if (poiItem.poi.getLayerId() != 20000){
            imageViewerView = createImageViewerView();
            photoBarView = addDivider(false);
            photoBarView.setVisibility(View.GONE);
            loadImages();
        }

        // Runs after every addPeekHeight call above, so the collapsed sheet height includes all of
        // them.
        reloadPeekSize();
        return true;
    }

    /**
     * Delegates to confirmDeletePoi.
     */
    private void deletePoi() {
        confirmDeletePoi();
    }



    @Override
    public void setupListeners() {
        super.setupListeners();
        getMainScroll().setOnBottomReachedListener(this::onBottomReached);
    }

    /**
     * Builds a 32dp tappable row with two TextViews, the item name in the theme colour and the
     * label with a right-hand icon. It adds the row to the sheet and grows the peek height to
     * match.
     */
    public final View createPlayerItemView(BottomSheetLayoutPlayerItem item) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.RIGHT);
        // Resolves the theme's selectableItemBackground so the row shows touch feedback; a missing
        // attribute yields resource 0.
        int bg[] = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(bg);
        int back = ta.getResourceId(0, 0);
        linearLayout.setBackgroundResource(back);

        TextView textView = new TextView(getContext());
        textView.setText(item.name);
        textView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        textView.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 12), 0);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.theme_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        linearLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        textView = new TextView(getContext());
        textView.setText(item.label);
        textView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        textView.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 48), 0);
        textView.setCompoundDrawablePadding(DimenUtils.dpToPx(getContext(), 12));
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.rightDrawableResId), null);
        // Index 2 is the right-hand drawable. mutate() keeps the tint from changing other users of
        // the same drawable resource.
        Drawable d = textView.getCompoundDrawables()[2].mutate();
        d.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        linearLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        linearLayout.setOnClickListener(v -> runPlayerItemAction(item, v));
        addViewToBaseWithParams(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 32)));
        addPeekHeight(32);
        return linearLayout;
    }

    private void onBottomReached() {
    }

    /**
     * Posts the action to the current thread's looper, so it runs after the click dispatch
     * returns. A null action is ignored.
     */
    public static void runPlayerItemAction(BottomSheetLayoutPlayerItem item, View v) {
        if (item.action!=null)
            new Handler().post(item.action);
    }

    /**
     * The description joins title and address with " - ", for example "Cafe" and "Main St" give
     * "Cafe - Main St".
     */
    private void reportIssue() {
        ActivityLauncher.startErrorPointReport(getActivity(),
                poiItem.poi.getPointId(),
                poiItem.poi.getDisplayTitle()+" - "+poiItem.poi.getAddress());
    }

    /**
     * Acts only when the sheet arguments hold a View under "reviewHandler", animating it with 75
     * and a 32dp offset.
     */
    private void navigateToPoi(){
        if (sheetArguments.get("reviewHandler")!=null)
            DimenUtils.animateView(((View) sheetArguments.get("reviewHandler")), 75, DimenUtils.dpToPx(getActivity(), 32));
    }

    private void refreshAfterDelay() {
        // The sheet is closed first, and navigateToPoi runs 600 ms later on the same thread.
        closeBottomSheet();
        new Handler().postDelayed(()->navigateToPoi(), 600);
    }

    /**
     * With a stored token, the negative vote is sent immediately and the sheet closes. Without
     * one, a registration dialog is shown, and its callback sends the same vote.
     */
    private void copyLocation() {
        if (ProfileUtils.hasStoredToken(getContext())){
            new JobManager(getContext()).validate(poiItem.poi.getPointId(), false);
            closeBottomSheet();
        } else {
            new RegistrationDialog(getActivity(),this::copyAddress).show2();
        }
    }

    private void copyAddress(){
        new JobManager(getContext()).validate(poiItem.poi.getPointId(), false);
        closeBottomSheet();
    }

    /**
     * loadPoi is called as soon as the submission screen starts, not after its result returns.
     */
    private void markPoiInvalid() {
        ActivityLauncher.startPointSubmissionForResult((BaseActivity) getActivity(), poiItem.poi.getPointId());
        loadPoi(poiItem.poi.getPointId());
    }

    /**
     * Owners edit in mode 8, meaning a point on layer 20000 or one whose registerer id equals the
     * current player id. Other users get mode 2 at level 2 and mode 3 at level 3 or above. Below
     * level 2 nothing opens, so a level-1 user tapping edit on someone else's point sees no
     * effect.
     */
    private void openPoiEditor() {
        final MapView mapView = getMapView();
        final UserProfile profile = UserProfile.getInstance(getContext());
        if (poiItem.poi.getLayerId() == 20000 || poiItem.poi.getSequence() == profile.getPlayerId()) {
            ActivityLauncher.startAddPointActivity(
                    getContext(), 8, poiItem.poi.getPosition().getX(), poiItem.poi.getPosition().getY(), poiItem.poi.getPointId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
        } else {
            if (profile.getLevel() == 2)
                ActivityLauncher.startAddPointActivity(
                        getContext(), 2, poiItem.poi.getPosition().getX(), poiItem.poi.getPosition().getY(), poiItem.poi.getPointId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            else if (profile.getLevel() >= 3)
                ActivityLauncher.startAddPointActivity(
                        getContext(), 3, poiItem.poi.getPosition().getX(), poiItem.poi.getPosition().getY(), poiItem.poi.getPointId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
        }
    }

    /**
     * getKind holds the editor's id, the same value that decided whether the edited-by row
     * appears.
     */
    private void openEditedBy() {
        ProfileUtils.loadProfile(getActivity(), poiItem.poi.getKind());
    }

    private void openRegisteredBy() {
        ProfileUtils.loadProfile(getActivity(), poiItem.poi.getSequence());
    }

    /**
     * Mirrors copyLocation with a positive vote, deferring through registration when no token is
     * stored.
     */
    private void confirmAffirmativeVote() {
        if (ProfileUtils.hasStoredToken(getContext())) {
            new JobManager(getContext()).validate(poiItem.poi.getPointId(), true);
            closeBottomSheet();
        } else {
            new RegistrationDialog(getActivity(),this::submitAffirmativeVote).show2();
        }
    }

    private void submitAffirmativeVote() {
        new JobManager(getContext()).validate(poiItem.poi.getPointId(), true);
        closeBottomSheet();
    }
}

/*
 * Builds a data-entry form for a map point from the metadata_dic rows of the activity's layer,
 * then saves what the user entered. Each row becomes one widget whose view id is set to the row
 * id, so that id serves as the key in existingValues (used to prefill) and in the map that
 * collectValues builds when saving. Fields are built from onCreateView for type 11, or later in
 * setUserVisibleHint each time the page becomes visible. Before the pager moves, refreshValues
 * captures the entries. saveAndFinish writes the point through PointStore, queues work with
 * JobManager according to the activity's add-point type, and closes the activity with a result.
 */
package app.addpoint;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevia.core.MapPos;

import app.data.LayerStyles;
import app.data.recent.PointStore;
import app.data.saved.JobManager;
import database.DatabaseHelper;
import app.map.geo.RegistrationDialog;
import app.session.UserProfile;
import app.ui.IconMenuAdapter;
import app.util.InputDialog;
import app.util.ProfileUtils;
import app.util2.BitmapHelper;
import app.util2.DimenUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.model.PopupMenuItem;

/**
 * Form page hosted by AddPointActivity. Every method casts getActivity() to that class, so it
 * works only inside that activity.
 */
public class PointMetadataFragment extends BaseAddPointFragment {

    /**
     * Table that holds every generated field row. It stays null until createView runs, which
     * setUserVisibleHint checks before rebuilding.
     */
    public TableLayout containerLayout;
    public LinearLayout backLayout;
    /**
     * One list per widget kind. createView creates them, loadMetadataFields empties them before a
     * rebuild, and collectValues reads them to gather the entries.
     */
    public List<EditText> textFields;
    public List<CheckBox> checkBoxes;
    public List<RadioGroup> radioGroups;
    public List<Spinner> spinners;
    public List<List<CheckBox>> checkBoxGroups;
    public List<ImageButton> colorButtons;
    public List<LinearLayout> iconGroups;
    public List<ImageView> imageViews;
    /**
     * Font loaded from the asset path in R.string.font_path. It is applied to labels, inputs and
     * the spinner rows of CategoryAdapter.
     */
    public Typeface typeface;

    /**
     * Row of image thumbnails. addImageThumbnail adds to it, and in the default case saveAndFinish
     * reads the image paths from the tags of its children.
     */
    public LinearLayout imageContainer;

    /**
     * Most recently chosen color as an ARGB int, with -1 meaning none chosen yet. Color fields,
     * the color dialog and icon groups share it to tint the selected icon.
     */
    public int selectedColor = -1;
    /**
     * Values to prefill, keyed by metadata_dic id. It is loaded from the stored point, or captured
     * by refreshValues, and loadMetadataFields clears it once the widgets have read it.
     */
    public Map<Integer, String> existingValues = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the stored metadata before the view is built, because createView builds the fields at
     * once for type 11 and they read existingValues. For other types that hold a point, the values
     * stay here until the fields are built on visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                getActivity().getResources().getString(R.string.font_path));

        // Prefilling from storage happens only for add-point type codes 3, 6, 7, 8 and 11. Any
        // other type starts with an empty map.
        if (((AddPointActivity) getActivity()).getAddPointType() == 3 ||
                ((AddPointActivity) getActivity()).getAddPointType() == 6 ||
                ((AddPointActivity) getActivity()).getAddPointType() == 7 ||
                ((AddPointActivity) getActivity()).getAddPointType() == 11 ||
                ((AddPointActivity) getActivity()).getAddPointType() == 8) {
            // If loading fails, the stack trace is printed and the form opens with whatever
            // existingValues already held.
            try {
                existingValues = new PointStore(getActivity()).loadMetadata(((AddPointActivity) getActivity()).getPointId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return createView(inflater);
    }

    /**
     * Each time the page becomes visible, the toolbar title is set and all field rows are rebuilt
     * from the database, so prefilled values come from the latest existingValues.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null && isAdded()) {
                if ((getActivity() instanceof AddPointActivity) && ((AddPointActivity) getActivity()).getToolbar() != null)
                    ((AddPointActivity) getActivity()).getToolbar().setTitle(getTitle());
            }

            // Before onCreateView the container is null, so no rebuild is tried; the fields are
            // built later.
            if (containerLayout != null) {
                containerLayout.removeAllViews();
                loadMetadataFields();
            }
        }
    }

    public String getTitle() {
      return  getString(R.string.add_step_4_title);
    }

    /**
     * Inflates the page, wires its buttons and back key, and creates fresh widget lists. It builds
     * the fields directly only for type 11, which also hides the back control.
     */
    public final View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_add_point_step_4, null);
        containerLayout = (TableLayout) view.findViewById(R.id.containerLinearLayout);
        TextView nextTextView = (TextView) view.findViewById(R.id.nextTextView);
        TextView backTextView = (TextView) view.findViewById(R.id.backTextView);
        ImageView nextImageView = (ImageView) view.findViewById(R.id.nextImageView);
        ImageView backImageView = (ImageView) view.findViewById(R.id.backImageView);
        TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        LinearLayout nextLayout = (LinearLayout) view.findViewById(R.id.nextLinearLayout);
         backLayout = (LinearLayout) view.findViewById(R.id.backLinearLayout);
        // The lists are created here rather than at declaration, so loadMetadataFields must not
        // run before this method, or its clear() calls would hit null.
        textFields = new ArrayList<>();
        checkBoxes = new ArrayList<>();
        radioGroups = new ArrayList<>();
        spinners = new ArrayList<>();
        checkBoxGroups = new ArrayList<>();
        iconGroups = new ArrayList<>();
        imageViews = new ArrayList<>();
        colorButtons = new ArrayList<>();

        hintTextView.setTypeface(typeface);
        nextTextView.setTypeface(typeface);
        backTextView.setTypeface(typeface);
        nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // The back layout's click runs onNextClick, and the next layout's click starts the login
        // check before saving.
        backLayout.setOnClickListener(this::onNextClick);
        nextLayout.setOnClickListener(this::requestPermissionAndSubmit);

        // The root view takes focus so that its key listener receives the hardware back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this::onBackKey);

        if (((AddPointActivity) getActivity()).getAddPointType() == 11) {
            backLayout.setVisibility(View.GONE);
            loadMetadataFields();
        }

        return view;
    }

    /**
     * Captures the current entries, then moves the pager forward: by two pages when the activity
     * holds no points, otherwise by one. For example, from page 3 with an empty point list it goes
     * to page 5.
     */
    private void onNextClick(View v) {
        refreshValues();
        // An empty point list means the page right after this one is skipped.
        if(((AddPointActivity) getActivity()).getPoints().size() == 0) {
            ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 2, true);
        } else {
            ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
        }
    }

    /**
     * Handles the hardware back key on release only. On the pager's last page it returns false so
     * the activity handles the key. On other pages it replays the back layout's click and consumes
     * the event.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            // The last page is adapter count minus one; for example, with 6 pages that is index 5.
            if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem()==((AddPointActivity) getActivity())
            .getViewPager().getAdapter().getCount() - 1){
                return false;
            } else {
                backLayout.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces existingValues with a snapshot of the widgets, so the next rebuild in
     * setUserVisibleHint restores what the user typed.
     */
    public final void refreshValues() {
        existingValues = collectValues();
    }

    /**
     * Without a stored token, every type except 12 first shows the registration dialog, which
     * calls onPermissionGranted when it is done. Type 12, or a user who already has a token, saves
     * at once.
     */
    private void requestPermissionAndSubmit(View view) {
        if (!ProfileUtils.hasStoredToken(getActivity())
                && ((AddPointActivity) getActivity()).getAddPointType() != 12) {
            new RegistrationDialog(getActivity(), this::onPermissionGranted).show2();
        } else {
            saveAndFinish();
        }
    }

    /**
     * The dialog callback checks the token again, so the point is saved only if a token was
     * actually stored.
     */
    private void onPermissionGranted() {
        if (ProfileUtils.hasStoredToken(getActivity())) {
            saveAndFinish();
        }
    }

    /**
     * Saves the point and, only when savePoint returns a positive id, queues jobs for it, returns
     * a result to the caller and closes. A failed save (id 0) leaves the activity open with no
     * message.
     */
    public final void saveAndFinish() {
        int savedPointId = savePoint();
        if (savedPointId > 0) {
            switch (((AddPointActivity) getActivity()).getAddPointType()) {
                case 3:
                case 7:
                case 11:
                    // Types 3, 7 and 11 queue an edit that links the new id with the activity's
                    // point id.
                    new JobManager(getActivity()).editPoint(savedPointId,((AddPointActivity) getActivity()).getPointId());
                    break;
                // Type 8 queues the saved point as new, then deletes the pending add jobs and the
                // stored record of the old point id. Failures in that cleanup are only printed.
                case 8:
                    new JobManager(getActivity()).addPoint(savedPointId);
                    try {
                        new JobManager(getActivity()).deleteAddPointJobs(((AddPointActivity) getActivity()).getPointId());
                        PointStore pointStore = new PointStore(getActivity());
                        pointStore.deletePoint(((AddPointActivity) getActivity()).getPointId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 12:
                    break;
                default:
                    // For all other types the image paths are taken from the tags of the ImageView
                    // children of imageContainer. Children without a String tag are skipped.
                    List<String> imagePaths = new ArrayList<String>();
                    if (imageContainer != null) {
                        for (int i = 0; i < imageContainer.getChildCount(); i++) {
                            View v = imageContainer.getChildAt(i);
                            if (v instanceof ImageView && v.getTag() != null && v.getTag() instanceof String)
                                imagePaths.add((String) v.getTag());
                        }
                    }
                    new JobManager(getActivity()).addPointWithList(savedPointId, imagePaths);
                    break;
            }

            Intent res = new Intent();
            res.putExtra("layer_id", ((AddPointActivity) getActivity()).getLayerId());
            // For type 8 the old point was just deleted, so the result reports point_id -1. Other
            // types report the activity's point id.
            if (((AddPointActivity) getActivity()).getAddPointType() == 8) {
                res.putExtra("point_id", -1);
            } else {
                res.putExtra("point_id", ((AddPointActivity) getActivity()).getPointId());
            }
            res.putExtra("x", ((AddPointActivity) getActivity()).getPointX());
            res.putExtra("y", ((AddPointActivity) getActivity()).getPointY());
            // A result code of -1 is Activity.RESULT_OK. The toast is shown after finish() is
            // called, with a separate message for type 12.
            getActivity().setResult(-1, res);
            getActivity().finish();
            if (((AddPointActivity) getActivity()).getAddPointType() == 12) {
                Toast.makeText(getActivity(), R.string.event_successfully_added, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.point_successfully_added, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the bitmap for the file Uri through BitmapHelper and puts it into the image field,
     * tagging the ImageView with the path so that collectValues saves the path as the field value.
     */
    public void setImage(String filePath) {
        Uri uri = Uri.parse(filePath);
        Bitmap bitmap = BitmapHelper.loadCorrectedBitmap(getContext(), uri);
        // Only the first view found with the "image" tag, which addImageField sets on its row, is
        // updated. If there is no image row, nothing changes.
        View rootView = containerLayout.findViewWithTag("image");
        if (rootView != null && rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;
            for (int i = 0; i < rootViewGroup.getChildCount(); ++i) {
                if (rootViewGroup.getChildAt(i) instanceof ImageView) {
                    ((ImageView) rootViewGroup.getChildAt(i)).setImageBitmap(bitmap);
                    rootViewGroup.getChildAt(i).setTag(filePath);
                }
            }
        }
    }

    private void onImageClick(ImageView imageView, View view) {
        showImagePicker(imageView, 6001, 6002);
    }

    /**
     * Shows an anchored, modal popup with a camera item and a gallery item. The two request codes
     * are passed on to the capture or picker call that the chosen item starts.
     */
    public final void showImagePicker(View anchorView, int requestCodeCaptureImage, int requestCodeSelectImage) {
        ListPopupWindow popup = new ListPopupWindow(getActivity());
        IconMenuAdapter adapter = new IconMenuAdapter(getActivity());
        adapter.add(new PopupMenuItem(getString(R.string.image_from_camera), R.drawable.ic_camera_white_24dp));
        adapter.add(new PopupMenuItem(getString(R.string.image_from_gallery), R.drawable.ic_insert_photo_white_24dp));
        popup.setAdapter(adapter);
        popup.setAnchorView(anchorView);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            onMenuItemSelected(requestCodeCaptureImage, requestCodeSelectImage, parent, view, position, id);
        });

        popup.show();
    }

    /**
     * Position 0 starts the camera and stores the Uri returned by BitmapHelper in the activity's
     * photoUri field. Position 1 opens the image picker. Other positions do nothing.
     */
    private void onMenuItemSelected(int requestCodeCaptureImage, int requestCodeSelectImage, AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: //camera
                ((AddPointActivity) getActivity()).photoUri = BitmapHelper.startCameraCapture(getActivity(), getActivity(), requestCodeCaptureImage);
                break;
            case 1: //gallery
                BitmapHelper.startImagePicker(getActivity(), requestCodeSelectImage);
                break;
        }
    }

    /**
     * Rebuilds all field widgets from the metadata_dic rows of the current layer, ordered by id.
     * That order decides whether a color field or an icon group is built first, which matters for
     * tinting.
     */
    public final void loadMetadataFields() {
        textFields.clear();
        checkBoxes.clear();
        checkBoxGroups.clear();
        spinners.clear();
        radioGroups.clear();
        iconGroups.clear();
        imageViews.clear();
        colorButtons.clear();

        try {
            // Rows are read in ascending id, and the row id becomes the view id and the value key
            // of each widget.
            PreparedStatement stmt = DatabaseHelper.getConnection(getActivity()).prepareStatement("select * from metadata_dic where layer_id = ? order by id");
            stmt.setInt(1, ((AddPointActivity) getActivity()).getLayerId());
            ResultSet res = stmt.executeQuery();
            while (res.next()) {
                String type = res.getString("type");
                String label_name = res.getString("fieldviewName");
                String field_name = res.getString("fieldname");
                String data = res.getString("data");
                int id = res.getInt("id");

                // A row whose type string matches none of these cases produces no widget.
                switch (type) {
                    case "text":
                        addTextField(label_name, id, field_name);
                        break;
                    case "bigtext":
                        addBigTextField(label_name, id, field_name);
                        break;
                    case "checkbox":
                        addCheckBoxField(label_name, id, data);
                        break;
                    case "checkboxlist":
                        addCheckBoxListField(label_name, id, data);
                        break;
                    case "dropdown":
                        addDropdownField(label_name, id, data);
                        break;
                    case "radiobutton":
                        addRadioGroupField(label_name, id, data);
                        break;
                    case "color":
                        addColorField(label_name, id, data);
                        break;
                    case "icon":
                        addIconGroupField(label_name, id, data);
                        break;
                    case "image":
                        addImageField(label_name, id, data);
                        break;
                }
            }
            // The prefill map is used up once every widget is built. A later rebuild starts empty
            // unless refreshValues filled it again.
            existingValues.clear();

            if (((AddPointActivity) getActivity()).getAddPointType() != 1) {
                ((AddPointActivity) getActivity()).getAddPointType();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a one-line text input. A field named "title" starts with the layer title, and a stored
     * value for the id replaces it.
     */
    public final void addTextField(String text, int id, String fieldName) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_textbox, null);
        TextView tvLabel = (TextView) field.findViewById(R.id.metatext_NameLable);
        tvLabel.setText(text);
        tvLabel.setTypeface(typeface);
        EditText editText = (EditText) field.findViewById(R.id.metatext_Name);
        editText.setTypeface(typeface);
        // The metadata id becomes the EditText id, which collectValues later reads back as the
        // key.
        editText.setId(id);


        // A null layer title, or one that contains "null" in any case, is shown as "-".
        if ("title".equals(fieldName)) {
            String layerTitle = LayerStyles.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId());
            editText.setText(layerTitle == null || layerTitle.toLowerCase(Locale.US).contains("null") ? "-" : layerTitle);
        }

        // Applied after the title default, so a stored value wins.
        if (existingValues.containsKey(id)) {
            editText.setText(existingValues.get(id));
        }

        textFields.add(editText);
        containerLayout.addView(field);
    }

    public final void addBigTextField(String text, int id, String fieldName) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_bigtextbox, null);
        TextView tvLabel = (TextView) field.findViewById(R.id.metatext_NameLable);
        tvLabel.setText(text);
        tvLabel.setTypeface(typeface);

        EditText editText = (EditText) field.findViewById(R.id.metatext_Name);
        editText.setTypeface(typeface);
        editText.setId(id);

        // For a "title" big text field the layer title is followed by a space and the cursor is
        // placed at the end, ready for more text. A stored value then replaces that text.
        if ("title".equals(fieldName)) {
            editText.setText(LayerStyles.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId()) + " ");
            editText.setSelection(editText.length());
        }

        if (existingValues.containsKey(id)) {
            editText.setText(existingValues.get(id));
        }

        textFields.add(editText);
        containerLayout.addView(field);
    }

    /**
     * Adds a single checkbox whose tag holds the row's data string. When it is checked,
     * collectValues saves that tag instead of the label.
     */
    public final void addCheckBoxField(String text, int id, String data) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_checkbox, null);
        CheckBox checkBox = (CheckBox) field.findViewById(R.id.metadata_Checkbox);
        checkBox.setText(text);
        checkBox.setId(id);
        checkBox.setTypeface(typeface);
        checkBox.setTag(data);

        // Any stored value for the id, whatever its content, makes the box start checked.
        if (existingValues.containsKey(id)) {
            checkBox.setChecked(true);
        }

        checkBoxes.add(checkBox);
        containerLayout.addView(field);
    }

    /**
     * Adds a labelled group with one checkbox per comma-separated item in data. Every box in the
     * group gets the same id, so collectValues reads that id from the first box.
     */
    public final void addCheckBoxListField(String text, int id, String data) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_checkbox_container, null);

        TextView tvLabel = (TextView) field.findViewById(R.id.metacheck_container_NameLable);
        tvLabel.setText(text);
        tvLabel.setTypeface(typeface);

        List<String> items = splitToList(data); // using comma as separator
        LinearLayout checkBoxContainer = (LinearLayout) field.findViewById(R.id.metadata_checkbox_container);
        List<CheckBox> checkBoxesInGroup = new ArrayList<CheckBox>();
        for (String t : items) {
            View field2 = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_checkbox, null);
            CheckBox checkBox = (CheckBox) field2.findViewById(R.id.metadata_Checkbox);
            checkBox.setText(t);
            checkBox.setId(id);
            checkBox.setTypeface(typeface);
            // The stored value is a comma-joined list such as "A,C,", and a box is checked when
            // its text occurs anywhere in that string.
            if (existingValues.containsKey(id) && existingValues.get(id).contains(t)) {
                checkBox.setChecked(true);
            }
            checkBoxesInGroup.add(checkBox);
            checkBoxContainer.addView(field2);
        }
        // The group is kept as one list, so it yields one value for the id.
        checkBoxGroups.add(checkBoxesInGroup);
        containerLayout.addView(field);
    }

    /**
     * Adds a spinner filled with the comma-separated items, drawn through CategoryAdapter, and
     * selects the stored value when it matches an item exactly.
     */
    public final void addDropdownField(String text, int id, String data) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_spinner, null);

        Spinner spinner = (Spinner) field.findViewById(R.id.metaspinner_spinner);

        TextView tvLabel = (TextView) field.findViewById(R.id.metaspinner_NameLable);
        tvLabel.setTypeface(typeface);
        tvLabel.setText(text);

        List<String> items = splitToList(data); // using comma as separator
        ArrayAdapter<String> adapter = new CategoryAdapter(getActivity());
        adapter.addAll(items);
        spinner.setAdapter(adapter);
        spinner.setId(id);
        // indexOf needs an exact match; a stored value that is not an item leaves the spinner's
        // default selection in place.
        if (existingValues.containsKey(id)) {
            int pos = items.indexOf(existingValues.get(id));
            if (pos != -1) {
                spinner.setSelection(pos);
            }
        }

        spinners.add(spinner);
        containerLayout.addView(field);
    }

    /**
     * Adds a radio group with one button per comma-separated item. The button whose text equals
     * the stored value starts checked.
     */
    public final void addRadioGroupField(String text, int id, String data) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_radiogroup_container, null);

        TextView tvLabel = (TextView) field.findViewById(R.id.metaradiogroup_container_NameLable);
        tvLabel.setTypeface(typeface);
        tvLabel.setText(text);

        List<String> items = splitToList(data); // using comma as separator
        RadioGroup radioGroup = (RadioGroup) field.findViewById(R.id.metadata_radiogroup_container);
        radioGroup.setId(id);
        for (String t : items) {
            View radioButton = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_radiobutton, null);
            ((RadioButton) radioButton).setText(t);
            radioGroup.addView(radioButton);
            // The check is applied after addView, so the button already belongs to the group and
            // the group can keep a single checked button.
            if (existingValues.containsKey(id) && t.equals(existingValues.get(id))) {
                ((RadioButton) radioButton).setChecked(true);
            }
        }

        radioGroups.add(radioGroup);
        containerLayout.addView(field);
    }

    /**
     * Adds a swatch button whose background and tag hold the color string from data, then retints
     * any icon group that already exists. The tag string is what collectValues saves.
     */
    public final void addColorField(String text, int id, String data) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_colorgroup_container, null);

        TextView tvLabel = (TextView) field.findViewById(R.id.tvTitle);
        ImageButton ibSetColor = (ImageButton) field.findViewById(R.id.ibSetColor);
        ibSetColor.setId(id);
        tvLabel.setTypeface(typeface);
        tvLabel.setText(text);
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // other strings, which this method does not catch.
        selectedColor = Color.parseColor(data);
        ibSetColor.setBackgroundColor(selectedColor);
        ibSetColor.setTag(data);

        // The icon group can be found here only if its row came earlier in id order. Its selected
        // button, whose tag starts with "1", takes the new color, and the rest are gray.
        View icon = containerLayout.findViewWithTag("icon");
        if (icon != null) {
            int gray = getResources().getColor(R.color.gray);
            for (int i = 0; i < ((ViewGroup) icon).getChildCount(); i++) {
                View v = ((ViewGroup) icon).getChildAt(i);
                if (v instanceof Button && v.getTag() != null) {
                    if (((String) v.getTag()).startsWith("1")) {
                        ((Button) v).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        ((Button) v).getCompoundDrawables()[2].setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }

        ibSetColor.setOnClickListener(v -> showColorDialog(ibSetColor, v));

        // A stored color replaces the default from data and repeats the icon tinting with that
        // color.
        if (existingValues.containsKey(id)) {
            selectedColor = Color.parseColor(existingValues.get(id));
            ibSetColor.setBackgroundColor(selectedColor);
            ibSetColor.setTag(existingValues.get(id));
            int gray = getResources().getColor(R.color.gray);
            View icon2 = containerLayout.findViewWithTag("icon");
            if (icon2 != null) {
                for (int i = 0; i < ((ViewGroup) icon2).getChildCount(); i++) {
                    View v = ((ViewGroup) icon2).getChildAt(i);
                    if (v instanceof Button && v.getTag() != null) {
                        if (((String) v.getTag()).startsWith("1")) {
                            ((Button) v).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            ((Button) v).getCompoundDrawables()[2].setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                }
            }
        }

        colorButtons.add(ibSetColor);
        containerLayout.addView(field);
    }

    /**
     * Opens a title-less dialog with a transparent background from R.layout.dialog_color. Each
     * RelativeLayout one level inside the rows of llBase supplies its first child as a clickable
     * swatch.
     */
    private void showColorDialog(ImageButton iconButton, View v) {
        final Dialog dialog = new Dialog(getActivity());

        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_color);

        LinearLayout llBase = (LinearLayout) dialog.findViewById(R.id.llBase);
        // Only swatches nested exactly two levels below llBase get a listener; any other child is
        // skipped.
        for (int i = 0; i < llBase.getChildCount(); i++) {
            if (llBase.getChildAt(i) instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) llBase.getChildAt(i)).getChildCount(); j++) {
                    View child = ((LinearLayout) llBase.getChildAt(i)).getChildAt(j);
                    if (child instanceof RelativeLayout)
                        ((RelativeLayout) child).getChildAt(0)
                                .setOnClickListener(colorView -> onColorSelected(iconButton, dialog, colorView));
                }
            }
        }

        dialog.show();
    }

    /**
     * It sets the chosen color and stores the color's tag on the color button. When an icon group
     * exists, it also highlights the selected icon and grays the others.
     */
    private void onColorSelected(ImageButton iconButton, Dialog dialog, View view) {
        View icon = containerLayout.findViewWithTag("icon");
        // The swatch's tag must be a color string, which is parsed into the shared selectedColor.
        selectedColor = Color.parseColor((String) view.getTag());
        if (icon != null) {
            int gray = getResources().getColor(R.color.gray);
            for (int i = 0; i < ((ViewGroup) icon).getChildCount(); i++) {
                View v = ((ViewGroup) icon).getChildAt(i);
                if (v instanceof Button && v.getTag() != null) {
                    if (((String) v.getTag()).startsWith("1")) {
                        ((Button) v).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        ((Button) v).getCompoundDrawables()[2].setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }

        iconButton.setBackgroundColor(selectedColor);
        iconButton.setTag(view.getTag());
        dialog.cancel();
    }

    /**
     * Adds a group of buttons built from data in the form "icon:title,icon:title", each with its
     * icon scaled to 32dp and drawn at the right. The selection is kept in button tags as "1_icon"
     * or "0_icon".
     */
    public final void addIconGroupField(String text, int id, String data) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_icongroup_container, null);

        TextView tvLabel = (TextView) field.findViewById(R.id.tvTitle);
        LinearLayout llBase = (LinearLayout) field.findViewById(R.id.llBase);
        llBase.setId(id);
        // The "icon" tag lets color fields and the color dialog find this group with
        // findViewWithTag.
        llBase.setTag("icon");
        tvLabel.setTypeface(typeface);
        tvLabel.setText(text);

        // For data "a:Shop,b:Cafe" this gives icon_name [a, b] and title_name [Shop, Cafe]. An
        // item without a colon throws ArrayIndexOutOfBoundsException.
        List<String> items = Arrays.asList(data.split(","));
        List<String> icon_name = new ArrayList<String>();
        List<String> title_name = new ArrayList<String>();
        for (String t : items) {
            title_name.add(t.split(":")[1]); // using : as separator
            icon_name.add(t.split(":")[0]); // using : as separator
        }
        int gray = getResources().getColor(R.color.gray);
        for (int i = 0; i < items.size(); i++) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_icongroup, null);
            Button button = (Button) view;
            button.setTypeface(typeface);
            button.setText(title_name.get(i));
            BitmapDrawable drawable = (BitmapDrawable) LayerStyles.loadIcon(getActivity(), icon_name.get(i));
            Bitmap iconBitmap = drawable.getBitmap();
            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, DimenUtils.dpToPx(getContext(), 32), DimenUtils.dpToPx(getContext(), 32), false);
            drawable = new BitmapDrawable(getResources(), iconBitmap);
            // Until a color is chosen, the selected icon is tinted with R.color.validatation_red.
            int color = (selectedColor==-1)?getResources().getColor(R.color.validatation_red):selectedColor;
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            // The first button starts selected (tag "1_a"), and the others start unselected (for
            // example "0_b").
            if (i == 0) {
                button.getCompoundDrawables()[2].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                button.setTag("1" + "_" + icon_name.get(i));
            } else {
                button.getCompoundDrawables()[2].setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                button.setTag("0" + "_" + icon_name.get(i));
            }

            button.setOnClickListener(v -> onIconSelected(llBase, gray, v));

            llBase.addView(button);
        }

        // With a stored value, every button is first set to gray and "0", and then each button
        // whose tag ends with the stored icon name is set to "1" and tinted.
        if (existingValues.containsKey(id)) {
            for (int i = 0; i < llBase.getChildCount(); i++) {
                View v = llBase.getChildAt(i);
                if (v instanceof Button) {
                    ((Button) v).getCompoundDrawables()[2].setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                    v.setTag("0" + ((String) v.getTag()).substring(1));
                }
            }

            // endsWith compares against the stored name from collectValues, which is the tag
            // without its first two characters.
            for (int i = 0; i < llBase.getChildCount(); i++) {
                View v = llBase.getChildAt(i);
                if (v instanceof Button && ((String) v.getTag()).endsWith(existingValues.get(id))) {
                    ((Button) v).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    v.setTag("1" + ((String) v.getTag()).substring(1));
                }
            }
        }

        iconGroups.add(llBase);
        containerLayout.addView(field);
    }

    /**
     * Makes the clicked button the only selected one in its group. It falls back to the red
     * default color when none is chosen yet, grays and marks "0" every button, then marks the
     * clicked one "1".
     */
    private void onIconSelected(LinearLayout llBase, int gray, View view) {
        if (selectedColor == -1)
            selectedColor = getResources().getColor(R.color.validatation_red);

        for (int j = 0; j < llBase.getChildCount(); j++) {
            View s = llBase.getChildAt(j);
            if (s instanceof Button) {
                // Gray All
                ((Button) s).getCompoundDrawables()[2].setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                s.setTag("0" + ((String) s.getTag()).substring(1));
            }
            // Selected
            ((Button) view).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        }
        // Replacing only the first character keeps the icon name, so "0_b" becomes "1_b".
        view.setTag("1" + ((String) view.getTag()).substring(1));
    }

    /**
     * Adds an image field. Clicking its ImageView opens the camera/gallery popup, and setImage
     * later fills it and stores the file path in its tag.
     */
    public final void addImageField(String text, int id, String data) {
        View field = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_imagebox, null);
        // The row is tagged "image" so that setImage can find it.
        field.setTag("image");
        TextView tvLabel = (TextView) field.findViewById(R.id.metatext_NameLable);
        tvLabel.setText(text);
        tvLabel.setTypeface(typeface);
        ImageView imageView = (ImageView) field.findViewById(R.id.metaimage_Name);
        imageView.setId(id);

        imageView.setOnClickListener(v -> onImageClick(imageView, v));

        imageViews.add(imageView);
        containerLayout.addView(field);
    }

    /**
     * Gathers the entries and stores the point at the activity's coordinates. It returns the
     * stored id, or 0 if anything throws, which saveAndFinish treats as a failure.
     */
    public final int savePoint() {
        try {
            Map<Integer, String> values = collectValues();
            MapPos mapPos = new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY());
            PointStore pointStore = new PointStore(getActivity());
            UserProfile userProfile = UserProfile.getInstance(getActivity());
            int savedPointId;
            // Types 3, 11 and 7 reload the existing point with the new position and values. Other
            // types store a new point for the layer under the current user's player id and name.
            if (((AddPointActivity) getActivity()).getAddPointType() == 3 || ((AddPointActivity) getActivity()).getAddPointType() == 11 || ((AddPointActivity) getActivity()).getAddPointType() == 7) {
                savedPointId = pointStore.reloadPoint(((AddPointActivity) getActivity()).getPointId(), mapPos, values);
                pointStore.setValidate(((AddPointActivity) getActivity()).getPointId(), 1);
            } else {
                savedPointId = pointStore.saveOrUpdatePoint(mapPos, ((AddPointActivity) getActivity()).getLayerId(), true, userProfile.getPlayerId(),
                        userProfile.getName(), 0, 0, 0, null, 0, values, false);
            }
            // The id returned from the store is marked validated as well. For the reload types,
            // the original point id was marked just above.
            pointStore.setValidate(savedPointId, 1);

            return savedPointId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a map from metadata id to value by reading the widgets in a fixed order: colors,
     * icons, images, text, checkbox groups, single checkboxes, spinners and radio groups. If two
     * widgets shared an id, the later one would win.
     */
    public final Map<Integer, String> collectValues() {
        Map<Integer, String> values = new HashMap<Integer, String>();
        // Get the data which is a color format in HEX
        for (ImageButton x : colorButtons) {
            values.put(x.getId(), String.valueOf(x.getTag()));
        }

        // get the selected icon
        for (LinearLayout linearLayout : iconGroups) {
            int id = linearLayout.getId();
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View child = linearLayout.getChildAt(i);
                if (child instanceof Button) {
                    if (child.getTag() != null && ((String) child.getTag()).startsWith("1")) {
                        // Drops the "1_" prefix, so "1_b" is saved as "b".
                        values.put(id, ((String) child.getTag()).substring(2));
                    }
                }
            }
        }

        for (ImageView x : imageViews) {
            int id = x.getId();
            if (x.getTag() != null && x.getTag() instanceof String) {
                try {
                    values.put(id, (String) x.getTag());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        for (EditText x : textFields) {
            int id = x.getId();
            String fieldName = getFieldName(id);
            String val = null;
            // An empty title field falls back to the layer title. Values that are null or only
            // whitespace are left out of the map.
            if ("title".equals(fieldName) && x.getText().length() == 0) {
                val = LayerStyles.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId());
            } else {
                val = x.getText().toString();
            }
            if (val != null && !val.trim().equals("")) {
                values.put(id, val);
            }
        }

        for (List<CheckBox> boxes : checkBoxGroups) {
            int id = boxes.get(0).getId();
            String val = "";
            for (CheckBox x : boxes) {
                if (x.isChecked()) {
                    // Checked labels are joined with a trailing comma, so checking A and C gives
                    // "A,C,". Groups with nothing checked add no entry.
                    val = val + x.getText() + ",";
                }
            }
            if (!val.trim().equals("")) {
                values.put(id, val);
            }
        }

        for (CheckBox x : checkBoxes) {
            int id = x.getId();
            if (x.isChecked()) {
                String val = x.getText().toString();
                if (!val.trim().equals("")) {
                    if (x.getTag() != null && x.getTag() instanceof String) {
                        // The row's data string stored in the tag takes precedence over the label.
                        // The label is used only when the tag is not a String.
                        values.put(id, (String) x.getTag());
                    } else {
                        values.put(id, val);
                    }
                }
            }
        }

        // get the value of spinners
        for (Spinner x : spinners) {
            int id = x.getId();
            // Saves the text of the selected adapter item, and skips it when it is blank.
            String val = x.getAdapter().getItem(x.getSelectedItemPosition()).toString();
            if (val != null && !val.trim().equals("")) {
                values.put(id, val);
            }
        }

        for (RadioGroup x : radioGroups) {
            int id = x.getId();
            int selectedId = x.getCheckedRadioButtonId();
            RadioButton selected = (RadioButton) x.findViewById(selectedId);
            // nothing is selected in this group
            if (selected == null) {
                continue;
            }
            String val = selected.getText().toString();
            if (!val.trim().equals("")) {
                values.put(id, val);
            }
        }

        return values;
    }

    /**
     * Looks up the fieldName column for a metadata id. It returns the first row found, or "" when
     * no row matches or the query throws.
     */
    public final String getFieldName(int id) {
        String name = "";
        try {
            PreparedStatement stmt = DatabaseHelper.getConnection(getActivity()).prepareStatement("select fieldName from metadata_dic where id = ?");
            stmt.setInt(1, id);
            ResultSet res = stmt.executeQuery();
            while (res.next()) {
                name = res.getString(1);
                break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Spinner adapter that draws both the closed spinner and its dropdown rows with
     * R.layout.row_add_point_category in the fragment's font.
     */
    public class CategoryAdapter extends ArrayAdapter<String> {

        public CategoryAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown rows use the same layout as the closed view.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout = convertView;
            // The font is set only when a row is newly inflated. Recycled rows already have it,
            // and their text is replaced on each call.
            if (layout == null) {
                layout = LayoutInflater.from(PointMetadataFragment.this.getActivity()).inflate(R.layout.row_add_point_category, null);
                TextView tv = (TextView) layout.findViewById(R.id.simple_list_item_text);
                tv.setTypeface(PointMetadataFragment.getTypeface(PointMetadataFragment.this));
            }
            TextView tv = (TextView) layout.findViewById(R.id.simple_list_item_text);
            tv.setText(getItem(position));
            return layout;
        }

    }

    /**
     * Adds an 84dp thumbnail with an 8dp left margin to imageContainer, with the photo path as its
     * tag. The call does nothing when the container or context is missing. Clicking the thumbnail
     * asks whether to remove it.
     */
    public void addImageThumbnail(Bitmap thumb, String photoPath) {
        if (imageContainer != null && getContext() != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DimenUtils.dpToPx(getContext(), 84), DimenUtils.dpToPx(getContext(), 84));
            lp.setMargins(DimenUtils.dpToPx(getContext(), 8), 0, 0, 0);
            ImageView imageView = new ImageButton(getContext());
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageBitmap(thumb);
            imageView.setBackgroundResource(R.drawable.box_routing_location_detail);
            // saveAndFinish reads this tag as the image path to send.
            imageView.setTag(photoPath);
            imageView.setOnClickListener(v -> showDeleteImageDialog(v));
            imageContainer.addView(imageView);
        }
    }

    /**
     * Shows a confirmation dialog through InputDialog with a red button and a theme-colored
     * button. Both close the dialog, and the red one also removes the thumbnail, so its path is no
     * longer sent.
     */
    private void showDeleteImageDialog(View v){
        new InputDialog(getActivity(), null, "آیا می\u200cخواهید این تصویر را حذف کنید؟",null,
                null,
                new InputDialog.DialogButton("حذف",R.color.red, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        // Removing the view from its parent is all that is needed, since image
                        // paths are read from the container's children only when saving.
                        getDialog().dismiss();
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }),
                new InputDialog.DialogButton("لغو",R.color.theme_color,
                        new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }),null);
    }

    /**
     * Splits on commas into a mutable list. String.split drops trailing empty strings, so "x,y,"
     * gives [x, y], while "x,,y" keeps an empty middle item.
     */
    public final ArrayList<String> splitToList(String data) {
        ArrayList<String> data_list = new ArrayList<>();
        data_list.addAll(Arrays.asList(data.split(",")));
        return data_list;
    }

    /**
     * Static accessor that CategoryAdapter uses to reach the outer fragment's typeface.
     */
    public static Typeface getTypeface(PointMetadataFragment fragment) {
        return fragment.typeface;
    }
}

/*
 * Collects a titled suggestion or complaint, an optional camera photo and the launcher's
 * coordinates, then either posts them as one multipart request or keeps them as a draft. A camera
 * result comes back under request 1113. If it has a content URI it goes to a crop activity under
 * 1112; either way it ends in imageUri and the imageAttached flag. sendForm zips that image into
 * zipPath, then chooses by network type between postComment and saveDraft followed by
 * finishWithResult. Static wrappers let listener objects reach the private helpers, and
 * sendPendingForm replays the draft from the same preference file without an activity instance.
 */
package org.zenvevex.map.traffic.mashadNew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.zenvevex.neshan.traffic.mashhad.R;

import org.apache.http.impl.client.DefaultHttpClient;
import unnamed.CameraButtonListener;
import app.util.AppUtils;
import api.ApiClient;
import unnamed.ExitDialogListener;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import unnamed.SubmitButtonListener;
import unnamed.TextFormatter;
import unnamed.ZipCompressor;

/**
 * Form screen for sending a suggestion or complaint with an optional photo. A form is posted right
 * away on Wi-Fi, or on mobile data when the GPRS box is ticked. Otherwise it is saved to
 * preferences for sendPendingForm to send later, which the main screen calls as it starts.
 */
public class FormActivity extends Activity {
    /**
     * Preference and intent keys. sendPendingForm reads the saved draft through these same
     * constants, so renaming one breaks the resend.
     */
    public static String SEND_LATER_KEY = "_SEND_LATER";
    public static String HAS_IMAGE_KEY = "_HAS_IMAGE";
    public static String FILE_PATH_KEY = "_FILE_PATH";
    public static String PREFS_NAME = "SUGGEST_FORM";
    public static String TITLE_KEY = "_TITLE";
    public static String TYPE_KEY = "_TYPE";
    public static String TEXT_KEY = "_TEXT";
    public static String DATE_KEY = "_DATE";
    public static String GEOMETRY_KEY = "geometry";
    public static String LAT_KEY = "mylat";
    public static String LNG_KEY = "mylan";
    /**
     * Holds the toString of the last HTTP response, or "error" after any exception in postComment;
     * being static, it is shared by every caller.
     */
    public static String lastResponse;
    /**
     * Static, so the flag outlives a single screen; initViews resets it for each new form, and
     * onActivityResult sets it true only when imageUri is non-null after the capture or crop.
     */
    private static boolean imageAttached = false;
    /**
     * Set by sendForm and postComment and reported to the caller by finishWithResult as the
     * SEND_LATER_KEY extra; it is true only on the paths that stored a draft.
     */
    private static boolean sendLater = false;
    public Uri imageUri = null;
    public String label = "";
    /**
     * Private files directory plus myzip.zip; each zipped send overwrites this same path, and
     * saveDraft stores it as FILE_PATH_KEY.
     */
    public String zipPath;
    /**
     * Holds ApiClient.getBaseUrl(), which postComment uses as the POST target.
     */
    public String apiKey;
    boolean invalidInput;
    private TextFormatter textFormatter = new TextFormatter();
    private Spinner typeSpinner;
    private ImageView cameraButton;
    private ImageView resultImage;
    private TextView spinnerTitle;
    private ImageView submitButton;
    private EditText titleBox;
    private EditText contentBox;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder exitDialogBuilder;
    private AlertDialog.Builder messageDialogBuilder;
    private CheckBox gprsCheckBox;
    private Typeface typeface;
    private SharedPreferences prefs;
    /**
     * Spinner entries by position: 0 is a placeholder that validateInput rejects, and 1 and 2 are
     * the two form types. The position itself, as the string 1 or 2, is what gets posted or saved
     * as the type.
     */
    private String[] typeOptions = new String[]{
            textFormatter.format("انتخاب کنید",false),
            textFormatter.format("پیشنهاد",false),
            textFormatter.format("انتقاد",false),
    };
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * These static wrappers forward to private members so listener classes holding a FormActivity
     * can call them; each makes a single call and nothing more.
     */
    public static void launchCamera(FormActivity obj) {
        obj.startCameraIntent();
    }

    public static void showProgressFor(FormActivity obj, String message) {
        obj.showProgress(message);
    }

    public static void showDialogFor(FormActivity obj, String message, DialogInterface.OnClickListener dialogListener) {
        obj.showMessage(message, dialogListener);
    }

    /**
     * Returns true when the input is invalid, passing through validateInput's flag.
     */
    public static boolean validate(FormActivity obj) {
        return obj.validateInput();
    }

    public static boolean submit(FormActivity obj) {
        return obj.sendForm();
    }

    public static TextFormatter getTextFormatter(FormActivity obj) {
        return obj.textFormatter;
    }

    public static void dismissProgressFor(FormActivity obj) {
        obj.hideProgress();
    }

    /**
     * Returns null if the storage directory cannot be created or if type is not 1. getImageUri
     * then returns a null Uri.
     */
    private static File createImageFile(int type){
        File imageFile = null;
        // Files go in the TehranMapFiles folder of external storage. mkdirs runs only when the
        // folder is missing, and a failed mkdirs leaves both conditions below false.
        File storageDir = new File(Environment.getExternalStorageDirectory(), "TehranMapFiles");
        boolean dirCreated = false;
        if(!storageDir.exists()) {
            dirCreated = storageDir.mkdirs();
        }

        if(storageDir.exists() || dirCreated) {
            // Names carry a time stamp to the second, so two captures within the same second map
            // to the same file name.
            String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date());
            if(type == 1) {
                imageFile = new File(storageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            }
        }
        return imageFile;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fixed archive path in app-private storage; sendForm writes the zipped photo here and
        // postComment uploads it as the pic part.
        this.zipPath = this.getFilesDir().getAbsolutePath() + "/myzip.zip";
        this.apiKey = ApiClient.getBaseUrl();
        // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView, or the
        // framework throws.
        this.requestWindowFeature(1);
        this.setContentView(R.layout.suggest_form);
        // A dialog exists before any showProgress call, so hideProgress has something to dismiss
        // even if called first.
        this.progressDialog = new ProgressDialog(this);
        this.initViews();
        // the crop's output file, chosen before the screen may have been recreated
        if (bundle != null)
            this.imageUri = bundle.getParcelable("image_uri");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the crop output Uri across recreation, since the crop runs in another activity
        // while this one may be destroyed.
        outState.putParcelable("image_uri", this.imageUri);
    }

    /**
     * Reads the mylat and mylan doubles of the launching intent; each is 0.0 when absent, as when
     * the feedback entries of the drawer and the share dialog open the form.
     */
    private void initViews() {
        Intent extras = this.getIntent();
        this.latitude = extras.getDoubleExtra(LAT_KEY, 0.0);
        this.longitude = extras.getDoubleExtra(LNG_KEY, 0.0);
        this.messageDialogBuilder = new AlertDialog.Builder(this);
        this.exitDialogBuilder = new AlertDialog.Builder(this);
        this.typeface = Typeface.createFromAsset(this.getAssets(), getResources().getString(R.string.font_path));
        // Mode 0 is MODE_PRIVATE; sendPendingForm reads the same file name back statically.
        this.prefs = this.getSharedPreferences(PREFS_NAME, 0);
        this.typeSpinner = (Spinner)this.findViewById(R.id.form_spinner);
        this.cameraButton = (ImageView)this.findViewById(R.id.form_camera_btn_parent);
        this.resultImage = (ImageView)this.findViewById(R.id.form_camera_result_img);
        this.spinnerTitle = (TextView)this.findViewById(R.id.form_spinner_title);
        this.submitButton = (ImageView)this.findViewById(R.id.form_submit_btn);
        this.gprsCheckBox = (CheckBox)this.findViewById(R.id.form_checkbox_gprs);
        this.spinnerTitle.setText("نوع پشتیبانی");
        this.spinnerTitle.setTypeface(this.typeface);
        this.gprsCheckBox.setText(textFormatter.format(" ارسال داده با GPRS ",false));
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, typeOptions);
        this.typeSpinner.setAdapter(adapter);
        this.titleBox = (EditText)this.findViewById(R.id.form_title_textbox);
        this.contentBox = (EditText)this.findViewById(R.id.form_content_textbox);
        this.titleBox.setHint("عنوان");
        this.contentBox.setHint("متن");
        this.cameraButton.setOnClickListener(new CameraButtonListener(this));
        this.submitButton.setOnClickListener(new SubmitButtonListener(this));
        // The GPRS box is made visible only when the screen opens on mobile data, and sendForm
        // reads it only on that network type.
        if(getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
            this.gprsCheckBox.setVisibility(View.VISIBLE);
        }
        // Resets the static flag so an image from an earlier form is not counted for this one.
        this.imageAttached = false;
    }

    // Sends a form that was saved for later once a Wi-Fi connection is available
    public static void sendPendingForm(Context context) {
        // Runs only on Wi-Fi and only while SEND_LATER_KEY is true; otherwise the draft stays
        // untouched for the next call.
        if(getNetworkType(context) == ConnectivityManager.TYPE_WIFI ) {
            SharedPreferences prefs = context.getSharedPreferences(FormActivity.PREFS_NAME, 0);
            if(prefs.getBoolean(FormActivity.SEND_LATER_KEY, false)) {
                SharedPreferences prefsData = context.getSharedPreferences(FormActivity.PREFS_NAME, 0);
                String title = prefsData.getString(FormActivity.TITLE_KEY, "");
                String text = prefsData.getString(FormActivity.TEXT_KEY, "");
                String type = prefsData.getString(FormActivity.TYPE_KEY, "");
                String date = prefsData.getString(FormActivity.DATE_KEY, "");
                String lng = prefsData.getString(FormActivity.LNG_KEY, "");
                String lat = prefsData.getString(FormActivity.LAT_KEY, "");
                // The file path is read only when HAS_IMAGE_KEY is true; otherwise null goes to
                // postComment, which does not read it when hasImage is false.
                String filePath = (prefs.getBoolean(FormActivity.HAS_IMAGE_KEY, false)) ? (prefsData.getString(FormActivity.FILE_PATH_KEY, "")) : (null);
                // saveDraft writes both coordinates with String.valueOf, so its draft parses back
                // to the same doubles, e.g. 0.0 for a form opened without a location; the empty
                // default would make parseDouble throw.
                double latitude = Double.parseDouble(lat);
                double longitude = Double.parseDouble(lng);
                // The stored type is the spinner position string and is sent unchanged. The stored
                // date is not passed on, since postComment stamps the send time itself.
                boolean result = FormActivity.postComment(context, ApiClient.getBaseUrl(), title, text, type, prefsData.getBoolean(FormActivity.HAS_IMAGE_KEY, false), filePath, latitude, longitude);
                // On failure SEND_LATER_KEY stays true, so the next call retries the same draft;
                // on success only that flag is cleared and the other draft keys remain.
                if(result) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(FormActivity.SEND_LATER_KEY, false);
                    editor.apply();
                }
            }
        }
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Returns a ConnectivityManager TYPE_ constant, or -1 when no network is active; -1
        // matches neither TYPE_WIFI nor TYPE_MOBILE in the callers.
        return (networkInfo != null) ? (networkInfo.getType() ) : (-1);
    }

    private void startCameraIntent() {
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Request code 1113 routes the result to the capture branch of onActivityResult.
        this.startActivityForResult(cameraIntent, 1113);
    }

    private boolean validateInput() {
        // Both checks run even after the first one fails, so empty text and an unselected type are
        // reported together; the method returns true when something is wrong.
        this.invalidInput = false;
        if(this.contentBox.getText().toString().isEmpty() || this.titleBox.getText().toString().isEmpty()) {
            this.invalidInput = true;
            // Both hints are replaced whenever either box is empty; the filled box's hint stays
            // hidden behind its text anyway.
            this.contentBox.setHint(
                    textFormatter.format("این فیلد نباید خالی باشد",false)
            );
            this.titleBox.setHint(
                    textFormatter.format("این فیلد نباید خالی باشد",false)
            );
        }
        if(this.typeSpinner.getSelectedItemPosition() == 0) {
            this.invalidInput = true;
            Toast.makeText(this, "لطفا نوع فرم را انتخاب کنید", Toast.LENGTH_SHORT).show();
        }
        return this.invalidInput;
    }

    @Override
    public void onBackPressed() {
        // The shared builder is reconfigured on each press, so every back press shows a fresh
        // dialog; the negative button has a null listener and only closes it.
        this.exitDialogBuilder.setMessage("ایا مایلید خارج شوید؟");
        this.exitDialogBuilder.setNeutralButton("بلی", new ExitDialogListener(this));
        this.exitDialogBuilder.setNegativeButton("خیر", null);
        this.exitDialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a crop result, or a capture re-sent here without a content URI; in both cases
        // the bitmap is read from the data extra.
        if(requestCode == 1112 && resultCode == RESULT_OK) {
            try {
                if(data != null) {
                    Bitmap photo = (Bitmap)data.getExtras().getParcelable("data");
                    this.resultImage.setVisibility(View.VISIBLE);
                    this.resultImage.setImageBitmap(photo);
                    // A camera that returns only a thumbnail has it kept in a file of its own
                    if (this.imageUri == null && photo != null) {
                        // Type 1 is the only type for which createImageFile returns a file, a JPEG
                        // under external storage.
                        this.imageUri = this.getImageUri(1);
                        if (this.imageUri != null) {
                            try (FileOutputStream out = new FileOutputStream(this.imageUri.getPath())) {
                                // Written as a JPEG at quality 90; an IOException clears imageUri,
                                // so the form goes without a picture.
                                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            } catch (IOException e) {
                                this.imageUri = null;
                            }
                        }
                    }
                    // imageAttached follows imageUri, so a crop output Uri set by cropImage counts
                    // even though this branch writes nothing to it.
                    this.imageAttached = this.imageUri != null;
                } else {
                    // A null intent leaves imageUri and imageAttached as they were.
                    Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while handling the bitmap is caught and shown, and the
                // attachment state stays as it was.
                Toast.makeText(this, "Out of memory", Toast.LENGTH_SHORT).show();
            }
        }

        if(requestCode == 1113 && resultCode == RESULT_OK) {
            // Without a content URI the captured thumbnail is handled like a crop result
            if(data != null && data.getData() != null) {
                this.cropImage(data.getData());
            } else {
                // imageUri is cleared first so the 1112 branch stores the thumbnail in a new file
                // instead of keeping an earlier path.
                this.imageUri = null;
                this.onActivityResult(1112, RESULT_OK, data);
            }
        }

    }

    private boolean sendForm() {
        boolean result = false;

        if(this.imageAttached) {
            // The image is zipped into zipPath and the source file is deleted, leaving only the
            // archive. result here comes from the zip and is replaced whenever a post follows.
            result = (new ZipCompressor()).compress(new String[]{this.imageUri.getPath()}, this.zipPath);
            (new File(this.imageUri.getPath())).delete();
        }

        // On connected Wi-Fi the form is posted. On connected mobile data it is posted only with
        // the GPRS box ticked, otherwise drafted. With no connection it is drafted. A connected
        // network of any other type does neither and returns the zip result.
        if(AppUtils.isNetworkConnected(this)) {
            if(getNetworkType(this) == ConnectivityManager.TYPE_WIFI) {
                sendLater = false;
                result = postComment(this.getApplicationContext(), this.apiKey, this.titleBox.getText().toString()
                        , this.contentBox.getText().toString()
                        , String.valueOf(typeSpinner.getSelectedItemPosition())
                        , this.imageAttached, this.zipPath, this.latitude, this.longitude);
            } else if(getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
                if(this.gprsCheckBox.isChecked()) {
                    Toast.makeText(this, "gprs", Toast.LENGTH_SHORT).show();
                    sendLater = false;
                    result = postComment(this.getApplicationContext(), this.apiKey, this.titleBox.getText().toString()
                            , this.contentBox.getText().toString()
                            , String.valueOf(typeSpinner.getSelectedItemPosition())
                            , this.imageAttached, this.zipPath, this.latitude, this.longitude);
                } else {
                    sendLater = true;
                    // saveDraft runs before finishWithResult, so the draft is committed before the
                    // screen closes.
                    this.saveDraft();
                    this.finishWithResult();
                }
            }

        } else {
            sendLater = true;
            this.saveDraft();
            this.finishWithResult();
        }
        // Returns postComment's result when a post ran; on the draft paths the activity is already
        // finishing.
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static boolean postComment(Context context, String apiKey, String title, String content, String type, boolean hasImage, String zipPath, double lat, double lng) {
        // Starts true and turns false only if building or executing the request throws, so any
        // server reply counts as success.
        boolean result = true;
        sendLater = false;
        DefaultHttpClient apiClient = new DefaultHttpClient();
        // This name/value list is filled but never attached to the request. The multipart entity
        // below is what is sent, the chosen type among its parts.
        List postParams = new ArrayList(2);
        postParams.add(new BasicNameValuePair("module", "Comments"));
        postParams.add(new BasicNameValuePair("method", "saveComment"));
        postParams.add(new BasicNameValuePair("resName", "res"));
        postParams.add(new BasicNameValuePair("title", title));
        postParams.add(new BasicNameValuePair("text", content));
        postParams.add(new BasicNameValuePair("uuid", AppUtils.getLoginToken(context)));
        Calendar cal = Calendar.getInstance();
        postParams.add(new BasicNameValuePair("date", cal.getTime().toString()));
        // hh is the 12-hour field, so a time of 2:05:09 in the afternoon formats as 02:05.09, with
        // no AM/PM marker.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm.ss");
        // The request goes to the apiKey argument, which is ApiClient's base URL in both callers.
        HttpPost request = new HttpPost(apiKey);

        MultipartEntity multipartContent = new MultipartEntity();
        try {
            StringBody module = new StringBody("Comments");
            StringBody method = new StringBody("saveComment");
            StringBody resName = new StringBody("res");
            // the form is written in Persian: its texts go as UTF-8, not the parts' default ASCII
            StringBody bodyTitle = new StringBody(title, java.nio.charset.StandardCharsets.UTF_8);
            StringBody bodyContent = new StringBody(content, java.nio.charset.StandardCharsets.UTF_8);
            // uuid is the login token from AppUtils, read fresh for each request and never stored
            // in the draft.
            StringBody bodyUuid = new StringBody(AppUtils.getLoginToken(context));
            // Coordinates go as String.valueOf text, e.g. 0.0 for a form opened without
            // coordinates.
            StringBody bodyLat = new StringBody(String.valueOf(lat));
            StringBody bodyLng = new StringBody(String.valueOf(lng));

            multipartContent.addPart("module", module);
            multipartContent.addPart("method", method);
            multipartContent.addPart("resName", resName);
            multipartContent.addPart("title", bodyTitle);
            multipartContent.addPart("text", bodyContent);
            multipartContent.addPart("type", new StringBody(type));
            multipartContent.addPart("uuid", bodyUuid);
            multipartContent.addPart("location[lat]", bodyLat);
            multipartContent.addPart("location[lng]", bodyLng);
            multipartContent.addPart("date", new StringBody(sdf1.format(cal.getTime())));
            // The pic part is the zip archive at zipPath, not the JPEG itself; when hasImage is
            // false zipPath is never read, so null is accepted.
            if(hasImage) {
                File image = new File(zipPath);
                FileBody bodyImage = new FileBody(image);
                multipartContent.addPart("pic", bodyImage);
            }
            request.setEntity(multipartContent);
            // execute runs on the calling thread and blocks until the server answers or an
            // exception is thrown.
            lastResponse = apiClient.execute(request).toString();
        } catch (Exception e) {
            lastResponse = "error";
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    private void saveDraft() {
        Calendar calendar = Calendar.getInstance();
        // The draft goes to the same preference file and keys that sendPendingForm reads.
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean(SEND_LATER_KEY, true);
        e.putString(TITLE_KEY, this.titleBox.getText().toString());
        e.putString(TYPE_KEY, String.valueOf(this.typeSpinner.getSelectedItemPosition()));
        e.putString(TEXT_KEY, this.contentBox.getText().toString());
        e.putString(DATE_KEY, calendar.getTime().toString());
        e.putString(LNG_KEY, String.valueOf(this.longitude));
        e.putString(LAT_KEY, String.valueOf(this.latitude));
        e.putBoolean(HAS_IMAGE_KEY, this.imageAttached);
        if(this.imageAttached) {
            // Only the zip path is saved. With no image, FILE_PATH_KEY keeps whatever an earlier
            // draft stored, and sendPendingForm skips it because HAS_IMAGE_KEY is false.
            e.putString(FILE_PATH_KEY, this.zipPath);
        }
        // commit writes synchronously, so the draft is on disk before finish runs.
        e.commit();
    }

    private void finishWithResult() {

        Intent intent = new Intent();
        // The caller gets SEND_LATER_KEY and HAS_IMAGE_KEY as extras, plus the image path under
        // FILE_PATH_KEY only when an image was attached.
        intent.putExtra(SEND_LATER_KEY, sendLater);
        intent.putExtra(HAS_IMAGE_KEY, this.imageAttached);
        if(this.imageAttached) {
            intent.putExtra(FILE_PATH_KEY, this.imageUri.getPath());
        }
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    public Uri getImageUri(int type) {
        File imageFile = createImageFile(type);
        return (imageFile != null) ? Uri.fromFile(imageFile) : null;
    }

    void cropImage(Uri mImageUri) {
        // The cropped image goes to the new file in imageUri and the bitmap to the data extra;
        // onActivityResult reads both under request 1112.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(mImageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", true);
        // imageUri is replaced before the crop starts and is null if createImageFile fails; in
        // that case the 1112 branch writes the returned bitmap itself.
        this.imageUri = this.getImageUri(1);
        intent.putExtra("output", this.imageUri);
        this.startActivityForResult(intent, 1112);
    }

    private void showProgress(String message) {
        // A new dialog replaces the reference each time, so hideProgress dismisses only the latest
        // one.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setInverseBackgroundForced(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(message);
        this.progressDialog.show();
    }

    private void hideProgress() {
        this.progressDialog.dismiss();
    }

    private void showMessage(String message, DialogInterface.OnClickListener dialogListener) {
        this.messageDialogBuilder.setMessage(message);
        this.messageDialogBuilder.setNeutralButton("باشد", dialogListener);
        // Not cancelable, so the dialog closes only through its single neutral button, which runs
        // the given listener.
        this.messageDialogBuilder.setCancelable(false);
        this.messageDialogBuilder.show();
    }
}

/*
 * Lets the user report an event at a map position taken from the launching intent, attaching a
 * text description, an optional cropped image and an optional voice recording of at most 180
 * seconds. The add popup starts camera capture, gallery picking or recording. Image results come
 * back through onActivityResult in two stages: a capture or pick result launches a crop, and the
 * crop result decodes, previews and encodes the image. One audio button moves between stopping a
 * recording, playing the saved file and stopping playback, chosen by the recording and playing
 * flags, while countdown and playback timers re-post themselves on a Handler every second. Send
 * stops any active recording and passes position, text, encoded image and audio path to
 * EventReporter.
 */
package org.zenvevex.neshan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevia.core.MapPos;

import java.io.File;
import java.io.IOException;

import app.ui.base.BaseActivity;
import shared.app.core.data.report.EventReporter;
import app.ui.IconMenuAdapter;
import shared.app.core.utils.ImageUtils;
import app.util2.StringUtils;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.PopupMenuItem;

public class EventReportActivity extends BaseActivity {
    public ImageView imagePreview;
    public EditText descriptionInput;
    public TextView addView, sendView, recordTimeText;
    public ImageButton audioButton;

    /**
     * Built in initData from the "x" and "y" intent extras and sent unchanged with the report.
     */
    public MapPos mapPos;
    public MediaRecorder recorder;
    public MediaPlayer player;
    /**
     * The audio button reads these two flags to decide whether a click stops recording, starts
     * playback or stops playback.
     */
    public boolean recording = false, playing = false;

    /**
     * Set to 180 when recording starts, decremented once per tick by startCountdown, and set to -1
     * by stopRecording so that a pending tick does nothing.
     */
    public int countdownSeconds; // seconds left, recording is capped at 3 min
    /**
     * An empty imageData or audioPath means nothing is attached; an empty audioPath also makes
     * startPlayback record instead and makes startRecording create a file name. cameraImagePath
     * holds the capture path until the crop finishes, and imagePath holds the crop output.
     */
    public String imageData = "", audioPath = "", cameraImagePath = null, imagePath = null;


    @Override
    public void initListeners() {
        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        sendView.setOnClickListener(v -> {
            // The recorder is stopped and released before its output path is handed to the
            // reporter.
            if (recording) stopRecording();
            new EventReporter(this).report(mapPos, descriptionInput.getText().toString(), imageData, audioPath);
            Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
            finish();
        });
        addView.setOnClickListener(v -> {
            final ListPopupWindow lpw = new ListPopupWindow(this);
            ArrayAdapter<PopupMenuItem> adapter = new IconMenuAdapter(this);
            adapter.add(new PopupMenuItem(getString(R.string.image_from_camera), R.drawable.ic_camera_white_24dp));
            adapter.add(new PopupMenuItem(getString(R.string.image_from_gallery), R.drawable.ic_insert_photo_white_24dp));
            adapter.add(new PopupMenuItem(getString(R.string.record_audio), R.drawable.ic_mic_white_24dp));
            lpw.setAdapter(adapter);
            lpw.setAnchorView(addView);
            lpw.setModal(true);
            // Positions follow the order the items were added: 0 camera, 1 gallery, 2 record;
            // request codes 6001 and 6002 come back to onActivityResult.
            lpw.setOnItemClickListener((parent, view, position, id) -> {
                switch (position) {
                    case 0:
                        // The returned path is kept because the camera result is later cropped
                        // from this path and its intent data is never read.
                        cameraImagePath = ImageUtils.takeCameraPhoto(this, this, 6001);
                        break;
                    case 1:
                        ImageUtils.pickFromGallery(this, this, 6002);
                        break;
                    case 2:
                        requestRecordPermission();
                        break;
                }
                lpw.dismiss();
            });
            lpw.show();
        });
        audioButton.setOnClickListener(v -> {
            // A recording in progress is stopped first; otherwise the click toggles playback of
            // the saved file.
            if (recording)
                stopRecording();
            else if (!playing)
                startPlayback();
            else
                stopPlayback();
        });
    }

    public final void requestRecordPermission() {
        // On API 23 and later without RECORD_AUDIO, permission is requested with code 1000 and
        // recording starts from onRequestPermissionsResult once granted; when already granted or
        // below API 23, recording starts at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        1000);
            else startRecording();
        else startRecording();
    }

    public final void startPlayback() {
        // With no recording saved yet, the play action starts a recording instead.
        if (!StringUtils.isNotEmpty(audioPath)) {
            startRecording();
            return;
        }
        playing = true;
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_48dp));
        player = new MediaPlayer();
        try {
            player.setDataSource(audioPath);
            player.prepare();
            player.start();
            // On completion, stopPlayback resets the button to play and releases the player.
            player.setOnCompletionListener(mp -> stopPlayback());
            // Remaining milliseconds are cut to whole seconds, e.g. a 65400 ms clip at position 0
            // gives 65, shown as "01 : 05".
            updateTimeText((player.getDuration() - player.getCurrentPosition()) / 1000);
            startPlaybackTimer();
        } catch (IOException e) {
            // playback failure is ignored
        }
    }

    public final void stopPlayback() {
        playing = false;
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        updateTimeText((player.getDuration() - player.getCurrentPosition()) / 1000);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public final void startRecording() {
        // The file name is generated only once, so later recordings reuse the same path; any
        // existing file there is deleted first.
        if (!StringUtils.isNotEmpty(audioPath))
            audioPath = getCacheDir() + "/" + StringUtils.randomString(24) + ".mp3";
        File f = new File(audioPath);
        if (f.exists()) f.delete();
        if (recording) stopRecording();

        audioButton.setVisibility(View.VISIBLE);
        recordTimeText.setVisibility(View.VISIBLE);
        // A red tint marks recording mode; stopRecording switches it to green.
        audioButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red),
                PorterDuff.Mode.SRC_ATOP);
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_48dp));
        recording = true;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Records AMR narrowband audio from the microphone in a 3GPP container.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(audioPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            // prepare failed: release the recorder and leave recording mode
            recorder.release();
            recorder = null;
            recording = false;
            audioButton.setVisibility(View.GONE);
            recordTimeText.setVisibility(View.GONE);
            return;
        }
        recorder.start();
        // This 180 must match the one stopRecording subtracts from to get the elapsed time.
        countdownSeconds = 180;
        updateTimeText(countdownSeconds);
        startCountdown();
    }

    public final void startCountdown() {
        // Each call posts a single tick 1000 ms later; the tick calls startCountdown again while
        // seconds remain, stops recording when the count reaches 0, and ends the chain without
        // action once stopRecording has set it to -1.
        Handler h = new Handler();
        h.postDelayed(() -> {
            countdownSeconds--;
            if (countdownSeconds == 0)
                stopRecording();
            else if (countdownSeconds > 0) {
                updateTimeText(countdownSeconds);
                startCountdown();
            }
        }, 1000);
    }

    public final void startPlaybackTimer() {
        // Polls once a second while a player exists and has not reached its end; stopPlayback
        // nulls the player, which ends the chain.
        Handler h = new Handler();
        h.postDelayed(() -> {
            if (player != null && (player.getCurrentPosition() < player.getDuration())) {
                updateTimeText((player.getDuration() - player.getCurrentPosition()) / 1000);
                startPlaybackTimer();
            }
        }, 1000);
    }

    @SuppressLint("DefaultLocale")
    public final void updateTimeText(int seconds) {
        // Shows minutes and seconds, e.g. 125 becomes "02 : 05".
        recordTimeText.setText(String.format("%02d : %02d", seconds / 60, seconds % 60));
    }

    public final void stopRecording() {
        audioButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.green),
                PorterDuff.Mode.SRC_ATOP);
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        recording = false;
        // Elapsed time is 180 minus the seconds left, e.g. stopping with 140 left shows "00 : 40",
        // and an automatic stop at 0 shows "03 : 00".
        int recordedSeconds = 180 - countdownSeconds;
        // With -1 a countdown tick still pending matches neither branch, so it neither stops again
        // nor re-posts.
        countdownSeconds = -1;
        updateTimeText(recordedSeconds);
        // The recorder can be null here when no recording has started, so stop and release run
        // only when one exists.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void initData() {
        // The launching intent must carry an extras bundle; these coordinates become the reported
        // position.
        mapPos = new MapPos(getIntent().getExtras().getDouble("x"),
                getIntent().getExtras().getDouble("y"));
    }

    @Override
    public void initViews() {
        // The views found here are used by initListeners and initObservers, so those must run
        // after this method.
        setContentView(R.layout.activity_event_report);
        descriptionInput = findViewById(R.id.etText);
        imagePreview = findViewById(R.id.ivImage);
        audioButton = findViewById(R.id.ibAudio);
        recordTimeText = findViewById(R.id.tvTime);
        sendView = findViewById(R.id.tvSend);
        addView = findViewById(R.id.tvAdd);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving any earlier image in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6002) {
                // The gallery result is sent to crop with code 6003, and imagePath names the crop
                // output.
                if (data != null)
                    imagePath = ImageUtils.cropGalleryImage(this, this, data, 6003);
            } else if (requestCode == 6001) {
                // The camera result is cropped from the path stored when the capture was launched.
                imagePath = ImageUtils.cropCameraImage(this, this, cameraImagePath, 6003);
            } else if (requestCode == 6003) {
                // The crop result is decoded from imagePath; a null bitmap leaves the preview and
                // imageData unchanged.
                Bitmap bm = BitmapFactory.decodeFile(imagePath);
                if (bm != null) {
                    imagePreview.setVisibility(View.VISIBLE);
                    imagePreview.setImageBitmap(bm);
                    // The encoded bitmap is what the send button reports as the image.
                    imageData = ImageUtils.encodeBitmap(this, bm);
                }
                try {
                    // The temporary camera file is removed after cropping; when the image came
                    // from the gallery, cameraImagePath can be null and the resulting exception is
                    // caught and printed.
                    new File(cameraImagePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1000 matches requestRecordPermission; a denied or empty result does nothing.
        if (requestCode == 1000 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startRecording();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends an active recording so the recorder is stopped and released.
        if (recording) stopRecording();
    }

    @Override
    public void initObservers() {
        // Tints the first compound drawable of the send view with the theme colour.
        sendView.getCompoundDrawables()[0].mutate().setColorFilter(
                getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }
}

/*
 * Process-wide setup: declares crash-report settings through the CrashReportConfig annotation,
 * binds SessionManager to a DatabaseSource, then starts ACRA.
 */
package org.zenvevex.map.traffic.mashadNew;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.zenvevex.neshan.traffic.mashhad.R;

import unnamed.CrashReportConfig;
import unnamed.DatabaseSource;
import unnamed.SessionManager;

@CrashReportConfig(
        toastText = R.string.crash_toast_text,
        mailTo = "",
        reportUrl = "http://bugs.crashreports.example/report.php",
        mode = ReportingInteractionMode.DIALOG,
        commentPromptRes = R.string.crash_dialog_comment_prompt,
        iconRes = android.R.drawable.ic_dialog_info,
        okToastRes = R.string.crash_dialog_ok_toast,
        dialogTextRes = R.string.crash_dialog_text,
        dialogTitleRes = R.string.crash_dialog_title
)
public class MashhadApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used here, so the source does not hold an activity;
        // MainActivity.onReady later sets it again.
        SessionManager.setSource(DatabaseSource.get(this.getApplicationContext()));
        ACRA.init(this);
    }
}

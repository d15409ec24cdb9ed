/*
 * Reads the e-mail and password and sends them as a login request through ApiClient. A token
 * answer queues and runs the confirm-token job, then closes the screen. Any failure re-enables the
 * form and shows a message.
 */
package org.zenvevex.neshan.activities.drawers;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import app.data.saved.JobManager;
import app.ui.base.BaseActivity;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * Logs the user into an account by e-mail and password; started by
 * ActivityLauncher.startLoginActivity (drawer header, registration dialog, "choose a password").
 * The server answers with the account's login token, which the confirm-token job hands back to
 * the server for this device and stores once it is accepted; the profile is then fetched.
 */
public class LoginActivity extends BaseActivity {

    public EditText emailText;
    public EditText passwordText;
    public View submitButton;
    public ProgressBar progressBar;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_login);
        emailText = findViewById(R.id.etEmail);
        passwordText = findViewById(R.id.etPassword);
        submitButton = findViewById(R.id.tvSubmit);
        progressBar = findViewById(R.id.pbLoad);
    }

    @Override
    public void initObservers() {
        findViewById(R.id.ibBack).setOnClickListener(v -> finish());
        submitButton.setOnClickListener(v -> login());
    }

    /**
     * resName is set to res, the same key onLoginResponse reads the answer from.
     */
    public final Map<String, String> buildLoginParams(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "login");
        params.put("email", email);
        params.put("password", password);
        params.put("resName", "res");
        return params;
    }

    public final void login() {
        // Only the e-mail is trimmed; spaces in the password are kept as typed.
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();
        // If either field is empty, a message is shown and no request is sent.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_fields_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled while the request is in flight; both callbacks turn it back on
        // and hide the progress bar.
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.request(buildLoginParams(email, password), this::onLoginResponse, this::onLoginError);
    }

    /**
     * The answer is {"res": {"error": 0, "data": {"token": ...}}}; any other error code is a
     * wrong e-mail or password.
     */
    private void onLoginResponse(JSONObject response) {
        progressBar.setVisibility(View.GONE);
        submitButton.setEnabled(true);
        try {
            JSONObject res = response.getJSONObject("res");
            // A nonzero error code and a malformed answer both fall through to the login_error
            // message below.
            if (res.getInt("error") == 0) {
                JobManager jobManager = new JobManager(this);
                jobManager.confirmToken(res.getJSONObject("data").getString("token"));
                // The token is queued as a job and the jobs run at once; the screen closes right
                // after without waiting for them.
                jobManager.runJobs();
                Toast.makeText(this, R.string.login_done, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
    }

    /**
     * A network or server failure, told apart from wrong credentials by its own message.
     */
    private void onLoginError(Exception error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        submitButton.setEnabled(true);
        Toast.makeText(this, R.string.server_access_error, Toast.LENGTH_LONG).show();
    }
}

/*
 * Checks that a queued job survives a failed send and goes out on the next run. setUp unzips the
 * shipped database, stores a login token and starts a MockWebServer, then points the ApiClient
 * base URL property at it. The server's dispatcher answers by the form body and by the serverDown
 * flag. The test queues a DeletePoint job through JobManager and runs
 * JobSendingService.onHandleIntent twice, first with the server down and then with it up. After
 * each run it idles the main looper and counts the rows in the jobs table.
 */
package app.data.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.services.JobSendingService;

import api.ApiClient;
import app.util2.FileUtils;
import database.DatabaseHelper;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The job queue: a job that JobManager queues and JobSendingService fails to send stays in the
 * jobs table for the next run, which sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobQueueTest {

    private MockWebServer server;
    private Context context;
    /** While set, the server fails every request with 503. */
    private volatile boolean serverDown;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
        // commit() writes synchronously, so the token is stored before the service runs.
        context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("loginToken", "token-9").commit();
        server = new MockWebServer();
        // The job's answer is keyed by the resName it sent; other requests of the service (server
        // commands, packs) get an error.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reading a clone leaves the recorded body unread, so takeJobRequest can read it
                // again.
                String form = request.getBody().clone().readUtf8();
                if (serverDown)
                    return new MockResponse().setResponseCode(503);
                if (form.contains("method=DeletePoint"))
                    return new MockResponse().setBody("{\"res0\":{\"error\":0,\"data\":{}}}");
                // Every other request gets 404, so only the job's request can succeed.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        server.shutdown();
    }

    private int countJobs() throws Exception {
        try (Connection connection = DatabaseHelper.getConnection(context)) {
            ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM jobs");
            rs.next();
            // COUNT(*) always yields exactly one row; next() only moves the cursor onto it.
            return rs.getInt(1);
        }
    }

    @Test
    public void aJobTheServerFailsStaysQueuedForTheNextRun() throws Exception {
        // This queues one job that deletes point 1, so the jobs table now holds one row.
        new JobManager(context).deletePoint(1);
        serverDown = true;
        // Calling onHandleIntent directly runs the service's work on the test thread instead of
        // waiting for a worker.
        Robolectric.buildService(JobSendingService.class).create().get().onHandleIntent(new Intent());
        // Waiting for the DeletePoint request means the failed send has happened before the job
        // count is checked.
        takeJobRequest();
        // the failure is handled on the main thread, and the job is kept
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The 503 left the job in the table for the next run.
        assertEquals(1, countJobs());

        serverDown = false;
        Robolectric.buildService(JobSendingService.class).create().get().onHandleIntent(new Intent());
        takeJobRequest();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, because the job is removed only after the response's
        // callback runs on the main looper.
        while (countJobs() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, countJobs());
    }

    /** The next request that sends the job, past the service's other requests. */
    private RecordedRequest takeJobRequest() throws InterruptedException {
        RecordedRequest sent;
        do {
            // Each wait is bounded at 10 seconds; a null means no request arrived, and the assert
            // fails with its message.
            sent = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("the job was not sent", sent);
            // a copy: the server's dispatcher may still be reading the same body
        } while (!sent.getBody().clone().readUtf8().contains("method=DeletePoint"));
        return sent;
    }
}

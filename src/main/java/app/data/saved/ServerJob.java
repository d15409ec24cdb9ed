/*
 * Adapts BaseRequest for jobs that make their own REST call. The token-taking execute used by
 * runJobs is final, drops the token and forwards to execute(JobManager). buildParams, handleError
 * and handleSuccess are final and throw UnsupportedOperationException, so subclasses cannot use
 * the parameter-map path.
 */
package app.data.saved;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base for jobs that call the REST API client directly instead of sending a parameter map.
 */
public abstract class ServerJob extends BaseRequest {

	public ServerJob(Context context, int id) {
		super(context, id);
	}

	/**
	 * Implementations must remove their own row with jobManager.deleteJob on success; otherwise
	 * the job runs again on every runJobs.
	 */
	public abstract void execute(JobManager jobManager);

	@Override
	public final void execute(int token, JobManager jobManager) {
		execute(jobManager);
	}


	@Override
	public final Map<String, String> buildParams(int token) {
		throw new UnsupportedOperationException("this method remove from Rest webservice");
	}

	@Override
	public final boolean handleError(int errorCode, JSONObject json) {
		throw new UnsupportedOperationException("this method remove from Rest webservice");
	}

	@Override
	public final boolean handleSuccess(JSONObject response) {
		throw new UnsupportedOperationException("this method remove from Rest webservice");
	}

}

/*
 * Queues outgoing server work as rows in a local "jobs" table and replays it later. Each public
 * request method builds a BaseRequest subclass, hands it to insertJob to store its serialize()
 * text with the JobType name and a timestamp, and returns the in-memory task. runJobs reads up to
 * 100 rows back through loadJobs, which rebuilds each task with its row id through a type switch
 * and parseResponse, then starts each one with a running token. The shown ServerJob subclasses
 * call deleteJob on their own row once the server reply counts as success. The synchronized
 * methods share this instance's lock, while jobTypes is static and shared by all instances.
 */
package app.data.saved;

import android.content.Context;

import com.rallevia.core.MapPos;

import app.data.recent.PointStore;
import app.model2.Review;
import database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class JobManager {

	/**
	 * Constants are stored by name in the type column and read back with valueOf, so renaming one
	 * makes existing rows throw IllegalArgumentException in loadJobs, where that row is skipped.
	 */
	public enum JobType {
		addPoint, Validate, Register, EditPoint, ViewPoint, DontKnow, Violation, DeletePoint, confirmToken, PointErrorReport, RoadErrorReport, addEvent, LOGOUT, pointComment, pointImage, CrowdReport
	}

	// Job id -> job type of every job read from the database.
	public static ConcurrentHashMap<Integer, String> jobTypes = new ConcurrentHashMap<>();

	/**
	 * Passed to every task and to DatabaseHelper.getConnection for each database call.
	 */
	public final Context context;

	public JobManager(Context context) {
		this.context = context;
	}

	/**
	 * Queues the job through addPointWithList with no position list; the caller gets null rather
	 * than the task.
	 */
	public BaseRequest addPoint(int pointId) {
		addPointWithList(pointId, null);
		return null;
	}

	/**
	 * Request id 0 is used because insertJob does not read back the generated row id; only tasks
	 * rebuilt by loadJobs carry their real row id.
	 */
	public BaseRequest crowdReport(String token, MapPos snappedLocation, MapPos location, int carId, float speed, long time) {
		GpsReportTask task = new GpsReportTask(context, 0, token, snappedLocation, location, carId, speed, time);
		try {
			insertJob(task, JobType.CrowdReport);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest addPointWithList(int pointId, List<String> positions) {
		AddPointTask task = new AddPointTask(context, 0, pointId, positions);
		try {
			insertJob(task, JobType.addPoint);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest confirmToken(String token) {
		ConfirmTokenTask task = new ConfirmTokenTask(context, 0, token);
		try {
			insertJob(task, JobType.confirmToken);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest deletePoint(int pointId) {
		DeletePointTask task = new DeletePointTask(context, 0, pointId);
		try {
			insertJob(task, JobType.DeletePoint);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * After queueing, marks the point in PointStore with -1; validate writes 1 for the same field.
	 */
	public BaseRequest dontKnow(int pointId) {
		PointCheckTask task = new PointCheckTask(context, 0, pointId);
		try {
			insertJob(task, JobType.DontKnow);
			PointStore localPointStore = new PointStore(context);
			localPointStore.setValidate(pointId, -1);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest editPoint(int pointId, int speedLimit) {
		EditPointTask task = new EditPointTask(context, 0, pointId, speedLimit);
		try {
			insertJob(task, JobType.EditPoint);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Nothing is queued and null is returned when PointStore.tryLockPoint returns false for the
	 * point.
	 */
	public BaseRequest viewPoint(int pointId) {
		try {
			PointStore ls = new PointStore(context);
			if (ls.tryLockPoint(pointId)) {
				ViewPointJob task = new ViewPointJob(context, 0, pointId);
				insertJob(task, JobType.ViewPoint);
				return task;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest logout() {
		LogoutJob task = new LogoutJob(context, 0);
		try {
			insertJob(task, JobType.LOGOUT);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public BaseRequest pointErrorReport(int pointId, int type, String description, String imagePath) {
		PointErrorReportJob task = new PointErrorReportJob(context, 0, pointId, type, description, imagePath);
		try {
			insertJob(task, JobType.PointErrorReport);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest pointImage(int pointId, String imagePath) {
		PointImageJob task = new PointImageJob(context, 0, pointId, imagePath);
		try {
			insertJob(task, JobType.pointImage);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest register(String cityId) {
		RegisterJob task = new RegisterJob(context, 0, cityId);
		try {
			insertJob(task, JobType.Register);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest roadErrorReport(Review road) {
		RoadErrorReportJob task = new RoadErrorReportJob(context, 0, road);
		try {
			insertJob(task, JobType.RoadErrorReport);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The local flag is set to 1 whatever valid is, so validate(7, false) still writes 1 for point
	 * 7.
	 */
	public BaseRequest validate(int pointId, boolean valid) {
		ValidatePointRequest task = new ValidatePointRequest(context, 0, pointId, valid);
		try {
			insertJob(task, JobType.Validate);
			PointStore localPointStore = new PointStore(context);
			localPointStore.setValidate(pointId, 1);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseRequest violation(int pointId) {
		CheckViolationRequest task = new CheckViolationRequest(context, 0, pointId);
		try {
			insertJob(task, JobType.Violation);
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds every stored addPoint task, compares its getPointId() with localId and deletes all
	 * matches in one deleteJobs call. Example: rows 4 and 9 both parse to point 12, so localId 12
	 * deletes ids 4 and 9 and returns true. A row that fails to parse throws out of the method and
	 * ends the scan.
	 */
	public synchronized boolean deleteAddPointJobs(int localId) throws SQLException, JSONException {
		List<Integer> list = new ArrayList<>();
		Connection con = DatabaseHelper.getConnection(context);
		PreparedStatement ps = con.prepareStatement("SELECT data,id FROM jobs WHERE type=?");
		ps.setString(1, JobType.addPoint.toString());
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String data = rs.getString(1);
			int jobId = rs.getInt(2);
			// The placeholder point id 0 and null positions are overwritten by parseResponse on
			// the next line.
			AddPointTask task = new AddPointTask(context, jobId, 0, null);
			task.parseResponse(data);
			if (task.getPointId() == localId) {
				list.add(task.getRequestId());
			}
		}
		if (list.size() > 0) {
			deleteJobs(list);
			return true;
		}
		return false;
	}

	/**
	 * Tokens run 0, 1, 2 and so on in load order. ServerJob tasks only enqueue their calls, so
	 * their rows stay in the table until their callbacks delete them.
	 */
	public synchronized void runJobs() {
		List<BaseRequest> jobs = loadJobs();

		int requestToken = 0;
		for (BaseRequest r : jobs) {
			r.execute(requestToken, this);
			requestToken++;
		}
	}

	/**
	 * At most 100 rows are read, with no ORDER BY, so the database decides which rows come back
	 * and in what order. A row that fails, such as one with an unknown type or bad data, is logged
	 * and skipped. A connection failure yields an empty list.
	 */
	public final List<BaseRequest> loadJobs() {
		List<BaseRequest> list = new ArrayList<>();
		try {
			Connection con = DatabaseHelper.getConnection(context);

			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT type,data,id FROM jobs LIMIT 100");
			while (rs.next()) {
				try {
					String type = rs.getString(1);
					String data = rs.getString(2);
					int jobId = rs.getInt(3);
					// Only the first type seen for an id is recorded. PointImageJob removes its
					// entry again from its callbacks.
					if (!jobTypes.containsKey(jobId))
						jobTypes.put(jobId, type);
					BaseRequest job = null;
					switch (JobType.valueOf(type)) {
					case addEvent:
						job = new DescriptionPoint(context, jobId, null, null, null, null);
						break;
					case addPoint:
						job = new AddPointTask(context, jobId, 0, null);
						break;
					case EditPoint:
						job = new EditPointTask(context, jobId, 0, 0);
						break;
					case Register:
						job = new RegisterJob(context, jobId, null);
						break;
					case Validate:
						job = new ValidatePointRequest(context, jobId, 0, false);
						break;
					case ViewPoint:
						job = new ViewPointJob(context, jobId, 0);
						break;
					case DontKnow:
						job = new PointCheckTask(context, jobId, 0);
						break;
					case Violation:
						job = new CheckViolationRequest(context, jobId, 0);
						break;
					case DeletePoint:
						job = new DeletePointTask(context, jobId, 0);
						break;
					case confirmToken:
						job = new ConfirmTokenTask(context, jobId, null);
						break;
					case PointErrorReport:
						job = new PointErrorReportJob(context, jobId, 0, 0, null, null);
						break;
					case RoadErrorReport:
						job = new RoadErrorReportJob(context, jobId, null);
						break;
					case LOGOUT:
						job = new LogoutJob(context, jobId);
						break;
					case pointComment:
						job = new RateJob(context, jobId, 0, null, 0);
						break;
					case pointImage:
						job = new PointImageJob(context, jobId, 0, null);
						break;
					case CrowdReport:
						job = new GpsReportTask(context, jobId, null, null, null, 0, 0, 0);
						break;
					}
					// Every constructor above gets placeholder arguments; this call restores the
					// real fields from the stored data.
					job.parseResponse(data);

					list.add(job);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Removes a single row. Task callbacks use it after a successful reply; a SQLException is
	 * logged and not rethrown.
	 */
	public void deleteJob(int id) {
		try {
			Connection con = DatabaseHelper.getConnection(context);

			PreparedStatement st = con.prepareStatement("DELETE FROM jobs WHERE id =?");
			st.setInt(1, id);
			st.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the ids with commas between them and deletes them in one statement. Example: [4, 9,
	 * 15] becomes "DELETE FROM jobs WHERE id in (4,9,15)". The ids are ints, so only digits,
	 * commas and minus signs reach the SQL.
	 */
	public final void deleteJobs(List<Integer> list) {
		StringBuilder temp = new StringBuilder();
		// Despite its name, this flag becomes true after the first id is written, so a comma goes
		// only before the second and later ids.
		boolean first = false;
		for (int id : list) {
			if (first)
				temp.append(',');
			else
				first = true;
			temp.append(id);
		}
		String sql = String.format(Locale.US, "DELETE FROM jobs WHERE id in (%s)", temp.toString());
		try {
			Connection con = DatabaseHelper.getConnection(context);

			Statement st = con.createStatement();
			st.execute(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parameters are bound by index: 1 is the type name, 2 the serialized data, 3 the current
	 * time. Any failure, including a JSONException from serialize, is printed here and not
	 * rethrown.
	 */
	public final synchronized void insertJob(BaseRequest job, JobType type) {
		try {
			Connection con = DatabaseHelper.getConnection(context);

			PreparedStatement st = con.prepareStatement("insert into jobs (type,data,date) VALUES ( ?,?,?)");
			st.setString(2, job.serialize());
			st.setString(1, type.toString());
			st.setTimestamp(3, new Timestamp(new Date().getTime()));
			st.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

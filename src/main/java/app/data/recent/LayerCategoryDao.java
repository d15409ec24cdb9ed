/*
 * Deletes and inserts rows of LAYERS_CATEGORIES, the table that links a layer id to a category id
 * with an order and an optional start and end date. The nested LayerCategory holds one such row,
 * and its fromJson builds it from a JSON object, turning missing dates into the string "null".
 * insert reads that sentinel to decide which date columns to write, so objects passed to insert
 * should come from fromJson or have both dates set to a real string or to "null".
 */
package app.data.recent;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;

import database.DatabaseHelper;

public class LayerCategoryDao implements PointCallback {
	public final Connection connection;

	public LayerCategoryDao(Context context) {
		this.connection = DatabaseHelper.getConnection(context);
	}

	/**
	 * Both ids must match, so only the one link between that layer and that category is removed.
	 */
	public void delete(int layerId, int categoryId) throws SQLException {
		PreparedStatement statement = connection
				.prepareStatement("DELETE FROM LAYERS_CATEGORIES WHERE LAYER_ID=? and CATEGORY_ID=?");
		statement.setInt(1, layerId);
		statement.setInt(2, categoryId);
		statement.execute();
		statement.close();
	}

	/**
	 * Builds the column list and the placeholder list from the same two checks, so they always
	 * have the same length. Example: start date set and end date "null" gives
	 * (LAYER_ID,CATEGORY_ID,`ORDER`,START_DATE) VALUES (?,?,?,?). A date that is Java null rather
	 * than the string makes equals throw NullPointerException before any SQL runs.
	 */
	public void insert(LayerCategory lc) throws SQLException {
		// Absent dates come as the string "null" and are left out of the statement
		String query = "insert INTO LAYERS_CATEGORIES (LAYER_ID,CATEGORY_ID,`ORDER`";
		if (!lc.getStartDate().equals("null"))
			query += ",START_DATE";
		if (!lc.getEndDate().equals("null"))
			query += ",END_DATE";
		query += ") VALUES (?,?,?";
		if (!lc.getStartDate().equals("null"))
			query += ",?";
		if (!lc.getEndDate().equals("null"))
			query += ",?";
		query +=")";
		PreparedStatement statement = connection.prepareStatement(query);
		statement.setInt(1, lc.getLayerId());
		statement.setInt(2, lc.getCategoryId());
		statement.setInt(3, lc.getOrder());
		// The three fixed values take indexes 1 to 3. index moves on only after a start date is
		// bound, so the end date lands at 5 when both dates are present and at 4 when it is the
		// only one.
		int index = 4;
		if (!lc.getStartDate().equals("null"))
			statement.setString(index++, lc.getStartDate());
		if (!lc.getEndDate().equals("null"))
			statement.setString(index, lc.getEndDate());
		statement.execute();
		statement.close();
	}

	public static class LayerCategory {
		public int layerId;
		public int categoryId;
		public int order;
		public String startDate;
		public String endDate;

		public int getCategoryId() {
			return categoryId;
		}

		public String getEndDate() {
			return endDate;
		}

		public int getLayerId() {
			return layerId;
		}

		public int getOrder() {
			return order;
		}

		public String getStartDate() {
			return startDate;
		}

		public void setCategoryId(int categoryId) {
			this.categoryId = categoryId;
		}

		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}

		public void setLayerId(int layerId) {
			this.layerId = layerId;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}

		/**
		 * A missing date counts as absent ("null"). Any other missing key stops parsing at that
		 * field, and the partly filled object is still returned.
		 */
		public static LayerCategory fromJson(JSONObject jCategory) {
			LayerCategory category = new LayerCategory();
			try {
				category.setLayerId(jCategory.getInt("layer_id"));
				category.setCategoryId(jCategory.getInt("category_id"));
				category.setOrder(jCategory.getInt("order"));
				// optString with the fallback "null" turns a missing date into the same sentinel
				// insert checks, so a missing date never stops parsing.
				category.setStartDate(jCategory.optString("start_date", "null"));
				category.setEndDate(jCategory.optString("end_date", "null"));
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			return category;
		}

		@Override
		public String toString() {
			return "Category{" +
					"layerId=" + layerId +
					", categoryId=" + categoryId +
					", order=" + order +
					", startDate='" + startDate + '\'' +
					", endDate='" + endDate + '\'' +
					'}';
		}
	}
}

/*
 * Deletes, inserts and updates rows of the CATEGORY table through one JDBC connection that the
 * constructor takes from DatabaseHelper. Each method prepares one statement, binds its arguments
 * by position, executes it and reads nothing back.
 */
package app.data.recent;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import database.DatabaseHelper;

public class CategoryDao implements PointCallback {
	/**
	 * Shared by every call on this object and never closed here, so its lifetime is left to
	 * DatabaseHelper and the caller.
	 */
	public final Connection connection;

	public CategoryDao(Context context) {
		this.connection = DatabaseHelper.getConnection(context);
	}

	public void delete(int id) throws SQLException {
		// Each method closes its statement after executing it.
		PreparedStatement statement = connection.prepareStatement("DELETE FROM CATEGORY WHERE id=?");
		statement.setInt(1, id);
		statement.execute();
		statement.close();
	}

	public void insert(int id, String title, int order, boolean isMain) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO CATEGORY (id,name,`order`,is_main) VALUES (?,?,?,?)");
		statement.setInt(1, id);
		statement.setString(2, title);
		statement.setInt(3, order);
		statement.setBoolean(4, isMain);
		statement.execute();
		statement.close();
	}

	public void update(int id, String title, int order, boolean isMain) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(
				"UPDATE CATEGORY SET name=?2,`order`=?3,is_main=?4 WHERE id=?1");
		statement.setInt(1, id);
		statement.setString(2, title);
		statement.setInt(3, order);
		statement.setBoolean(4, isMain);
		statement.execute();
		statement.close();
	}
}

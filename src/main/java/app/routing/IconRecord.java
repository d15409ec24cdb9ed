/*
 * Holds one map icon row: the constructor copies the x and y columns and the icontype, iconcolor
 * and title columns through the setters, and the getters return them unchanged.
 */
package app.routing;

import java.sql.ResultSet;
import java.sql.SQLException;

public class IconRecord {

	public double x, y;
	public String iconType, iconColor, title;

	/**
	 * Needs all five columns on the current row; a missing column makes the ResultSet throw
	 * SQLException.
	 */
	public IconRecord(ResultSet rs) throws SQLException {
		this.setX(rs.getDouble("x"));
		this.setY(rs.getDouble("y"));
		this.setIconType(rs.getString("icontype"));
		this.setIconColor(rs.getString("iconcolor"));
		this.setTitle(rs.getString("title"));
	}

	public String getIconColor() {
		return iconColor;
	}

	public String getTitle() {
		return title;
	}

	public String getIconType() {
		return iconType;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setIconColor(String iconColor) {
		this.iconColor = iconColor;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIconType(String iconType) {
		this.iconType = iconType;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

}

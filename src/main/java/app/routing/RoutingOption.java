/*
 * Holds the Android resource ids and routing type for one selectable routing mode.
 * RoutingUtils.loadRoutingOptions builds one for each usable entry of the routing types array, and
 * readers get the values back through the getters.
 */
package app.routing;

public class RoutingOption {

	public int iconRes, iconSelectedRes, colorRes, titleRes, optionsTextsRes, optionsDefaultsRes;
	public RoutingUtils.RoutingType type;
	/**
	 * Holds the id of a boolean resource rather than the boolean itself, so it must be resolved
	 * through Resources to read the setting.
	 */
	public int selectionModeCheckedRes;
	public boolean hasOptions;

	public RoutingOption(int iconResID, int iconSelectedResID, int colorResID, int titleResID, int optionsTextsRes, int optionsDefaultsRes, RoutingUtils.RoutingType type, int selectionModeCheckedRes, boolean hasOptions) {
		this.iconRes = iconResID;
		this.iconSelectedRes = iconSelectedResID;
		this.titleRes = titleResID;
		this.colorRes = colorResID;
		this.optionsTextsRes = optionsTextsRes;
		this.optionsDefaultsRes = optionsDefaultsRes;
		this.type = type;
		this.selectionModeCheckedRes = selectionModeCheckedRes;
		this.hasOptions = hasOptions;
	}

	public int getSelectionModeCheckedRes() {
		return selectionModeCheckedRes;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public int getIconSelectedRes() {
		return iconSelectedRes;
	}

	public RoutingUtils.RoutingType getType() {
		return type;
	}

	public int getOptionsTextsRes() {
		return optionsTextsRes;
	}

	public int getOptionsDefaultsRes() {
		return optionsDefaultsRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getColorRes() {
		return colorRes;
	}

	public boolean hasOptions() {
		return hasOptions;
	}
}

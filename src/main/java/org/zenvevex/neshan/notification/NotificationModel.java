/*
 * Lists the notification layout styles; bigimage and custom are deprecated.
 */
package org.zenvevex.neshan.notification;

public enum NotificationModel {
	normal,
	bigtext,

	@Deprecated
	bigimage,
	@Deprecated
	custom
}

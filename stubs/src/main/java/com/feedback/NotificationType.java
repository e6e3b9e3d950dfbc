/*
 * Stand-in for the Umeng feedback SDK's NotificationType: the one value this app passes.
 */
package com.feedback;

public enum NotificationType {
	AlertDialog
}

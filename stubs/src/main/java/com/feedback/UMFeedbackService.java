/*
 * Stand-in for the Umeng feedback SDK's UMFeedbackService: part of an analytics service, so a
 * plain no-op here.
 */
package com.feedback;

import android.content.Context;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}

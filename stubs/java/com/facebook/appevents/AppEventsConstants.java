// Stand-in for the Facebook SDK's app events, an ad-analytics service that is not here.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
}

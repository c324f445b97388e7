// Stand-in for the app's in-app browser plugin: only the member that MainActivity calls.
// It keeps the ad filters that the start downloads; it opens no browser and filters nothing.
package org.apache.cordova.inappbrowser;

public class InAppBrowser
{
    public static String ads_filters;

    public static void set_ads_filters(String filters)
    {
        ads_filters = filters;
    }
}

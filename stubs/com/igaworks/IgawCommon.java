// Stand-in for IgaWorks' ad-attribution SDK (an ad service this build cannot use).
package com.igaworks;

import android.app.Application;

public class IgawCommon {
    public static void autoSessionTracking(Application application) {
    }
}

/*
 * Sets Build.VERSION.RELEASE to 7.1.2 before XYApplication's onCreate runs, so that code already
 * sees this release.
 */
package com.lorretra.installer;

import org.robolectric.shadows.ShadowBuild;

/** The app on an Android 7.1.2 emulator image: the device reports that release. */
public class TestApp extends XYApplication {
    @Override
    public void onCreate() {
        ShadowBuild.setVersionRelease("7.1.2");
        super.onCreate();
    }
}

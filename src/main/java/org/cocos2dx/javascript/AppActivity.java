/*
 * A launcher activity whose only work on creation, after the platform's own setup, is passing
 * itself to ULGetDeviceId.initDevicesId.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: starts the device ID's initialisation, whose result
 * ULGetDeviceId.getUserId() hands out. The game engine's own activity is not part of this project.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ULGetDeviceId.initDevicesId(this);
    }
}

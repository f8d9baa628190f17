/*
 * Launcher activity that loads the SDK settings, starts NorroViaManager with the cloud save, rank
 * list and sign-in modules in that order, and relays pause, resume and destroy to it.
 */
package com.calronia.gameapp.game70;

import android.app.Activity;
import android.os.Bundle;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;
import cn.norrovia.module.sdk.ULCloudStorage;
import cn.norrovia.module.sdk.ULRankList;
import stub.SignInStub;

/**
 * The launcher: starts the SDK with its modules and forwards the activity's life to it.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config is loaded first, so it is in place when each module's onInitModule runs.
        ULConfig.init(this);
        NorroViaManager.init(this, new ULCloudStorage(), new ULRankList(), new SignInStub());
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorroViaManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorroViaManager.onResume();
    }

    @Override
    protected void onDestroy() {
        // The modules are disposed before the activity runs its own teardown.
        NorroViaManager.onDestroy();
        super.onDestroy();
    }
}

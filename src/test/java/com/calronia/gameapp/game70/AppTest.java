package com.calronia.gameapp.game70;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.norrovia.base.NorroViaManager;
import stub.SignInStub;
import stub.StubServers;

/** Starts the stand-in servers and the app, and plays the game's part through NorroViaManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final List<JsonObject> messages = new ArrayList<>();
    protected ActivityController<MainActivity> app;
    private HttpServer servers;

    @Before
    public void startServers() throws Exception {
        servers = StubServers.start();
        SignInStub.setAccount("player-1");
    }

    @After
    public void stopServers() {
        servers.stop(0);
    }

    /** Launches MainActivity as Android does, the game listening to the SDK. */
    protected void launch() {
        messages.clear();
        NorroViaManager.setGameListener(message -> messages.add(JsonObject.readFrom(message)));
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends a game command, then waits for the SDK's message named answer. */
    protected JsonObject call(String cmd, JsonObject data, String answer) {
        NorroViaManager.callJsonAPI(new JsonObject().add("cmd", cmd).add("data", data).toString());
        return await(answer);
    }

    protected JsonObject await(String cmd) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JsonObject message : messages) {
                if (cmd.equals(message.getString("cmd", ""))) {
                    messages.remove(message);
                    return message.get("data").asObject();
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("no " + cmd + " in " + messages);
        return null;
    }
}

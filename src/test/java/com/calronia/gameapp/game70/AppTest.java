package com.calronia.gameapp.game70;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.norrovia.base.NorroViaManager;
import stub.SignInStub;
import stub.StubServers;

/** Starts the stand-in servers and the app, and plays the game's part through NorroViaManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final List<JsonObject> messages = new ArrayList<>();
    protected ActivityController<MainActivity> app;
    protected HttpServer servers;

    @Before
    public void startServers() throws Exception {
        servers = StubServers.start();
        SignInStub.setAccount("player-1");
    }

    @After
    public void stopServers() {
        servers.stop(0);
    }

    /** Replaces the stand-in server under path with one that always gives this answer. */
    protected void answerAlways(String path, byte[] body) {
        servers.removeContext(path);
        servers.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Launches MainActivity as Android does, the game listening to the SDK. */
    protected void launch() {
        messages.clear();
        NorroViaManager.setGameListener(message -> messages.add(JsonObject.readFrom(message)));
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches the app on a new install: no storage left from an earlier one. */
    protected void freshInstall() {
        storage().edit().clear().commit();
        launch();
    }

    protected SharedPreferences storage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("norrovia_storage", 0);
    }

    /** An object of key, value pairs. */
    protected static JsonObject json(String... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add(pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /** Sends a game command through NorroViaManager. */
    protected static void send(String cmd, JsonObject data) {
        NorroViaManager.callJsonAPI(new JsonObject().add("cmd", cmd).add("data", data).toString());
    }

    /** Sends a game command, then waits for the SDK's message named answer. */
    protected JsonObject call(String cmd, JsonObject data, String answer) {
        send(cmd, data);
        return await(answer);
    }

    protected JsonObject await(String cmd) {
        final JsonObject[] found = new JsonObject[1];
        awaitTrue(() -> {
            for (JsonObject message : messages) {
                if (cmd.equals(message.getString("cmd", ""))) {
                    messages.remove(message);
                    found[0] = message.get("data").asObject();
                    return true;
                }
            }
            return false;
        }, "no " + cmd + " in " + messages);
        return found[0];
    }

    /** Runs the UI thread for a while, as other threads work. */
    protected void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        awaitTrue(() -> System.currentTimeMillis() >= end, "");
    }

    /** Runs the UI thread while other threads work, until the condition holds. */
    protected void awaitTrue(BooleanSupplier condition, String failure) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail(failure);
    }
}

package com.calronia.gameapp.game70;

import org.junit.Test;

import cn.norrovia.base.NorroViaManager;

/**
 * Not a test: the README's hand run. Launches the app with the stand-in servers, plays the game's
 * part by sending the command in -Dcmd (JSON) and prints every message the SDK answers.
 */
public class Example extends AppTest {
    @Test
    public void run() {
        launch();
        NorroViaManager.setGameListener(message -> System.out.println("game got: " + message));
        String cmd = System.getProperty("cmd", "{\"cmd\":\"/c/getUserCloudStorage\",\"data\":{\"userData\":\"demo\"}}");
        System.out.println("game sends: " + cmd);
        NorroViaManager.callJsonAPI(cmd);
        idleFor(3000);
    }
}

/*
 * Launches the app and checks one round trip. A /c/getRankInfo for the unmapped rank id "none"
 * must come back on its result command with code 0 and the game's userData "u" echoed. The support
 * flags must also report user cloud storage.
 */
package com.calronia.gameapp.game70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;

import cn.norrovia.base.NorroViaManager;

public class StartTest extends AppTest {
    @Test
    public void commandReachesModulesAndAnswerReachesGame() {
        launch();
        JsonObject answer = call("/c/getRankInfo", new JsonObject().add("rankId", "none").add("userData", "u"), "/c/getRankInfoResult");
        assertEquals(0, answer.getInt("code", -1));
        assertEquals("u", answer.getString("userData", ""));
        assertTrue(NorroViaManager.getSupportFlags().getBoolean("isSupportUserCloudStorage", false));
    }
}

/*
 * Tests ULCloudStorage through game commands and SDK messages on the setup from AppTest. Each test
 * starts from a new install or a relaunch, drives get and set, and checks the answers, the save
 * under SAVE_KEY in app storage, and what a later install of the same account fetches. Accounts
 * change through SignInStub, settings through ULConfig plus an eventOnCopUpdate dispatch, and
 * server failures through stopping or replacing the test servers.
 */
package com.calronia.gameapp.game70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;
import cn.norrovia.module.sdk.ULCloudStorage;
import event.bus.core.EventBus;
import stub.SignInStub;
import stub.StubServers;

public class CloudStorageTest extends AppTest {
    /**
     * Storage key of the local save; its JSON text holds the content, the version and the openId,
     * among others.
     */
    private static final String SAVE_KEY = "NORROVIA_CloudStorage";

    private JsonObject get(String... pairs) {
        return call("/c/getUserCloudStorage", json(pairs), "/c/getUserCloudStorageResult");
    }

    private JsonObject set(String data, String immediately) {
        return call("/c/setUserCloudStorage", json("data", data, "immediately", immediately), "/c/setUserCloudStorageResult");
    }

    /**
     * Throws when nothing is stored under the key, since empty text is not JSON.
     */
    private JsonObject localSave() {
        return JsonObject.readFrom(storage().getString(SAVE_KEY, ""));
    }

    /** An install of the account that has uploaded content to the server. */
    private void uploadFromAnInstall(String content) {
        // The get comes first, as in each test that uploads; the immediate set must answer code 1,
        // so the content is on the server for later installs.
        freshInstall();
        get();
        assertEquals(1, set(content, "1").getInt("code", 0));
    }

    /** Asks for the save, which stops at a dialog. */
    private void getUntilDialog() {
        // Uses send rather than call, because the answer waits for a dialog button; awaitTrue
        // keeps the UI thread running so the dialog can appear.
        send("/c/getUserCloudStorage", new JsonObject());
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "no dialog");
    }

    private void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // performClick runs the button's listener; the check then makes sure the click also closed
        // the dialog.
        dialog.getButton(button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startMovesTheV7SaveToTheNewKey() {
        // A save stored under the older key before the first launch.
        storage().edit().putString("CloudStorage_Key_70_1", "{\"content\":\"v7 progress\",\"version\":3}").commit();
        launch();
        // The old key is expected to hold empty text rather than be gone, since a removed key
        // would give the null default.
        assertEquals("", storage().getString("CloudStorage_Key_70_1", null));
        // The content is expected both in the new local save and in the first get's answer.
        assertEquals("v7 progress", localSave().getString("content", ""));
        assertEquals("v7 progress", get().getString("data", ""));
    }

    @Test
    public void saveSetOnOneInstallComesBackOnAFreshOneOfTheSameAccountOnly() {
        freshInstall();
        // The first get on a fresh install is expected to give code 1, bService true, the userData
        // sent echoed back, and empty data, as nothing was saved yet.
        JsonObject first = get("userData", "u1");
        assertEquals(1, first.getInt("code", 0));
        assertTrue(first.getBoolean("bService", false));
        assertEquals("u1", first.getString("userData", ""));
        assertEquals("", first.getString("data", null));
        assertEquals("立即上传，设置成功", set("level 9", "1").getString("msg", ""));

        // A second fresh install of the same account fetches the uploaded content, while a fresh
        // install of player-2 gets empty data.
        freshInstall();
        assertEquals("level 9", get().getString("data", ""));
        SignInStub.setAccount("player-2");
        freshInstall();
        assertEquals("", get().getString("data", null));
    }

    @Test
    public void setWithoutImmediatelyOnlyStoresLocally() {
        freshInstall();
        // With immediately 0, the answer is code 1 and the local save holds the content at version
        // 1.
        JsonObject answer = set("level 2", "0");
        assertEquals(1, answer.getInt("code", 0));
        assertEquals("设置成功", answer.getString("msg", ""));
        assertEquals("level 2", localSave().getString("content", ""));
        assertEquals(1, localSave().getInt("version", 0));
    }

    @Test
    public void anotherPlayersSaveByChannelUidLeavesOwnUploadsWorking() {
        // player-1 uploads; player-2, on a new install, then reads that save in two ways: by get
        // with channelUid, which echoes the channelUid back, and by the ByChannelUid command. An
        // empty channelUid answers code 0 with a message, and player-2's own upload still answers
        // code 1 afterwards.
        uploadFromAnInstall("friend's save");
        SignInStub.setAccount("player-2");
        freshInstall();
        get();
        JsonObject viaGet = get("channelUid", "player-1");
        assertEquals("player-1", viaGet.getString("channelUid", ""));
        assertEquals("friend's save", viaGet.getString("data", ""));
        JsonObject byUid = call("/c/getUserCloudStorageByChannelUid", json("channelUid", "player-1"), "/c/getUserCloudStorageByChannelUidResult");
        assertEquals("friend's save", byUid.getString("data", ""));
        JsonObject empty = call("/c/getUserCloudStorageByChannelUid", json("channelUid", ""), "/c/getUserCloudStorageByChannelUidResult");
        assertEquals(0, empty.getInt("code", 1));
        assertEquals("channelUid不能为空", empty.getString("msg", ""));
        assertEquals(1, set("own save", "1").getInt("code", 0));
    }

    @Test
    public void anUploadTheServerRefusesAnswersCode0() {
        freshInstall();
        get();
        // Here player-1 fetches by its own channelUid before uploading, and the immediate upload
        // after that is expected to answer with the failure message.
        call("/c/getUserCloudStorageByChannelUid", json("channelUid", "player-1"), "/c/getUserCloudStorageByChannelUidResult");
        assertEquals("立即上传，设置失败", set("stale token", "1").getString("msg", ""));
    }

    @Test
    public void userLoginHoldsUploadsBackUntilItsSyncThenCoversLocalStorageEvenAfterAnSdkSignIn() {
        // After a server upload, a new install sends userLogin and then a set. The first message
        // expected is coverLocalStorage with the server content, and once it is taken nothing else
        // has arrived, so the set has had no answer yet. A set after that answers code 1.
        uploadFromAnInstall("server progress");
        freshInstall();
        send("/c/userLogin", new JsonObject());
        send("/c/setUserCloudStorage", json("data", "held back"));
        assertEquals("server progress", await("/c/coverLocalStorage").getString("data", ""));
        assertTrue(messages.isEmpty());
        assertEquals(1, set("after sync", "0").getInt("code", 0));

        // The same coverLocalStorage is expected when the SDK signs out after a get and userLogin
        // follows.
        freshInstall();
        get();
        SignInStub.signOut();
        send("/c/userLogin", new JsonObject());
        assertEquals("server progress", await("/c/coverLocalStorage").getString("data", ""));
    }

    @Test
    public void changedSaveIsUploadedWithVersionRaisedByOneOnPauseResumeTimerAndDispose() {
        // Each upload of a changed save is expected to raise the version by one: 1 after the first
        // set, 2 on pause, 3 on resume, 4 on the settings event and 5 on destroy.
        freshInstall();
        get();
        set("on pause", "0");
        app.pause();
        assertEquals(2, localSave().getInt("version", 0));
        // idleFor gives each upload time to finish before the next change.
        idleFor(300);
        set("on resume", "0");
        app.resume();
        assertEquals(3, localSave().getInt("version", 0));
        idleFor(300);
        set("on timer", "0");
        EventBus.getInstance().dispatch("eventOnCopUpdate", null);
        // The upload on the event runs on another thread, so the test waits for version 4 instead
        // of checking at once.
        awaitTrue(() -> localSave().getInt("version", 0) == 4, "no upload on the timer");
        idleFor(300);
        // A pause with no change since the last upload leaves the version at 4.
        app.pause();
        assertEquals(4, localSave().getInt("version", 0));
        set("on dispose", "0");
        // Stop and then destroy, as Android does; destroy reaches NorroViaManager.onDestroy and so
        // each module's onDisposeModule.
        app.stop().destroy();
        assertEquals(5, localSave().getInt("version", 0));
        idleFor(300);

        // A new install fetching the last content shows that the upload on destroy reached the
        // server.
        freshInstall();
        assertEquals("on dispose", get().getString("data", ""));
    }

    @Test
    public void aSaveSetWhileAnUploadIsOnTheWayIsUploadedAfterIt() {
        freshInstall();
        get();
        // The first set uploads at once and is sent without waiting; the local second set is
        // answered while the first upload may still be running.
        send("/c/setUserCloudStorage", json("data", "first", "immediately", "1"));
        set("second", "0");
        // The first set's success answer arrives later; the pause then uploads the second content,
        // which a new install fetches.
        assertEquals("立即上传，设置成功", await("/c/setUserCloudStorageResult").getString("msg", ""));
        app.pause();
        idleFor(300);

        freshInstall();
        assertEquals("second", get().getString("data", ""));
    }

    /**
     * The server holds player-1's upload, and a new install sets other content locally before any
     * get, so the get meets two different saves and stops at the dialog.
     */
    private void conflict() {
        uploadFromAnInstall("server progress");
        freshInstall();
        set("local progress", "0");
        getUntilDialog();
    }

    @Test
    public void conflictKeepLocalUploadsItAboveBothVersions() {
        conflict();
        // The positive button keeps the local content: the get answers with it, the local save is
        // at version 3, above both saves' versions, and a new install fetches it.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("local progress", await("/c/getUserCloudStorageResult").getString("data", ""));
        assertEquals(3, localSave().getInt("version", 0));
        freshInstall();
        assertEquals("local progress", get().getString("data", ""));
    }

    @Test
    public void conflictTakeServerUsesTheServerSave() {
        conflict();
        // The negative button puts the server content into the get answer and into the local save.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("server progress", await("/c/getUserCloudStorageResult").getString("data", ""));
        assertEquals("server progress", localSave().getString("content", ""));
    }

    /**
     * player-2 has a server save and player-1 keeps local progress; the account then turns into
     * player-2 and the app relaunches without wiping storage, so the get meets a save of another
     * openId and shows a dialog.
     */
    private void newAccount() {
        SignInStub.setAccount("player-2");
        uploadFromAnInstall("player-2 save");
        SignInStub.setAccount("player-1");
        freshInstall();
        get();
        set("player-1 progress", "0");
        SignInStub.setAccount("player-2");
        launch();
        getUntilDialog();
    }

    @Test
    public void newAccountContinueWipesLocalAndSyncsTheNewAccount() {
        newAccount();
        // Continuing syncs player-2's save and writes player-2 as the local save's openId.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("player-2 save", await("/c/getUserCloudStorageResult").getString("data", ""));
        assertEquals("player-2", localSave().getString("openId", ""));
    }

    @Test
    public void newAccountExitKeepsTheOldOpenIdAndExits() {
        newAccount();
        // Exiting keeps player-1 as the openId along with the local content, and finishes the
        // activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("player-1", NorroViaManager.getOpenId());
        assertTrue(app.get().isFinishing());
        assertEquals("player-1 progress", localSave().getString("content", ""));
    }

    @Test
    public void loginOutResetsTheSyncStateAndTheLocalSave() {
        freshInstall();
        get();
        set("progress", "0");
        // An SDK sign-out is expected to send loginOutResult with code 1 and clear the local
        // content; with no account, a get answers bService false.
        SignInStub.signOut();
        assertEquals(1, await("/c/loginOutResult").getInt("code", 0));
        assertEquals("", localSave().getString("content", null));
        SignInStub.setAccount("");
        assertFalse(get().getBoolean("bService", true));
    }

    @Test
    public void copUpdateRereadsTheSettings() {
        freshInstall();
        // Changes the setting in the loaded config; the event makes the module read the settings
        // again, and mode 0 then answers bService false.
        ULConfig.getConfig().set("i_sdk_cloud_storage_mode", 0);
        EventBus.getInstance().dispatch("eventOnCopUpdate", null);
        assertFalse(get().getBoolean("bService", true));
    }

    @Test
    public void withoutSecretTheLocalSaveAnswersWithoutServiceAndAForcedSyncFails() throws Exception {
        freshInstall();
        set("local progress", "0");
        // Reflection sets ULCloudStorage's private static field secret to empty text; set(null,
        // ...) works because the field is static.
        Field secret = ULCloudStorage.class.getDeclaredField("secret");
        secret.setAccessible(true);
        secret.set(null, "");
        // The get still answers code 1 with the local content, but with bService false.
        JsonObject answer = get();
        assertEquals(1, answer.getInt("code", 0));
        assertFalse(answer.getBoolean("bService", true));
        assertEquals("local progress", answer.getString("data", ""));
        // Once force_sync_successfully is 1 and reread, the same get answers with a failure
        // message.
        ULConfig.getConfig().set("i_sdk_cloud_storage_force_sync_successfully", 1);
        EventBus.getInstance().dispatch("eventOnCopUpdate", null);
        assertEquals("获取失败", get().getString("msg", ""));
    }

    @Test
    public void aTruncatedServerAnswerFailsTheSyncAndTheFetchInsteadOfPassingAsNoSave() {
        freshInstall();
        // Every answer from /cloudsave/ becomes these three bytes; both the sync and the fetch by
        // channelUid are expected to fail rather than be taken as no save.
        answerAlways("/cloudsave/", new byte[]{1, 9, 0});
        assertFalse(get().getBoolean("bService", true));
        JsonObject byUid = call("/c/getUserCloudStorageByChannelUid", json("channelUid", "player-2"), "/c/getUserCloudStorageByChannelUidResult");
        assertEquals(0, byUid.getInt("code", 1));
    }

    @Test
    public void afterMaxFailCountFailedSyncsNoSyncIsTried() throws Exception {
        freshInstall();
        // With max_failCount at 1 and the servers stopped, the first get's sync fails. The servers
        // are then restarted and stored in the field so stopServers stops them, yet the next get
        // still answers bService false, since no sync is tried.
        ULConfig.getConfig().set("i_sdk_cloud_storage_max_failCount", 1);
        EventBus.getInstance().dispatch("eventOnCopUpdate", null);
        servers.stop(0);
        assertFalse(get().getBoolean("bService", true));
        servers = StubServers.start();
        assertFalse(get().getBoolean("bService", true));
    }
}

/*
 * Runs the game through GameTest's steps with "kv" commands and checks the lines the game printed.
 * A caller signed the same way as the game can set, get and test keys. A caller signed otherwise
 * cannot read the stored value, and its write leaves that value unchanged. The task form delivers
 * its result on the main thread.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import static org.junit.Assert.assertTrue;

import com.ralnevan.android.GameTest;

import host.DevicePackageManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The shared key-value store: another app binds the game's service; the game's own lookup. */
@Config(shadows = DevicePackageManager.class)
public class SharedKeyValueStoreTest extends GameTest {

    private void expectPrinted(String text) {
        // Appending the newline means the text matches only where it ends a printed line. The
        // failure message carries the whole output.
        assertTrue("not printed: " + text + "\n" + game.printed(), game.printed().contains(text + "\n"));
    }

    @Test
    public void sameSignerSetsAndGetsAfterBindingAgain() throws Exception {
        steps("kv set greeting hello", "kv get greeting", "kv has greeting", "kv has farewell");
        expectPrinted("caller (same) gets \"hello\"");
        expectPrinted("caller (same) has greeting: true");
        expectPrinted("caller (same) has farewell: false");
    }

    @Test
    public void otherSignerGetsAnEmptyValueAndItsWriteIsDropped() throws Exception {
        steps("kv set greeting hello", "kv get greeting other", "kv has greeting other", "kv set greeting stolen other", "kv get greeting");
        expectPrinted("caller (other) gets \"value\"");
        expectPrinted("caller (other) has greeting: false");
        expectPrinted("caller (same) gets \"hello\"");
    }

    @Test
    public void taskDeliversOnTheMainThread() throws Exception {
        steps("kv set greeting hello", "kv task greeting");
        expectPrinted("task delivers greeting: \"hello\" (hasContent true) on the main thread: true");
    }
}

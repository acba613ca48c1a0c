/*
 * Covers SaveGameManager's static helpers: the JSON of the coin count, the local copy in
 * SharedPreferences, and the parsing that accepts only a JSON object.
 */
package org.garlebex.google.billing.savegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveGameManagerTest {

    @Test
    public void writeJsonAndToBytesCarryTheCoins() {
        SaveGameManager.coinNum = 12;
        // writeJson reads coinNum, and toBytes gives the bytes of saveInfo, so its result must be
        // stored there first.
        SaveGameManager.saveInfo = SaveGameManager.writeJson();
        assertEquals("{\"coinNum\":12}", SaveGameManager.saveInfo);
        assertEquals("{\"coinNum\":12}", new String(SaveGameManager.toBytes()));
    }

    @Test
    public void localSaveKeepsTheTextUnderTheGameName() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("saves", Context.MODE_PRIVATE);
        SaveGameManager.saveLocalData(preferences, "game", "{\"coinNum\":3}");
        // saveInfo is nulled first so that only loadLocalData can put the text back into it.
        SaveGameManager.saveInfo = null;
        SaveGameManager.loadLocalData(preferences, "game");
        assertEquals("{\"coinNum\":3}", preferences.getString("game", null));
        assertEquals("{\"coinNum\":3}", SaveGameManager.saveInfo);
    }

    @Test
    public void onlyAJsonObjectComesBack() {
        // loadFromJson returns a JSON object's text unchanged; an array or blank text gives null.
        assertEquals("{\"coinNum\":3}", SaveGameManager.loadFromJson("{\"coinNum\":3}"));
        assertEquals("{\"a\":1}", SaveGameManager.byteToStr("{\"a\":1}".getBytes()));
        assertNull(SaveGameManager.loadFromJson("[1,2]"));
        assertNull(SaveGameManager.loadFromJson("  "));
        // byteToStr gives null both for null bytes and for text that isn't a JSON object.
        assertNull(SaveGameManager.byteToStr(null));
        assertNull(SaveGameManager.byteToStr("oops".getBytes()));
    }
}

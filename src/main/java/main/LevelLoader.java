/*
 * Loads one stage: loadLevel reads its tile map and returns the view and camera to the origin,
 * while loadScripts joins the built-in script entries with the stage's two script files into
 * GameState.scriptData and then sizes SceneView's pool to it.
 */
package main;

import app.game.ResourceLoader;
import app.game.TileMap;

// Responsible for loading the map and scripts for a given stage level.
public final class LevelLoader {
    /**
     * Starts at 28, the number of 11-short entries in builtIn; a 55-short first file makes it 28 +
     * 5 - 1 = 32, that file's last entry index. Nothing here resets it, so repeated calls
     * accumulate.
     */
    public static int lastPlace = 28;
    
    // Loads the tile map using the provided stage index and resets the view.
    public static void loadLevel(int stageId) {
        String mapPath = "/m_date/p" + stageId + ".DAT";
        TileMap.loadMap(mapPath);

        // Zeroed after loading so a new stage never inherits the previous stage's scroll position.
        GameState.viewX = 0;
        GameState.viewY = 0;
        SceneView.cameraX = 0;
        SceneView.cameraY = 0;
        SceneView.resetCameraBounds();
    }

    // Builds the script array from the built-in entries followed by the two script files.
    public static void loadScripts(int stageId) {
        short[] builtIn = {
            0, 0, 36, 0, 0, 0, 0, 67, 179, 0, 100, 1, 0, 36, 0, 0, 0, 0, 96, 179, 0, 100, 2, 0, 36, 0, 0, 0, 0, 67, 210, 0, 100, 3, 0, 36, 0, 0, 0, 0, 96, 210, 0, 100, 4, 0, 
            36, 0, 0, 0, 0, 67, 241, 0, 100, 0, 0, 36, 0, 0, 0, 0, 96, 241, 0, 100, 0, 0, 36, 0, 0, 0, 0, 67, 272, 0, 100, 0, 0, 36, 0, 0, 0, 0, 96, 272, 0, 100, 
            12, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 13, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 14, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 15, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 
            16, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 17, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 18, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 
            0, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 0, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 0, 0, 4, 0, 0, 0, 0, 458, 320, 0, 100, 20, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 
            21, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 
            0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100, 
            0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 100
        };

        // A null result from either load is treated below as an empty file.
        short[] places = ResourceLoader.loadShortArray("/Script1/m_script" + stageId + ".bin");
        short[] extras = ResourceLoader.loadShortArray("/Script2/script" + stageId + ".bin");

        int placesLen = 0;
        if (places != null) {
            placesLen = places.length;
            // Integer division drops a partial trailing entry, and a file under 11 shorts gives
            // -1.
            int addedPlaces = (placesLen / GameState.scriptEntrySize) - 1;
            lastPlace += addedPlaces;
        }

        int extrasLen = 0;
        if (extras != null) {
            extrasLen = extras.length;
        }

        // Sized to fit exactly, laid out as builtIn, then places, then extras.
        GameState.scriptData = new short[builtIn.length + placesLen + extrasLen];
        System.arraycopy(builtIn, 0, GameState.scriptData, 0, builtIn.length);
        if (placesLen > 0) {
            System.arraycopy(places, 0, GameState.scriptData, builtIn.length, placesLen);
        }
        if (extrasLen > 0) {
            System.arraycopy(extras, 0, GameState.scriptData, builtIn.length + placesLen, extrasLen);
        }

        // Runs only after scriptData is complete; the pool is sized in shorts, not entries.
        SceneView.initPool(GameState.scriptData.length);
        SceneView.releaseInactive();
    }
}

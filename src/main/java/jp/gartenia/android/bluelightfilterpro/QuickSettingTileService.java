/*
 * Keeps a quick-settings tile in step with the dousatyuu preference and hands taps to
 * OnOffService, which performs the actual toggle. onStartCommand, onTileAdded and the listening
 * callbacks all redraw the tile from the stored flag and treat a missing flag as off.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {

    private SharedPreferences prefs = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try{

            // OnOffService starts this class directly after a toggle. Outside a tile listening
            // session getQsTile() can return null, and then nothing is drawn; the service stops
            // itself right after each redraw.
            Tile tile = getQsTile();

            if (tile != null) {

                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

                if (prefs.getBoolean("dousatyuu", false)) {
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                }

            }


        }catch(Exception e){
            e.getStackTrace();
        }

        stopSelf();
        return START_STICKY;

    }




    @Override
    public void onTileAdded() {
        Log.d("seit", "onTileAdded is called");

        refreshTile();

    }

    @Override
    public void onTileRemoved() {
        Log.d("seit", "onTileRemoved is called");

    }

    @Override
    public void onStartListening() {
        Log.d("seit", "onStartListening is called");

        refreshTile();

    }

    @Override
    public void onStopListening() {
        Log.d("seit", "onStopListening is called");

        refreshTile();

    }

    /**
     * Same rule as onStartCommand: ACTIVE when dousatyuu is true, INACTIVE when it is false or
     * missing.
     */
    public void refreshTile(){

        try{

            Tile tile = getQsTile();

            if(tile != null){
                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                if(prefs.getBoolean("dousatyuu",false)){
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();
                }else{
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                }
            }


        }catch(Exception e){
            e.getStackTrace();
        }

    }

    @Override
    public void onClick() {


        try{

            Tile tile = getQsTile();

            if(tile != null){
                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                // Shows the state the toggle is about to produce before OnOffService runs, so a
                // stored true, or a missing flag (default true here), is drawn as INACTIVE. This
                // matches OnOffService, which also treats a missing flag as on. If that service
                // skips the toggle because accessibility is off, the tile keeps this state until
                // the next refresh redraws it from the unchanged flag.
                if(!prefs.getBoolean("dousatyuu",true)){
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();
                }else{
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                }

                Intent intent = new Intent(getApplicationContext(), OnOffService.class);

                startService(intent);
            }


        }catch(Exception e){
            e.getStackTrace();
        }




    }




}

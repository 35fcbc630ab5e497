/*
 * Shows a rating prompt with two buttons. Both store reviewzumi as true and close the screen, so
 * the prompt counts as answered whichever one is chosen. The second button first opens the app's
 * store listing through a market URI. The back key is ignored, so a button press is the only way
 * out.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {

    LinearLayout firstLayout = null;
    LinearLayout secondLayout = null;


    LayoutRipple laterButton = null;
    LayoutRipple rateButton = null;




    private SharedPreferences prefs = null;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{

            // requestWindowFeature has to run before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.review);
            // The listeners below capture this field, so it must be set before either button can
            // be pressed.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            laterButton = (LayoutRipple)findViewById(R.id.button1);
            rateButton = (LayoutRipple)findViewById(R.id.button2);
            firstLayout = (LinearLayout)findViewById(R.id.layout1);


            secondLayout = (LinearLayout)findViewById(R.id.layout2);



            laterButton.setRippleSpeed(120);
            rateButton.setRippleSpeed(120);



            laterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // The later button still sets reviewzumi, so declining is recorded the same
                    // way as rating.
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi",true);
                    editor.apply();

                    finish();


                }
            });


            rateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi",true);
                    editor.apply();


                    // If no app handles the market URI, startActivity throws; the catch lets the
                    // activity still finish, and the flag has already been stored.
                    try {
                        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.bluelightfilterpro");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goToMarket);
                    }catch (Exception e){
                        e.getStackTrace();
                    }

                    finish();


                }
            });


        }catch (Exception e){
            e.getStackTrace();
        }




    }


    @Override
    public void onBackPressed() {
        // Do nothing when back button pressed
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();


    }



    @Override
    public void onResume() {
        super.onResume();

    }





    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

}

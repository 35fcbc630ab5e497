/*
 * Support screen with four ripple buttons: share the app's store link through a chooser, open a
 * publisher search in the store, start an email prefilled with device details, and close. Each
 * click posts its action to a main-thread Handler and runs it 200 ms later rather than at once.
 * finish() is overridden so the screen closes without a transition animation.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;

public class SupportActivity extends FragmentActivity {

    /**
     * Static, so it outlives the activity and keeps the last version read; getAppVersion both
     * writes it and returns it.
     */
    static String appVersion;

    String deviceInfo = null;

    private SharedPreferences prefs = null;

    MaterialRippleLayout shareButton;
    MaterialRippleLayout marketButton;
    MaterialRippleLayout contactButton;
    MaterialRippleLayout closeButton;


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }


    /**
     * If the package lookup throws, the previous static value is returned, which stays null until
     * a lookup succeeds.
     */
    private static String getAppVersion(Context context) {
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return appVersion;
    }



    /**
     * Must run after setContentView so each findViewById finds its ripple view; if any step
     * throws, the catch skips the rest and the buttons after it get no listener.
     */
    public void initViews() {

        try{

            closeButton = (MaterialRippleLayout) findViewById(R.id.ripple0);
            shareButton = (MaterialRippleLayout) findViewById(R.id.ripple1);
            marketButton = (MaterialRippleLayout) findViewById(R.id.ripple2);
            contactButton = (MaterialRippleLayout) findViewById(R.id.ripple4);


            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            try{
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // The shared text is the app name, a newline, then the store
                                // listing URL.
                                intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=jp.gartenia.android.bluelightfilterpro");
                                intent.setType("text/plain");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te87)));

                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                    }, 200);
                }
            });


            marketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            try {
                                Uri uri = Uri.parse("market://search?q=pub:Example Studio");
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(goToMarket);
                                } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }, 200);

                }
            });




            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try{
                                // With SDK_INT 33 and version 1.2, the body is the te90 text, the
                                // model, then "\nAPI: 33\nApp Version: 1.2\n"; with a null version
                                // the App Version line is left out. EXTRA_TEXT then adds two more
                                // newlines.
                                appVersion = getAppVersion(getApplicationContext());
                                if(appVersion != null){
                                    deviceInfo = getString(R.string.te90) + Build.MODEL + "\nAPI: " +Build.VERSION.SDK_INT + "\nApp Version: " + appVersion + "\n";
                                }
                                if(appVersion == null){
                                    deviceInfo = getString(R.string.te90)+ Build.MODEL + "\nAPI: " +Build.VERSION.SDK_INT + "\n";
                                }
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT,deviceInfo+ "\n\n");
                                // The message/rfc822 type steers the chooser toward email apps.
                                intent.setType("message/rfc822");
                                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te91)));
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                    }, 200);

                }
            });

			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
							try{
								// Goes through the finish override above, so the screen closes
								// with no animation.
								finish();
						}catch (Exception e){
                            e.getStackTrace();
                        }
						}
                    }, 200); 

	}
});


			} catch (Exception e) {
            e.getStackTrace();
        }



    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, which is why it comes ahead of the try block.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {

			setContentView(R.layout.support_activity);


        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        initViews();
			

        } catch (Exception e) {
            e.getStackTrace();
        }



    }





    @Override
    public void onResume() {
        super.onResume();


    }


    @Override
    public void onStop() {
        super.onStop();

			}

    @Override
    public void onDestroy() {
        super.onDestroy();


    }


}

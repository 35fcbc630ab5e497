/*
 * Shows a settings screen with an on/off toggle stored as "app_betsu" and a choice of detection
 * method stored as "detect_by_accessibility" (true for the accessibility service, false for usage
 * access), both kept in the "app" shared preferences. Turning the toggle on checks the permission
 * for the chosen method and, when it is missing, shows a dialog that opens the matching system
 * settings page. The method-selection dialog sets "detect_kirikaemati1" or "detect_kirikaemati2"
 * before leaving for settings, and its onResume clears that flag on return and then either reverts
 * the choice or stops or starts DetectService. The activity's onResume forces "app_betsu" off when
 * the permission is missing, unless one of those flags is pending. The static appContext and
 * toggleImage are shared with the nested fragments and hasUsageStatsPermission, so onCreate and
 * initViews must have run before those are used.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;

import java.util.Iterator;

public class AppActivity  extends  FragmentActivity {
	
	 /**
	  * Set to the activity in onCreate. It is static so that hasUsageStatsPermission and the
	  * nested fragments can reach it, and the fragments build their AlertDialogs on it.
	  */
	 static Context appContext;
     /**
      * Assigned in onCreate and read by initViews, the toggle listener and onResume. It stays null
      * if an exception occurs in onCreate before it is assigned.
      */
     private SharedPreferences prefs = null;
     /**
      * Static, and replaced each time DetectSelectDialogFragment builds its dialog.
      */
     static	Dialog detectDialog ;
     /**
      * Result of the last isAccessibilityServiceEnabled call. The toggle listener calls that
      * method and then reads this field.
      */
     boolean  accessibilityEnabled = false;
    	 /**
    	  * Compared by substring against each enabled accessibility service entry in the
    	  * activity's own check.
    	  */
    	 String  packageName = "jp.gartenia.android.bluelightfilterpro";
 
    	/**
    	 * Lets the user pick accessibility or usage-access detection. The two radio images mirror
    	 * "detect_by_accessibility", and a choice whose permission is missing is only confirmed
    	 * after the trip to settings.
    	 */
    	@SuppressLint("ValidFragment")
    	public static class DetectSelectDialogFragment extends DialogFragment { 
  		 
   	    /**
   	     * Assigned in onCreateDialog, which the fragment lifecycle runs before onResume, so
   	     * onResume can read it.
   	     */
   	    private SharedPreferences  prefs; 
  		  android.widget.LinearLayout accessibilityOption;
  		  android.widget.LinearLayout usageOption;
  	     ImageView  accessibilityRadio;
  		  ImageView  usageRadio;
  		  android.widget.LinearLayout closeOption;
    	    /**
    	     * Reset to false at the start of every isAccessibilityServiceEnabled call, so it never
    	     * carries over a previous match.
    	     */
    	    boolean accessibilityFound   = false;
    		 @Override
             public void onResume (){
    			 super.onResume();
 					// Example: the user picked accessibility without the service enabled, so the
 					// method is now true and this flag is set. If the service is still off, the
 					// method is switched back to usage access and the radios are swapped. If it is
 					// on, DetectService is stopped.
 					if(prefs.getBoolean("detect_kirikaemati1", false) == true){
 					     SharedPreferences.Editor flagEditor = 	  prefs.edit();
 						 flagEditor.putBoolean("detect_kirikaemati1", false)  ;
 						flagEditor.apply();
 						if( isAccessibilityServiceEnabled() == false){
 						     SharedPreferences.Editor editor = 	  prefs.edit();
 						     editor.putBoolean("detect_by_accessibility",false)  ;
 							editor.apply();
 							accessibilityRadio.setImageResource(R.mipmap.radio_off);
 							usageRadio.setImageResource(R.mipmap.radio_on);
 						}else{
 							getActivity().stopService((new Intent(getActivity().getApplicationContext(), DetectService.class)));
 						 }
 					}
 					// Mirror of the block above for usage access. If the permission is still
 					// missing, the method reverts to accessibility. Otherwise DetectService
 					// starts, but only when "app_betsu" is on, and a missing key counts as on
 					// here.
 					if(prefs.getBoolean("detect_kirikaemati2", false) == true){
 					     SharedPreferences.Editor flagEditor = 	  prefs.edit();
 						 flagEditor.putBoolean("detect_kirikaemati2", false)  ;
 						flagEditor.apply();
 						if( AppActivity.hasUsageStatsPermission() == false){
 						     SharedPreferences.Editor editor = 	  prefs.edit();
 						     editor.putBoolean("detect_by_accessibility",true)  ;
 							editor.apply();
 							accessibilityRadio.setImageResource(R.mipmap.radio_on);
 							usageRadio.setImageResource(R.mipmap.radio_off);
 						}else{
 							 if ( prefs.getBoolean("app_betsu", true) == true)
 							 { 
 							    getActivity().startService((new Intent(getActivity().getApplicationContext(), DetectService.class)));
 						     }
 						 }
 					}
    		 }
    		 
  		 
  		 public   @Override
  		  Dialog onCreateDialog(Bundle savedInstanceState) { 
  			     // Opens the same "app" preferences file the activity uses, so the flags written
  			     // here are the ones the activity's onResume reads.
  			     prefs = getActivity().getSharedPreferences("app",Context.MODE_MULTI_PROCESS);
  			     // requestFeature must come before setContentView, or the window throws. The
  			     // transparent background lets the layout draw its own frame.
  			     detectDialog = new Dialog(getActivity()); 
  		    	 detectDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
  		 	     detectDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		         detectDialog.setContentView(R.layout.dialog_detect_select) ;
  		         detectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  		     	 
  		         accessibilityOption = (android.widget.LinearLayout) detectDialog.findViewById(R.id.select1);
  		         usageOption = (android.widget.LinearLayout) detectDialog.findViewById(R.id.select2);
  		          accessibilityRadio  = (ImageView) detectDialog.findViewById(R.id.select1_img);
  		          usageRadio  = (ImageView) detectDialog.findViewById(R.id.select2_img);
  		          closeOption = (android.widget.LinearLayout) detectDialog.findViewById(R.id.select4);
  		          // The two checks cover both values. A missing key counts as true, so on first
  		          // use the accessibility radio is shown as selected.
  		          if(prefs.getBoolean("detect_by_accessibility", true) == true){
    		        	accessibilityRadio.setImageResource(R.mipmap.radio_on);
    		            usageRadio.setImageResource(R.mipmap.radio_off);
  		          }
    		          if(prefs.getBoolean("detect_by_accessibility", true) == false){
    		          accessibilityRadio.setImageResource(R.mipmap.radio_off);
    		          usageRadio.setImageResource(R.mipmap.radio_on);
  		          }
    		 	     // Chooses accessibility detection.
    		 	     accessibilityOption.setOnClickListener(new View.OnClickListener(){
      			  		  public   @Override  void onClick(View v) {
      				         // Without the enabled service, an explanation alert is shown. The
      				         // preference write, the flag and the move to accessibility settings
      				         // all happen in onDismiss, so they run however the alert is closed,
      				         // whether by its button or by back.
      				         if( isAccessibilityServiceEnabled() == false){
  				   				new AlertDialog.Builder(appContext).setTitle(getString(R.string.te30000))
  								.setMessage(getString(R.string.te24)+"\n\n"+getString(R.string.te25))
  								.setPositiveButton(getString(R.string.te901),null)
  								.setOnDismissListener(new DialogInterface.OnDismissListener(){
  									public @Override void onDismiss(DialogInterface dialog) {  
  										try{
  										     SharedPreferences.Editor editor = 	  prefs.edit();
    								   	     editor.putBoolean("detect_by_accessibility", true) ; 
              						   	     // Tells this fragment's onResume to verify the
              						   	     // service once the user returns from settings.
              						   	     editor.putBoolean("detect_kirikaemati1", true) ; 
  							   				 editor.apply() ;
  						   					accessibilityRadio.setImageResource(R.mipmap.radio_on);
    		 			  		            usageRadio.setImageResource(R.mipmap.radio_off);
    		 			  			        Intent intent = new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS);
    					   					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					   					startActivity(intent);
  								 
  										}catch(Exception e){
  			        	 					e.getStackTrace();
  	        	 					}   
  									}
  								}).create().show();
  						   }else{
     						     // The service is already enabled, so the switch is immediate.
     						     // DetectService is stopped because the accessibility path does
     						     // not use it here.
     						     SharedPreferences.Editor editor = 	  prefs.edit();
    								   	     editor.putBoolean("detect_by_accessibility", true) ; 
    								     editor.apply() ;
     					   					accessibilityRadio.setImageResource(R.mipmap.radio_on);
   		 			  		            usageRadio.setImageResource(R.mipmap.radio_off);
     						   try{
     							  getActivity().stopService((new Intent(getActivity().getApplicationContext(), DetectService.class)));
     						   }catch(Exception e){
    	        	 					e.getStackTrace();
    	        	 		       }  
        					   
    	        					   
  						   }
    			 	 } });
    		 	     // Chooses usage-access detection, following the same pattern as the
    		 	     // accessibility option but with "detect_kirikaemati2" and the usage access
    		 	     // settings page.
    		 	     usageOption.setOnClickListener(new View.OnClickListener(){
   			  		public     @Override @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)  void onClick(View v) {
   			   			 if( AppActivity.hasUsageStatsPermission() != true){
   			   				new AlertDialog.Builder(appContext).setTitle(getString(R.string.te30001))
								.setMessage(getString(R.string.te24)+"\n\n"+getString(R.string.te25))
								.setPositiveButton(getString(R.string.te901),null)
								.setOnDismissListener(new DialogInterface.OnDismissListener(){
									public @Override void onDismiss(DialogInterface dialog) {  
										try{
    								   	     SharedPreferences.Editor editor = 	  prefs.edit();
      								   	     editor.putBoolean("detect_by_accessibility", false) ; 
            						   	     editor.putBoolean("detect_kirikaemati2", true) ; 
  							   				 editor.apply() ;
  					   					    accessibilityRadio.setImageResource(R.mipmap.radio_off);
		 			  		                usageRadio.setImageResource(R.mipmap.radio_on);
		 			                        Intent intent = new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS);
					   					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					   					    startActivity(intent);
  										}catch(Exception e){
			        	 					e.getStackTrace();
	        	 					}   
  								}
  							}).create().show();
  						}else{
  						     // With the permission already granted, the method switches at once.
  						     // DetectService is started only if "app_betsu" is on, and a missing
  						     // key counts as on.
  						     SharedPreferences.Editor editor = 	  prefs.edit();
								   	     editor.putBoolean("detect_by_accessibility", false) ;
								     editor.apply() ;
	 					   					accessibilityRadio.setImageResource(R.mipmap.radio_off);
			 			  		            usageRadio.setImageResource(R.mipmap.radio_on);
	 		   		 					   try{
	 		   		 						 if ( prefs.getBoolean("app_betsu", true) == true)
											 { 
	 		   		 							getActivity().startService((new Intent(getActivity().getApplicationContext(), DetectService.class)));
											 }
	 		   		 			 	    }catch(Exception e){
	 							 			 e.getStackTrace();
	 							 		}
  			   		     } 
	    			 	 } });
    		 	  
    		 	     // Closes the dialog without changing any preference.
    		 	     closeOption.setOnClickListener(new View.OnClickListener(){
      			  		  public  @Override void onClick(View v) {
      				           dismiss();
    			 	 } });

    		 	     
    		 	    return detectDialog  ;
  		 	
  		 	 }
   		  	 /**
   		  	  * Returns true when accessibility is globally on (ACCESSIBILITY_ENABLED is 1, with 0
   		  	  * used when the setting is unset) and at least one entry of the colon-separated
   		  	  * ENABLED_ACCESSIBILITY_SERVICES contains this app's package name. Any exception
   		  	  * leaves the result false.
   		  	  */
   		  	 public boolean isAccessibilityServiceEnabled() {
   			 	     try{
   				            accessibilityFound = false;
   				            ContentResolver resolver = getActivity().getContentResolver();
   				            int enabled = Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
   		
   				            if (enabled == 1) {
   				                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
   		
   				                    // This setting is null when no service is enabled. It becomes
   				                    // an empty string, which gives the splitter no entries, so the
   				                    // result stays false.
   				                    String setting = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);  
   				                    if (setting == null) {
   				                            setting = "";
   				                    }
   		
   				                    splitter.setString(setting);
   				                    Iterator<String> iterator = splitter.iterator();
   		
   				                    while (iterator.hasNext()) {
   				                            String service = iterator.next();
   			    				            // The match is a substring match, so any component
   			    				            // whose name contains the package name counts. For
   			    				            // example,
   			    				            // "jp.gartenia.android.bluelightfilterpro/.Svc"
   			    				            // matches.
   			    				            if (service.contains(getActivity().getPackageName()) ) {
   			    				            	accessibilityFound = true;
   				                            }
   				                    }
   				            }
   			         }catch(Exception e){
		              e.getStackTrace();
 			         }
   				    return accessibilityFound;
   		   }
    		 	
    	}
    	/**
    	 * Shown when the toggle is turned on with accessibility detection while the service is not
    	 * enabled. It offers to close or to go to accessibility settings.
    	 */
    	@SuppressLint("ValidFragment")
    	public static class AccessibilityDialogFragment extends DialogFragment {  
     		 
    	     private SharedPreferences  prefs; 
    		 android.widget.TextView  closeButton;
    		 android.widget.TextView  goToSettingsButton;

    		 public @Override Dialog onCreateDialog(Bundle savedInstanceState) { 
    			     prefs = getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
    			 
    		    	 Dialog hDialog = new Dialog(getActivity()); 
    		    	 hDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		 	     hDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		         hDialog.setContentView(R.layout.dialog_user_hojyo_setsumei) ;
    		         hDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    		         try{
    		          // If either view is missing, the exception is caught and the dialog is
    		          // returned without listeners.
    		          closeButton  = (android.widget.TextView) hDialog.findViewById(R.id.dialog_button1);
    		          goToSettingsButton  = (android.widget.TextView) hDialog.findViewById(R.id.dialog_button2);

    		         
    		          closeButton.setOnClickListener(new View.OnClickListener(){
    		  		  public  @Override void onClick(View v) {
    		  			       	 dismiss();
    		  			 	        } });
    		      // Turns "app_betsu" on and shows the on-image before the user has enabled the
    		      // service. If the service is still off on return, the activity's onResume
    		      // switches the preference back off and refreshes the image, as long as no flag
    		      // is pending.
    		      goToSettingsButton.setOnClickListener(new View.OnClickListener(){
      		  		  public  @Override void onClick(View v) {
        					     SharedPreferences.Editor editor = 	 prefs.edit();
      								   	     editor.putBoolean("app_betsu", true) ;
  	   							   	    editor.apply() ;
  	   							 	// Relies on initViews having assigned the static toggleImage.
  	   							 	AppActivity.toggleImage.setImageResource(R.mipmap.onswitch);	
	        					       try{
	        					    	      Intent intent = new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS);
	        				   					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        				   					startActivity(intent);
    					   			        	}catch(Exception e){
    					   			        		e.getStackTrace();
    					   			        }
    					   			       	 dismiss();

      		  			 	        } });
    		         }catch(Exception e){
    		        	 e.getStackTrace();
    		         }

    		     	return hDialog;}  }
       	
       
    	@Override
   	   public  void finish() {
   		      super.finish();
   		      overridePendingTransition(0, 0);
   	    }
    	 
         @Override
         protected void onCreate( Bundle saveInstanceState) {
        	 super.onCreate(saveInstanceState);
     	     // Must precede setContentView, as with any window feature request.
     	     requestWindowFeature(Window.FEATURE_NO_TITLE);
     	 	 try{  
             setContentView(R.layout.app_activity);
            
         	  prefs =   getSharedPreferences("app", Context.MODE_MULTI_PROCESS); 

         	   
         	   appContext = this;
	 	      }catch(Exception e){
 	        	 e.getStackTrace();
 	        }
        	 isAccessibilityServiceEnabled();
        	  initViews();   
         }
  
    	  /**
    	   * Static so that AccessibilityDialogFragment can switch the image directly.
    	   */
    	  static ImageView  toggleImage; 	 
  	      MaterialRippleLayout  closeRipple;
          MaterialRippleLayout  toggleRipple;
          MaterialRippleLayout  appListRipple;
          MaterialRippleLayout  detectSelectRipple;
          android.widget.LinearLayout  separatorLine2;
         public void initViews(){
         	 try{
         		closeRipple = (MaterialRippleLayout) findViewById(R.id.ripple0);
         		toggleRipple = (MaterialRippleLayout) findViewById(R.id.ripple1);
         		appListRipple = (MaterialRippleLayout) findViewById(R.id.ripple2);
         		toggleImage = (ImageView) findViewById(R.id.onoff1);
         		detectSelectRipple = (MaterialRippleLayout) findViewById(R.id.ripple3);
         		separatorLine2 = (android.widget.LinearLayout) findViewById(R.id.ripple3_shita_sen);
         	
         		// Opens the method-selection dialog with the tag "dialog".
         		detectSelectRipple.setOnClickListener(new View.OnClickListener()  {
  				    public void onClick(View v) { 
    				
                   	   				   try{
                   	   						DetectSelectDialogFragment dialogFragment  = new DetectSelectDialogFragment();
        	   			                	dialogFragment.show(getSupportFragmentManager(), "dialog");
  		   		 				    }catch(Exception e){
    		   		 					 e.getStackTrace();
  		   	   		 			  }
    				    	    }
  				}); 
         	  
         	 
         		 // Here a missing "app_betsu" counts as off, so the switch starts in the off
         		 // position.
         		 if ( prefs.getBoolean("app_betsu", false) == true){
 		        	 toggleImage.setImageResource(R.mipmap.onswitch);
 		         }
         		 
 		         if( prefs.getBoolean("app_betsu", false) == false){
 		        	 toggleImage.setImageResource(R.mipmap.offswitch);
 		         }
         
 		        
         		// Toggle handler. It reads "app_betsu" with a default of true, so a missing key
         		// takes the turn-off branch. Turning on depends on the chosen method and its
         		// permission. Example: with accessibility chosen and the service disabled, only
         		// the explanation dialog appears and the preference stays off until that dialog's
         		// settings button is pressed.
         		toggleRipple.setOnClickListener(new View.OnClickListener(){
            		  public @Override void onClick(View v) {
            			  try{
            
     			 if ( prefs.getBoolean("app_betsu", true) != true ) {
    		 			  
    		 		 if( prefs.getBoolean("detect_by_accessibility", true) == true){
        		 		    // Refreshes accessibilityEnabled, which the next line reads.
        		 		    isAccessibilityServiceEnabled();
        		 		    if(accessibilityEnabled != true){
        		 		    	 AccessibilityDialogFragment dialogFragment = new AccessibilityDialogFragment();
            		    	     dialogFragment.show(getSupportFragmentManager(), "dialog");
        		 		    }else{
        		 		    	    SharedPreferences.Editor editor = prefs.edit();
                                	 editor.putBoolean("app_betsu", true);
                                	editor.apply();
                             	toggleImage.setImageResource(R.mipmap.onswitch);
        		 		     }
    		 		  }else{
  	     				     // Without usage access, "app_betsu" is set on at once and the alert
  	     				     // leads to usage settings on dismiss. No flag is set, so the
  	     				     // activity's onResume handles the return: it starts DetectService if
  	     				     // access was granted, or forces the toggle off if not.
  	     				     if( hasUsageStatsPermission() != true){
        		 		    	    SharedPreferences.Editor editor = prefs.edit();
                                	 editor.putBoolean("app_betsu", true);
                             	    editor.apply();
                             	   toggleImage.setImageResource(R.mipmap.onswitch);
 				    			    new AlertDialog.Builder(appContext).setTitle(getString(R.string.te30001))
									.setMessage(getString(R.string.te24)+"\n\n"+getString(R.string.te25))
									.setPositiveButton(getString(R.string.te901),null)
									.setOnDismissListener(new DialogInterface.OnDismissListener(){
										public @Override void onDismiss(DialogInterface dialog) {  
											try{ 
											Intent intent = new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS);
										  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									      startActivity(intent);
											}catch(Exception e){
			        	 					e.getStackTrace();
			        	 					}   
									}
						        	}).create().show();
  		        		
						}else{
			        		    		    // Permission present: the toggle turns on and
			        		    		    // DetectService starts right away.
			        		    		    SharedPreferences.Editor editor = 	  prefs.edit();
			                           editor.putBoolean("app_betsu", true) ;
	   							   	   editor.apply() ;
	     							 	toggleImage.setImageResource(R.mipmap.onswitch);	
		        					       try{
    					   							startService((new Intent(getApplicationContext(), DetectService.class)));
    					   			        	}catch(Exception e){
    					   			        		e.getStackTrace();
    					   			        }
    					   			       
  						}
  					} 
    		 	
         		 }else{

				    // Turning off always clears the preference, but DetectService is stopped only
				    // when usage-access detection is chosen, because that is the only path here
				    // that starts it.
				    SharedPreferences.Editor editor = prefs.edit();
                	 editor.putBoolean("app_betsu", false);
                 	editor.apply();
                    toggleImage.setImageResource(R.mipmap.offswitch);
                    
  			        try{
  			        	 if( prefs.getBoolean("detect_by_accessibility", true) == false){
        				stopService((new Intent(getApplicationContext(), DetectService.class)));
  			        			}
  			        }catch(Exception e){
		        		 e.getStackTrace();
		        	}
         		 }
            			  }catch(Exception e){
            				  e.getStackTrace();
            			  }
            			  }});
 		         
 		         
         	    // Opens AppListActivity after a 200 ms delay. The no-argument Handler posts to the
         	    // looper of the UI thread it is created on.
         	    appListRipple.setOnClickListener(new View.OnClickListener(){
  			  		  public @Override  void onClick(View v) { 
                           	             Handler handler = new Handler();
                           	    	       handler.postDelayed(new Runnable() {
                           	    	       @Override
                           	    	        public void run() { try {
                           	    				Intent intent = new Intent(getApplicationContext(), AppListActivity.class);
                           				    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      		 			    	// This second setFlags replaces the NEW_TASK flag
                      		 			    	// set just above rather than adding to it.
                      		 			    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                      		 			   startActivity(intent);
                           	    	        }catch(Exception e){
                           	    				e.getStackTrace();
                           	    	        }
                           	    	    }
                           	    	    } ,200);
 			            } });
         	   
         	    // Closes the screen after the same 200 ms delay. finish itself removes the exit
         	    // animation.
         	    closeRipple.setOnClickListener(new View.OnClickListener(){
			  		  public @Override  void onClick(View v) {  
			  			                 Handler handler = new Handler();
                         	    	   handler.postDelayed(new Runnable() {
                         	    	        @Override
                         	    	        public void run() { try {
                         	    	        finish();
                         	    	        }catch(Exception e){
                         	    				e.getStackTrace();
                         	    	        }
                         	    	    }
                         	    	    } ,200);
   		  		  }});    
         	 }catch(Exception e){
        		 e.getStackTrace();
        	 }
         	 
         }
  
         
         /**
          * Same check as the fragment's version, but it compares entries against the packageName
          * field and stores the outcome in accessibilityEnabled as well as returning it.
          */
         public boolean isAccessibilityServiceEnabled() {
  	     
 	            accessibilityEnabled = false;
 	           try{
 	            ContentResolver resolver = getContentResolver();
 	            int enabled = Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
 	            if (enabled == 1) {
 	                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

 	                String setting = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
 	                if (setting == null) setting  = "";
 	                splitter.setString(setting);
 	                Iterator<String> iterator = splitter.iterator();
 	                while (iterator.hasNext()) {
 	                    String service = iterator.next();
 	                    if (service.contains(packageName)) {
 	                        accessibilityEnabled = true;
 	                    }
 	                }
 	            }
 	            }catch(Exception e){
  	        		 e.getStackTrace();
  	        	}
 	            return accessibilityEnabled;
 	     }
      
         /**
          * Both lifecycle overrides only call through to the superclass.
          */
         @Override
     	public void onStop() {
             super.onStop();
           	 }
     	@Override
         public void onDestroy() {
             super.onDestroy();
           	 }
 
      	@TargetApi(Build.VERSION_CODES.KITKAT)
   		public static boolean hasUsageStatsPermission(){
       	AppOpsManager aops = (AppOpsManager) appContext.getSystemService (Context.APP_OPS_SERVICE);  
       	int mode = aops.checkOpNoThrow (AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid () ,appContext.getPackageName ());
       	return (mode == AppOpsManager.MODE_ALLOWED);
       	 }
     	
     	@Override
     	public void onResume() {
     	super.onResume(); 
    	try{
     	
    	     // When either flag is pending, the selection dialog's onResume owns the return from
    	     // settings, so this reconciliation is skipped.
    	     if(prefs.getBoolean("detect_kirikaemati1", false) == false &&
         		 prefs.getBoolean("detect_kirikaemati2", false) == false   ){ 
          // If the permission for the chosen detection method is missing, the stored "app_betsu"
          // is forced off, so the toggle never shows on without the means to detect. With usage
          // access, as after granting it in settings, an "app_betsu" left on starts DetectService.
          if(prefs.getBoolean("detect_by_accessibility", true) == true){
        	  if( isAccessibilityServiceEnabled() != true){
    		    		    SharedPreferences.Editor editor = prefs.edit();
  	                         editor.putBoolean("app_betsu", false);
  	                         editor.apply();
        	              }
        }else{
         	  if( hasUsageStatsPermission() != true){
  		    		    SharedPreferences.Editor editor = prefs.edit();
	                         editor.putBoolean("app_betsu", false);
	                         editor.apply();
	              }else if( prefs.getBoolean("app_betsu", false) == true){
	                  startService((new Intent(getApplicationContext(), DetectService.class)));
	              }
        }
     	   }
     	       // The image is redrawn from the preference, which may just have been forced off
     	       // above. The two checks cover both values, and a missing key shows the switch as
     	       // off.
     	       if ( prefs.getBoolean("app_betsu", false) == true)
     	       { 
     	    	    	 toggleImage.setImageResource(R.mipmap.onswitch);
                  }
                 
    		        if( prefs.getBoolean("app_betsu", false) == false){
    		           toggleImage.setImageResource(R.mipmap.offswitch);
    		        }
                 
  	        	}catch(Exception e){
        		 e.getStackTrace();
        	}
     	}
}

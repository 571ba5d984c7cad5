/*
 * Drives the saved-media gallery of the main screen. It reads the "media_data" preference, where
 * records are joined by "!@#@" and each record's fields sit between the markers "$$", "#", "##",
 * "###", "####", "***" and "****"; the "##" to "###" field holds media file names joined by "{".
 * From these records it builds list rows, cached thumbnails, a recent-names grid, sort orders and
 * deletions, keeping nearly all state in the shared appGlobals object: sortedItems and totalItems
 * for records, bitmap cache maps, and selectedIds with its mirror array selectedPositions.
 * loadMediaAsync(1) reloads and prunes records on the UI thread, then chains to a second step that
 * decodes thumbnails on a worker thread and notifies listAdapter; loadRecentAsync does the same
 * for the recent grid. Deletion passes through showConfirmDialog, deleteMedia and deleteFiles,
 * then reloads, while dialogs, share and open-app intents with store fallbacks, a timed promo
 * sequence and locale selection sit around this.
 */
package roid.inpause.instagram_video_download;

import static roid.inpause.instagram_video_download.MainActivity.appGlobals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

public class GalleryController {
	
	/**
	 * context is used for resources, system services and starting intents; activity is used for
	 * finishing checks, the action bar and chooser launches. Several methods take their own
	 * context and activity parameters, which shadow these fields inside them.
	 */
	Context context = null;
	Activity activity = null;
	/**
	 * Hold the most recently built status and apps dialogs and their root layouts. The dismiss
	 * listeners read these fields when tapped, so they act on whichever dialog was built last.
	 */
	Dialog statusDialog, appsDialog;
	RelativeLayout statusLayout, appsLayout;
	
	
	
	/**
	 * Set by showItemMenu from the record it was opened for and read later by that menu's click
	 * listener; filePath already carries the mediaPath prefix.
	 */
	String caption, userName, filePath;
	
	/**
	 * Written by findSelectedIndex as a side effect and read right after by toggleSelection to
	 * remove the matching entry.
	 */
	int selectedIndex;
	
	/**
	 * Scratch maps from a sort key to the record or name strings that share it; sortMedia and
	 * sortByModified clear and replace them on every call.
	 */
	Map<Long, String> sortMap = null;
	Map<Long, String> timestampMap = null;
	
	Bitmap thumbBitmap = null;
	
	/**
	 * Chooses which status text PromoTimer shows: checkPromoDialogs sets 1, 3 or 2 as install age
	 * grows, and onFinish passes the value to showStatusDialog as its status.
	 */
	int promoStep = 0;
	
	public GalleryController(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	
	
	// Sort media by modified
	public String[] sortByModified(String[] inputArray) {
	
		// Reorders inputArray in place, newest image first, by the modified time of tempPath +
		// name + ".jpg", and returns that same array. A missing file reports time 0 and so sorts
		// last.
		if(timestampMap != null) {
			timestampMap.clear();
		}
		
		Long[] longArray = new Long[inputArray.length];
		timestampMap = new HashMap<Long, String>();
		
		for(int i=0;i<inputArray.length;i++) {
			String path = appGlobals.tempPath+inputArray[i]+".jpg";
			File file = new File(path);
			long lastModified = file.lastModified();
			String val = timestampMap.get(lastModified);
			// Names with the same time share one key, joined by "|", which no name holds.
			timestampMap.put(lastModified, val == null ? inputArray[i] : inputArray[i] + "|" + val);
			longArray[i] = lastModified;
		}	
		
		// Sort
		Arrays.sort(longArray, Collections.reverseOrder());
		
		// Arrange
		for(int i=0;i<inputArray.length;) {
			// Each time key occurs in longArray once per name it holds, so the inner loop writes a
			// whole group into consecutive slots and i skips past the duplicates. Example: names A
			// then B with one shared time are stored as "B|A", so B lands before A.
			for(String name : timestampMap.get(longArray[i]).split("\\|")) {
				inputArray[i++] = name;
			}
		}
		
		return inputArray;
	}
	
	
	
	
	// Get recent names
	public String getRecentNames() {
		// Builds up to 8 distinct user names from the "###" to "####" field of the saved records,
		// in stored order, each followed by "|". Example: records for x, y, x, z give "x|y|z|";
		// the caller's split drops the trailing empty piece.
		String toRet = "";
		String nameString = "";
		
		SharedPreferences prefs = appGlobals.prefs;
		String mediaData = prefs.getString("media_data", "");
		
		// Every stored record ends with "!@#@", so split drops the final empty piece and each
		// element is one whole record.
		String[] mediaArray = mediaData.split("!@#@");
		
		for(int i=0;i<mediaArray.length;i++) {
			String userName = mediaArray[i].substring(mediaArray[i].indexOf("###") + 3, mediaArray[i].indexOf("####"));
			nameString = nameString + userName + "|";
		}
		
		String[] nameArray = nameString.split("\\|");
		
		int cnt = 0;
		// LinkedHashSet drops repeated names but keeps first-seen order, so a user with many
		// records counts once toward the limit of 8.
		LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>(Arrays.asList(nameArray));
		Iterator<String> iterator = linkedHashSet.iterator();
		
		while(iterator.hasNext() && cnt < 8) {
			String aString = iterator.next();
			toRet = toRet + aString + "|";
			cnt = cnt + 1;
		}
		
		return toRet;
	}
	
	
	
	
	// Show Status Dialog...
	public void showStatusDialog(Context context, final Activity activity, final int status) {
		     
			// Builds the status help dialog from the set_status layout. status must be 1, 2 or 3,
			// since only those values load the first paragraph; status 2 also selects a different
			// second-step paragraph.
			statusDialog = new Dialog(activity);
			
			// custom dialog
			statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			statusDialog.setContentView(R.layout.set_status);
			
			  float density = context.getResources().getDisplayMetrics().density;
			            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		     
		            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
		                    WindowManager.LayoutParams.WRAP_CONTENT,
		                    WindowManager.LayoutParams.WRAP_CONTENT);
		            
		            // Copying the window's current attributes first keeps its gravity, flags and
		            // animations, so setAttributes below changes only the width.
		            params.copyFrom(statusDialog.getWindow().getAttributes());
		     
		            // The dialog spans the screen width less 20dp on each side; example: 1080px at
		            // density 3 gives 1080 - 120 = 960px.
		            int maxWidth = display.getWidth() - (int)(40 * density);
		            params.width = maxWidth;
		      
		            statusDialog.getWindow().setAttributes(params);
		     
		            RelativeLayout howLayout = statusDialog.findViewById(R.id.howLayout);            
		            
		            TextView how1 = statusDialog.findViewById(R.id.how1);            
		            TextView howText0 = statusDialog.findViewById(R.id.howText0);   
		            TextView howText1 = statusDialog.findViewById(R.id.howText1);        
		            TextView howText2 = statusDialog.findViewById(R.id.howText2);           
		            TextView howText3 = statusDialog.findViewById(R.id.howText3);            
		            TextView how_count1 = statusDialog.findViewById(R.id.howCount1);
		            TextView how_count2 = statusDialog.findViewById(R.id.howCount2);
		            TextView how_count3 = statusDialog.findViewById(R.id.howCount3);  
		            final TextView howToSetStatus = statusDialog.findViewById(R.id.howToSetStatus);  
		            
		            how_count1.setBackgroundResource(appGlobals.ovalRes);
		            how_count2.setBackgroundResource(appGlobals.ovalRes);
		            how_count3.setBackgroundResource(appGlobals.ovalRes);
		            
		            Button cancelBtn = statusDialog.findViewById(R.id.cancelbtn);		
		            cancelBtn.setTextColor(appGlobals.buttonColor);
		            
		            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_slow_y);
		            
		            // start the animation
		            cancelBtn.startAnimation(animation);		       
		            
		            // Text Color
		            howLayout.setBackgroundColor(appGlobals.surfaceColor);
		            
		            how1.setTextColor(appGlobals.buttonColor);
		            howText0.setTextColor(appGlobals.onSurfaceColor);
		            howText1.setTextColor(appGlobals.onSurfaceColor);
		            howText2.setTextColor(appGlobals.onSurfaceColor);
		            howText3.setTextColor(appGlobals.onSurfaceColor);
		            
		            howToSetStatus.setTextColor(appGlobals.accentColorMain);
		            
		            // A transparent window background lets the layout's own shape and the drop-in
		            // animation show without the default dialog frame.
		            statusDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		            
		            statusLayout = statusDialog.findViewById(R.id.howLayout);   
		            Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.come_down_show);		
		            statusLayout.startAnimation(animation2);	 
		            
		            // Outside taps are ignored; the dialog closes only through the cancel button
		            // or the back key, and both of those also report the close to FancySettings.
		            statusDialog.setCanceledOnTouchOutside(false);
		            
		            // Set content...
		            String howText0Txt = null;
		            String howText1Txt = "";
		            String howText2Txt = "";
		            String howText3Txt = "";
		            String howText4Txt = "";
		            
		            int openInd, closeInd, openInd2, closeInd2;
		            
		            if(status == 1) {
		            	howText0Txt = appGlobals.mainActivity.getResources().getString(R.string.status0_1);
		            }		            
		            else if(status == 2) {
		            	howText0Txt = appGlobals.mainActivity.getResources().getString(R.string.status0_2);
		            }		            
		            else if(status == 3) {
		            	howText0Txt = appGlobals.mainActivity.getResources().getString(R.string.status0_3);
		            }
		            
		            // Text between braces is bolded and coloured. Indices are taken from the raw
		            // string before the braces are removed: the first span runs from the first "{"
		            // index to the first "}" index, and the second span is shifted left for the
		            // braces stripped ahead of it.
		            openInd = howText0Txt.indexOf("{");
		            closeInd = howText0Txt.indexOf("}");
		            
		            // The last "{" has the first pair's two braces before it, hence -2; the last
		            // "}" also has its own "{" before it, hence -3. Example: "a{bc}d{ef}g" strips
		            // to "abcdefg", and the second span runs from 6-2=4 to 9-3=6, the letters
		            // "ef".
		            openInd2 = howText0Txt.lastIndexOf("{") - 2;
		            closeInd2 = howText0Txt.lastIndexOf("}") - 3;
		            
		            howText0Txt = howText0Txt.replace("{", "");
		            howText0Txt = howText0Txt.replace("}", "");
		            
		            SpannableString spannableString = new SpannableString(howText0Txt);
		            
		            // Bold and colour the marked parts...
		            if(openInd != -1 && closeInd != -1) {
		            	spannableString.setSpan(new StyleSpan(Typeface.BOLD), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                spannableString.setSpan(new ForegroundColorSpan(appGlobals.buttonColor), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            
		            if(openInd2 != -1 && closeInd2 != -1) {
		            	spannableString.setSpan(new StyleSpan(Typeface.BOLD), openInd2, closeInd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                spannableString.setSpan(new ForegroundColorSpan(appGlobals.buttonColor), openInd2, closeInd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            	           
		            howText0.setText(spannableString);
		            
		            // -----------------------------------------------------------
		            howText1Txt = appGlobals.mainActivity.getResources().getString(R.string.status1);
		            
		            openInd = howText1Txt.indexOf("{");
		            closeInd = howText1Txt.indexOf("}");
		            
		            howText1Txt = howText1Txt.replace("{", "");
		            howText1Txt = howText1Txt.replace("}", "");
		            
		            SpannableString spannableString2 = new SpannableString(howText1Txt);
		            
		            if(openInd != -1 && closeInd != -1) {
		            	spannableString2.setSpan(new StyleSpan(Typeface.BOLD), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            
		            howText1.setText(spannableString2);  
		            
		            // -----------------------------------------------------------
		            
		            if(status == 2) {
		            	howText2Txt = appGlobals.mainActivity.getResources().getString(R.string.status2_2);
		            }		            
		            else {
		            	howText2Txt = appGlobals.mainActivity.getResources().getString(R.string.status2_1);
		            }
		            
		            openInd = howText2Txt.indexOf("{");
		            closeInd = howText2Txt.indexOf("}");
		            
		            howText2Txt = howText2Txt.replace("{", "");
		            howText2Txt = howText2Txt.replace("}", "");
		            
		            SpannableString spannableString3 = new SpannableString(howText2Txt);
		            
		            if(openInd != -1 && closeInd != -1) {
		            	spannableString3.setSpan(new StyleSpan(Typeface.BOLD), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            
		            howText2.setText(spannableString3);    
		            
		            // -----------------------------------------------------------
		            howText3Txt = appGlobals.mainActivity.getResources().getString(R.string.status3);
		            
		            openInd = howText3Txt.indexOf("{");
		            closeInd = howText3Txt.indexOf("}");
		            
		            // The same -2 and -3 shifts mark a second bold part here, again with no colour
		            // span.
		            openInd2 = howText3Txt.lastIndexOf("{") - 2;
		            closeInd2 = howText3Txt.lastIndexOf("}") - 3;
		            
		            howText3Txt = howText3Txt.replace("{", "");
		            howText3Txt = howText3Txt.replace("}", "");
		            
		            SpannableString spannableString4 = new SpannableString(howText3Txt);
		            
		            if(openInd != -1 && closeInd != -1) {
		            	spannableString4.setSpan(new StyleSpan(Typeface.BOLD), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            
		            if(openInd2 != -1 && closeInd2 != -1) {
		            	spannableString4.setSpan(new StyleSpan(Typeface.BOLD), openInd2, closeInd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            	           
		            howText3.setText(spannableString4);
		            
		            // -----------------------------------------------------------
		            howText4Txt = appGlobals.mainActivity.getResources().getString(R.string.status4);
		            
		            SpannableString spannableString5 = new SpannableString(howText4Txt);
		            // The whole link text is underlined so it reads as tappable.
		            spannableString5.setSpan(new UnderlineSpan(), 0, howText4Txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            
		            howToSetStatus.setText(spannableString5);
		            		            
		            // The cancel button animates the dialog away through a MainActivity helper,
		            // then tells FancySettings that the dialog for this status closed, passing the
		            // controller's own context.
		            cancelBtn.setOnClickListener(new OnClickListener() {
		     
		                @Override
		                public void onClick(View v) {	                	
		                	MainActivity subMainActivity = new MainActivity();
		                	subMainActivity.animateDialogDismiss(statusDialog, context, statusLayout, null, 1);
		                	FancySettings fs = new FancySettings();
		                	fs.onStatusDialogClosed(GalleryController.this.context, activity, status);		                	
		                }
		            });	
		            
		            
		            // Back key dismisses the dialog...
		            statusDialog.setOnKeyListener(new Dialog.OnKeyListener() {
		                    	   
					    @Override
					    public boolean onKey(DialogInterface dialog, int keyCode,
					              KeyEvent event) { 
					    	
					    	 // Acting only on ACTION_DOWN keeps one back press from closing twice,
					    	 // once for the down and once for the up event. Returning true for
					    	 // every key consumes it, so default handling never cancels the dialog
					    	 // without the animation and callback.
					    	 if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN){
					    		 MainActivity subMainActivity = new MainActivity();
					    		 subMainActivity.animateDialogDismiss(statusDialog, context, statusLayout, null, 1);
					    		 FancySettings fs = new FancySettings();
					    		 fs.onStatusDialogClosed(GalleryController.this.context, activity, status);	
					    	  }	    			         
					       return true;
					    }					    
					});                
		            
		            // Clears the pressed tint set by the touch listener, then opens the tutorial
		            // video in the video app or, failing that, in the browser.
		            howToSetStatus.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View arg0) {
							howToSetStatus.setBackgroundColor(Color.parseColor("#00000000"));
							openYoutube("vnd.youtube:A92WBpWAo0C", "https://www.youtube.com/watch?v=JNO2SqPiTlY");
						}
			        });
			        
			        // Shows a pressed tint on touch down; returning false lets the view go on to
			        // deliver the click handled above.
			        howToSetStatus.setOnTouchListener(new View.OnTouchListener() {
					        @Override
					        public boolean onTouch(View v, MotionEvent event) {
					            if(event.getAction() == MotionEvent.ACTION_DOWN) {
					            	howToSetStatus.setBackgroundColor(Color.parseColor("#778080FF"));
					            } 
					            
					            return false;
					        }
					    }
					);
	                 
			        // Showing a dialog for a finishing activity fails, so the call is skipped in
			        // that case; any other exception from show is logged and the dialog stays
			        // hidden.
			        try{
					
					   if(!activity.isFinishing()){
					      statusDialog.show();
					   }					    
					   
					   else {
						   log("No Activity...-2");
					   }
					
					} catch (Exception e3){			
					   log("Exception >>>?");				
					}   		     
	}
	
	
	
	
	// Show the apps dialog once the set date has passed...
	public void checkAppsDialog(Context context, Activity activity) {
		
		// Both sides come from dd/MM/yyyy strings, so each is midnight in the default time zone
		// and the time of day is dropped. The dialog shows only on days strictly after the fixed
		// date, and a parse failure is logged with nothing shown.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			long todayInMs = sdf.parse(sdf.format(Calendar.getInstance().getTime())).getTime();
			
			if(todayInMs > sdf.parse("15/08/2021").getTime()) {
				showAppsDialog(context, activity);
			}
		} catch (Exception e) {
			log("No Activity...-2");
		}
	}
	
	
	
	
	// Show Apps Dialog...
	public void showAppsDialog(final Context context, final Activity activity) {
		
		// Reuses the status dialog layout with other texts: the title, first paragraph and button
		// take the appsBtnOption strings, and the steps, counters and link are hidden below.
		appsDialog = new Dialog(activity);
		
		// custom dialog
		appsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appsDialog.setContentView(R.layout.set_status);
		
		float density = context.getResources().getDisplayMetrics().density;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		
		params.copyFrom(appsDialog.getWindow().getAttributes());
		
		int maxWidth = display.getWidth() - (int)(40 * density);
		params.width = maxWidth;
		
		appsDialog.getWindow().setAttributes(params);
		
		RelativeLayout howLayout = appsDialog.findViewById(R.id.howLayout);
		
		TextView how1 = appsDialog.findViewById(R.id.how1);
		how1.setText(appGlobals.mainActivity.getResources().getString(R.string.appsBtnOption1));
		TextView howText0 = appsDialog.findViewById(R.id.howText0);
		TextView howText1 = appsDialog.findViewById(R.id.howText1);
		TextView howText2 = appsDialog.findViewById(R.id.howText2);
		TextView howText3 = appsDialog.findViewById(R.id.howText3);
		TextView how_count1 = appsDialog.findViewById(R.id.howCount1);
		TextView how_count2 = appsDialog.findViewById(R.id.howCount2);
		TextView how_count3 = appsDialog.findViewById(R.id.howCount3);
		TextView howToSetStatus = appsDialog.findViewById(R.id.howToSetStatus);
		
		how_count1.setBackgroundResource(appGlobals.ovalRes);
		how_count2.setBackgroundResource(appGlobals.ovalRes);
		how_count3.setBackgroundResource(appGlobals.ovalRes);
		
		Button cancelBtn = appsDialog.findViewById(R.id.cancelbtn);
		cancelBtn.setText(appGlobals.mainActivity.getResources().getString(R.string.appsBtnOption3));
		cancelBtn.setTextColor(appGlobals.buttonColor);
		
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_slow_y);
		
		// start the animation
		cancelBtn.startAnimation(animation);
		
		// Text Color
		howLayout.setBackgroundColor(appGlobals.surfaceColor);
		
		how1.setTextColor(appGlobals.buttonColor);
		howText0.setTextColor(appGlobals.onSurfaceColor);
		howText1.setTextColor(appGlobals.onSurfaceColor);
		howText2.setTextColor(appGlobals.onSurfaceColor);
		howText3.setTextColor(appGlobals.onSurfaceColor);
		
		howToSetStatus.setTextColor(appGlobals.accentColorMain);
		
		appsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		appsLayout = appsDialog.findViewById(R.id.howLayout);
		Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.come_down_show);
		appsLayout.startAnimation(animation2);
		
		// Only the first text is shown here...
		howToSetStatus.setVisibility(View.GONE);
		howText1.setVisibility(View.GONE);
		howText2.setVisibility(View.GONE);
		howText3.setVisibility(View.GONE);
		how_count1.setVisibility(View.GONE);
		how_count2.setVisibility(View.GONE);
		how_count3.setVisibility(View.GONE);
		
		// Same brace markup as the status dialog: both marked parts are bolded and coloured, and
		// the second span is shifted by -2 and -3 for the braces stripped before it.
		String howText0Txt = appGlobals.mainActivity.getResources().getString(R.string.appsBtnOption2);
		
		int openInd = howText0Txt.indexOf("{");
		int closeInd = howText0Txt.indexOf("}");
		
		int openInd2 = howText0Txt.lastIndexOf("{") - 2;
		int closeInd2 = howText0Txt.lastIndexOf("}") - 3;
		
		howText0Txt = howText0Txt.replace("{", "");
		howText0Txt = howText0Txt.replace("}", "");
		
		SpannableString spannableString = new SpannableString(howText0Txt);
		
		if(openInd != -1 && closeInd != -1) {
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(appGlobals.buttonColor), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		if(openInd2 != -1 && closeInd2 != -1) {
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), openInd2, closeInd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(appGlobals.buttonColor), openInd2, closeInd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		howText0.setText(spannableString);
		
		// Created once here and shared by both listeners, which use them only to call the dismiss
		// helper and the close callback.
		final MainActivity subMainActivity = new MainActivity();
		final FancySettings fs = new FancySettings();
		
		// Closing by button or by back key animates the dialog out and tells FancySettings. No
		// outside-tap setting is made for this dialog, unlike the status dialog.
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				subMainActivity.animateDialogDismiss(appsDialog, context, appsLayout, null, 1);
				fs.onAppsDialogClosed(GalleryController.this.context);
			}
		});
		
		// Back key dismisses the dialog...
		appsDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				// As in the status dialog, only the down event acts, and every key is consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					subMainActivity.animateDialogDismiss(appsDialog, context, appsLayout, null, 1);
					fs.onAppsDialogClosed(GalleryController.this.context);
				}
				return true;
			}
		});
		
		try {
			
			if(!activity.isFinishing()) {
				appsDialog.show();
			}
			
			else {
				log("No Activity...-2");
			}
			
		} catch (Exception e3) {
			log("Exception >>>?");
		}
	}
	
	
	
	
	// Open YouTube app, else the browser...
	public void openYoutube(String appUrl, String webUrl) {
		
		// Targets the video app by package with the app URL. If that app is missing, startActivity
		// throws ActivityNotFoundException and the catch opens the web URL with any handler; a
		// failure in that second start is not caught.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage("com.google.android.youtube");
			intent.setData(Uri.parse(appUrl));
			context.startActivity(intent);
		} catch (Exception e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}
	
	
	
	
	// Save Data
	public void saveMediaData() {
		
		// Store Bundle Data...
		String bundleString = "";
		
		// Writes sortedItems back as one string with each record followed by "!@#@". That trailing
		// separator on every record lets removeMissingMedia and deleteMedia cut a record out with
		// replace.
		for(int cnt=0;cnt<appGlobals.sortedItems.length;cnt++) {
			bundleString = bundleString + appGlobals.sortedItems[cnt] + "!@#@";				
		}
		
		appGlobals.prefsEditor.putString("media_data", bundleString);
		// commit writes synchronously, so a reload straight after this reads the new value.
		appGlobals.prefsEditor.commit();
	}
	
	
	
	
	// Media Thumbnails
	public void loadThumbnails() {
		
		// Runs on a worker thread from loadMediaAsync step 2. viewMode 0 is the compact list,
		// whose thumbnails are cropped square; a non-numeric preference value throws
		// NumberFormatException here.
		appGlobals.viewMode = Integer.parseInt(appGlobals.prefs.getString("narrow_or_wide_view_pref", "0"));
		
		// totalItems is 0 when no records remain, and sortedItems may then still hold an older
		// array, so nothing is loaded in that case.
		if(appGlobals.totalItems != 0) {
		
			if(appGlobals.thumbnailCache == null) {
				appGlobals.thumbnailCache = new HashMap<String, Bitmap>();
			}
			
			if(appGlobals.bitmapCache == null) {
				appGlobals.bitmapCache = new HashMap<String, Bitmap>();
			}
			
			if(!activity.isFinishing()){
			
				Bitmap mediaBm = null;
				
				for(int k=0;k<appGlobals.sortedItems.length;k++){					
						        
		           String mediaData = "";
		           String mediaName = "";
		           String humanName = "";
		           String thumbName = "";
		           
			       mediaData = appGlobals.sortedItems[k];
			       // The "#" to "##" field keys thumbnailCache, the "###" to "####" field keys
			       // bitmapCache, and the text after "****" names the saved thumbnail, with
			       // "Default" meaning none was saved.
			       mediaName = mediaData.substring(mediaData.indexOf("#") + 1, mediaData.indexOf("##"));
			       humanName = mediaData.substring(mediaData.indexOf("###") + 3, mediaData.indexOf("####"));
			       thumbName = mediaData.substring(mediaData.indexOf("****") + 4, mediaData.length());
			       
			       
			       // HashMap.get returns null both for an absent key and for a stored null, so a
			       // record whose image was missing is tried again on every pass.
			       if(appGlobals.thumbnailCache.get(mediaName) == null) {
					   
					   String mediaPath, mediaPaths = "";	
					   
					   mediaPaths = mediaData.substring(mediaData.indexOf("##") + 2, mediaData.indexOf("###"));
					   
					   // A saved thumbnail lives in tempPath as the "#" to "##" field plus
					   // "_thumb.jpg"; without one, the record's first media file is decoded
					   // instead.
					   if(!thumbName.equals("Default")) {
						   
						   mediaPath = appGlobals.tempPath + mediaName + "_thumb" + ".jpg";
						   File dumpFile = new File(mediaPath);
							
						   if(dumpFile.exists() == false) {
					    	  mediaBm = null;
							}
							
						   else {
							   mediaBm = loadBitmap(mediaPath);
							   
							   if(mediaBm != null) {
								   if(appGlobals.viewMode == 0) {
									   mediaBm = cropToSquare(mediaBm);
								   }
							   }
							   
					    	  
						   }
						   
					   }
					   
					   else {
						   // Only the first of the "{"-joined media files is used for the preview.
						   String pathArray[] = mediaPaths.split("\\{");
						   
						   mediaPath = appGlobals.mediaPath + pathArray[0];
						   File dumpFile = new File(mediaPath);
							
						   if(dumpFile.exists() == false) {
					    	  mediaBm = null;
							}
							
						   else {
				    	      
							   mediaBm = loadBitmap(mediaPath);
							   
							   if(mediaBm != null) {
								   if(appGlobals.viewMode == 0) {
									   mediaBm = cropToSquare(mediaBm);
								   }
							   }
							   
						   }
					   }
					   
					   
					   // A null is stored when the file is absent or cannot be decoded.
					   appGlobals.thumbnailCache.put(mediaName, mediaBm);   
				   }  
				   
				   
				   // CACHE MEDIA-----------------------------------------------------------------------------
				      
			       if(appGlobals.bitmapCache.get(humanName) == null) {
				   
					   Bitmap fullBm = null;  		   
					   // This image is cached per "###" to "####" field, so records sharing that
					   // value share one bitmap. It is cropped square whatever the view mode.
					   String fullPath = appGlobals.tempPath + humanName + ".jpg";					   
					   File dumpFile = new File(fullPath);
					   
					   if(dumpFile.exists() == false) {				    	  
						  fullBm = null;
					   }
					   
					   else {					   
					      fullBm = loadBitmap(fullPath);
					      
						  if(fullBm != null) {
							 fullBm = cropToSquare(fullBm);
						  }
						  
					   }
				   
					   appGlobals.bitmapCache.put(humanName, fullBm);
				   }
			      					   			         
			       // UI
			       activity.runOnUiThread(new Runnable() {
							    	 
				     public void run() {
				    	   appGlobals.listAdapter.notifyDataSetChanged();				    	   
				     }
				  }); 
			       
			       
			       // ---------------------------------------------------------------------------------
				}
			}	
		}
	}
	
	
	
	
	// Crop to Square...
	public Bitmap cropToSquare(Bitmap bitmap){
		// Cuts the largest centred square: both sides become the shorter side, and the offset
		// along the longer side is half the difference. Example: 1080x1920 gives cropW 540-960,
		// clamped to 0, and cropH 960-540=420, so the result is 1080x1080 starting 420px down.
		int width  = bitmap.getWidth();
	    int height = bitmap.getHeight	();
	    int newWidth = (height > width) ? width : height;
	    // height - (height - width) equals width, so both branches give the shorter side.
	    int newHeight = (height > width)? height - ( height - width) : height;
	    int cropW = width / 2 - height / 2;
	        
	    cropW = (cropW < 0)? 0: cropW;
	    	        
	    int cropH = height / 2 - width / 2;
	    cropH = (cropH < 0)? 0: cropH;
	        
	    Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
	    	        
	    return cropImg;
	}
	
	
	
	
	// Recent Thumbnails...
	public void loadRecentThumbnails() {
		
		// Runs on a worker thread from loadRecentAsync and fills fullSizeCache for each name in
		// recentNames, which setupRecentGrid must set first. The image is tempPath + name +
		// ".jpg"; an absent file stores null and is retried on the next pass.
		if(appGlobals.fullSizeCache == null) {
			appGlobals.fullSizeCache = new HashMap<String, Bitmap>();
		}
		
		if(!activity.isFinishing()){
		
			for(int k=0;k<appGlobals.recentNames.length;k++){					
					        
		       String mediaName = appGlobals.recentNames[k];
		       
		       if(appGlobals.fullSizeCache.get(mediaName) == null) {			       
				   
				   Bitmap mediaBm = null;
				   String mediaPath = appGlobals.tempPath + mediaName + ".jpg";			   
				   File dumpFile = new File(mediaPath);
					
					if(dumpFile.exists() == false) {
				    	  mediaBm = null;
					}
					
					else {
			    	      mediaBm = loadBitmap(mediaPath);				    	      
			    	      if(thumbBitmap != null) {
					    	  mediaBm = cropToSquare(mediaBm);
					      }					      
					}					   
					   
				   appGlobals.fullSizeCache.put(mediaName, mediaBm);   
			   }					   
			         
		      // UI
		      activity.runOnUiThread(new Runnable() {
							    	 
				     public void run() {
				    	   appGlobals.itemAdapter.notifyDataSetChanged();				    	   
				     }
				  });					       			       
			}
		}	
	}
	
	
	
	
	// Update Selection...
	public void updateSelection(ArrayList<Integer> input, int insertNo, int removeInd, int pendingAction){
		
		// pendingAction 0 appends insertNo. pendingAction 1 removes the entry at index removeInd,
		// because an int argument selects ArrayList.remove(int index), not removal by value. Any
		// other value only rebuilds the array.
		if(pendingAction == 0) {
			input.add(insertNo);
		}
		
		else if(pendingAction == 1) {
			input.remove(removeInd);
		}				
			
		// selectedPositions is rebuilt as a copy in the list's order, so an index found in it also
		// indexes the list. Example: [5, 2, 9] with removeInd 1 becomes [5, 9] in both.
		appGlobals.selectedPositions = new int[input.size()];
				
		for(int k=0;k<input.size();k++) {
			appGlobals.selectedPositions[k] = input.get(k); 
		}
	}
	
	
	
	
	// Set Selection Mode
	public void setSelectionMode(boolean status) {
		
		// true enters multi-select: menu icons change, the selection is emptied, the drawer is
		// locked shut and the toolbar shows an up arrow whose tap leaves the mode. false reverses
		// each of these and restores the app titles.
		if(status) {
			
			appGlobals.searchMenuItem.setIcon(appGlobals.searchIconRes);
			appGlobals.sortingMenuItem.setIcon(appGlobals.sortIconRes);
			appGlobals.selectMenuItem.setIcon(appGlobals.checkboxOutlineIcon);			
			
			appGlobals.selectionMode = 1;
			// Clearing before notifyDataSetChanged makes every row redraw unselected.
			clearSelection();
			
			appGlobals.listAdapter.notifyDataSetChanged();			
			appGlobals.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);			
			// With the drawer indicator disabled, the toggle passes taps on the up arrow to the
			// toolbar navigation listener set below.
			appGlobals.drawerToggle.setDrawerIndicatorEnabled(false);
			((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		    // Handle presses on the action bar items			    
		    if(!appGlobals.navigationListenerSet) {
		    	
		    	// navigationListenerSet keeps the listener from being installed again when the
		    	// mode is entered twice; leaving the mode clears both the listener and the flag.
		    	appGlobals.drawerToggle.setToolbarNavigationClickListener(new OnClickListener() {
				     @Override
				     public void onClick(View v) {
				    	 setSelectionMode(false);
				     }
				});		  
		    	
		    	appGlobals.navigationListenerSet = true;
		    }
		    
		    ((AppCompatActivity) activity).getSupportActionBar().setSubtitle(null);
		}
		
		else {
			appGlobals.searchMenuItem.setIcon(appGlobals.searchIconRes);
			appGlobals.sortingMenuItem.setIcon(appGlobals.deleteIconRes);
			appGlobals.selectMenuItem.setIcon(appGlobals.checkboxIcon);
			
			appGlobals.selectionMode = 0;
			clearSelection();
			
			appGlobals.listAdapter.notifyDataSetChanged();	
			
			setActionBarTitles();		    
		    appGlobals.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);		   	   
		    ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		    
		    appGlobals.drawerToggle.setDrawerIndicatorEnabled(true);
		    appGlobals.drawerToggle.setToolbarNavigationClickListener(null);
		    appGlobals.navigationListenerSet = false;
		}
	}
	
	
	
	
	// Clear Selection...
	public void clearSelection(){
		// A fresh list with a null array; findSelectedIndex treats the null array as nothing
		// selected.
		appGlobals.selectedIds = new ArrayList<Integer>();
		appGlobals.selectedPositions = null;
	}
	
	
	
	
	// Set the recent layout height...
	public void setLayoutHeight(RelativeLayout relativeLayout) {
		
		ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
		
		// Height in dp depends on the number of recent items
		float height;
		
		// Fewer than 5 recent names get 156dp, otherwise 230dp. The dp value is converted to
		// pixels for the device; example: 230dp at density 3 is 690px.
		if(appGlobals.recentNames.length < 5) {
			height = 156;
		}
		
		else {
			height = 230;
		}
		
		
		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, activity.getResources().getDisplayMetrics());
		relativeLayout.setLayoutParams(params);
	}
	
	
	
	
	
	// Show No Media Layout...
	public void showNoMedia(Context context, int withAnimation) {
		
		// Replaces the gallery with the how-to overlay. pendingDialogState stays 1 while the
		// overlay is up, and the accept button sets it back to 0 when it restores the gallery.
		appGlobals.pendingDialogState = 1;
		appGlobals.confirmButton.setVisibility(View.GONE);
		
		appGlobals.scrollContainer.setVisibility(View.GONE);
		appGlobals.overlayView.setVisibility(View.VISIBLE);
		
		
		log("Came here-1..........");
		
		// The confirm button is hidden and then shown again before its optional entry animation.
		// withAnimation 1 plays the come_up_disappear1 animation; any other value shows the button
		// at once.
		appGlobals.confirmButton.setVisibility(View.VISIBLE);
		
		if(withAnimation == 1) {
		        Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.come_up_disappear1);
		        appGlobals.confirmButton.startAnimation(animation);          
		}
				
		// Content...
		applyHowStyles(appGlobals.overlayView);
		
		// Accept button...
		 appGlobals.confirmButton.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
				 appGlobals.pendingDialogState = 0;
				 appGlobals.scrollContainer.setVisibility(View.VISIBLE);
				 appGlobals.overlayView.setVisibility(View.GONE);
			 }
			 
		 });
		          
		// The overlay's button opens the Instagram app, or its store page when the app is absent;
		// the view is looked up again on each call, so the listener sits on the current view.
		appGlobals.instagramButton = appGlobals.overlayView.findViewById(R.id.noMediaBtn);
		appGlobals.instagramButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {
				log("Clicked here...");
				openInstagram(GalleryController.this.context, activity);
			}
		});
		
		appGlobals.instagramButton.setTextColor(appGlobals.headerColor);
		appGlobals.instagramButton.setCompoundDrawablesWithIntrinsicBounds(appGlobals.instaWhiteIcon, 0, 0, 0);
	}
	
	
	
	
	// Style the "how to use" layout...
	public void applyHowStyles(View rootView) {
		
		// Colours the how-to views under rootView and bolds the marked parts of two paragraphs.
		// rootView must contain every id looked up here, since each found view is used without a
		// null check.
		RelativeLayout howLayout = rootView.findViewById(R.id.howLayout);
		ScrollView howScroll = rootView.findViewById(R.id.howToUseScrl);
		RelativeLayout howLayout1 = rootView.findViewById(R.id.howLayout1);
		RelativeLayout howLayout2 = rootView.findViewById(R.id.howLayout2);
		
		TextView how0 = rootView.findViewById(R.id.how0);
		TextView how1 = rootView.findViewById(R.id.how1);
		TextView how2 = rootView.findViewById(R.id.how2);
		TextView howText1 = rootView.findViewById(R.id.howText1);
		TextView howText2 = rootView.findViewById(R.id.howText2);
		TextView howText3 = rootView.findViewById(R.id.howText3);
		TextView howText4 = rootView.findViewById(R.id.howText4);
		TextView how_count1 = rootView.findViewById(R.id.howCount1);
		TextView how_count2 = rootView.findViewById(R.id.howCount2);
		TextView how_count3 = rootView.findViewById(R.id.howCount3);
		TextView how_count4 = rootView.findViewById(R.id.howCount4);
		ImageView howImage1 = rootView.findViewById(R.id.howImage1);
		ImageView howImage2 = rootView.findViewById(R.id.howImage2);
		ImageView howImage3 = rootView.findViewById(R.id.howImage3);
		ImageView howImage4 = rootView.findViewById(R.id.howImage4);
		
		// Colors...
		howScroll.setBackgroundColor(appGlobals.navHeaderColor);
		howLayout1.setBackgroundColor(appGlobals.panelColor);
		howLayout2.setBackgroundColor(appGlobals.panelColor);
		
		how0.setTextColor(appGlobals.buttonColor);
		how1.setTextColor(appGlobals.buttonColor);
		how2.setTextColor(appGlobals.buttonColor);
		howText1.setTextColor(appGlobals.onSurfaceColor);
		howText2.setTextColor(appGlobals.onSurfaceColor);
		howText3.setTextColor(appGlobals.onSurfaceColor);
		howText4.setTextColor(appGlobals.onSurfaceColor);
		
		howImage1.setBackgroundResource(appGlobals.phoneModelRes);
		howImage2.setBackgroundResource(appGlobals.phoneModelRes);
		howImage3.setBackgroundResource(appGlobals.phoneModelRes);
		howImage4.setBackgroundResource(appGlobals.phoneBorderRes);
		
		how_count1.setBackgroundResource(appGlobals.ovalRes);
		how_count2.setBackgroundResource(appGlobals.ovalRes);
		how_count3.setBackgroundResource(appGlobals.ovalRes);
		how_count4.setBackgroundResource(appGlobals.ovalRes);
		
		// Turn the hand image upside down...
		ImageButton hand = rootView.findViewById(R.id.hand1);
		// Rotates the hand image half a turn about the point (30, 30) in image pixels.
		// setImageMatrix only takes effect with the MATRIX scale type, which is why that is set
		// first.
		Matrix matrix = new Matrix();
		hand.setScaleType(ImageView.ScaleType.MATRIX);
		matrix.postRotate(180f, 30f, 30f);
		hand.setImageMatrix(matrix);
		
		// -----------------------------------------------------------
		String howText1Txt = appGlobals.mainActivity.getResources().getString(R.string.how_dlg_txt4);
		
		int openInd = howText1Txt.indexOf("{");
		int closeInd = howText1Txt.indexOf("}");
		
		// Same shifts as in the status dialog: -2 and -3 account for the braces stripped before
		// the second marked part.
		int openInd2 = howText1Txt.lastIndexOf("{") - 2;
		int closeInd2 = howText1Txt.lastIndexOf("}") - 3;
		
		howText1Txt = howText1Txt.replace("{", "");
		howText1Txt = howText1Txt.replace("}", "");
		
		SpannableString spannableString = new SpannableString(howText1Txt);
		
		if(openInd != -1 && closeInd != -1) {
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		if(openInd2 != -1 && closeInd2 != -1) {
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), openInd2, closeInd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		howText1.setText(spannableString);
		
		// -----------------------------------------------------------
		String howText3Txt = appGlobals.mainActivity.getResources().getString(R.string.how_dlg_txt7);
		
		openInd = howText3Txt.indexOf("{");
		closeInd = howText3Txt.indexOf("}");
		
		openInd2 = howText3Txt.lastIndexOf("{") - 2;
		closeInd2 = howText3Txt.lastIndexOf("}") - 3;
		
		howText3Txt = howText3Txt.replace("{", "");
		howText3Txt = howText3Txt.replace("}", "");
		
		SpannableString spannableString2 = new SpannableString(howText3Txt);
		
		if(openInd != -1 && closeInd != -1) {
			spannableString2.setSpan(new StyleSpan(Typeface.BOLD), openInd, closeInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		if(openInd2 != -1 && closeInd2 != -1) {
			spannableString2.setSpan(new StyleSpan(Typeface.BOLD), openInd2, closeInd2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		howText3.setText(spannableString2);
	}
	
	
	
	
	
	// Reload media list, dropping missing media...
	public void reloadMediaList() {
		
		// Reads the records, prunes those whose files are gone, then splits what is left.
		// sortedItems is replaced only when records remain; with none it keeps its old array and
		// only totalItems drops to 0, so readers must go by totalItems.
		String mediaData = appGlobals.prefs.getString("media_data", "");		
		mediaData = removeMissingMedia(mediaData);		
		int arrayLen;
		
		if(mediaData.length() != 0) {
			appGlobals.sortedItems = mediaData.split("!@#@");
			arrayLen = appGlobals.sortedItems.length;	
			// Clearing spannedTitles makes the rows rebuild their cached captions for the new
			// record order.
			appGlobals.spannedTitles = null;
		}
		
		else {
			arrayLen = 0;
		}
		
		appGlobals.totalItems = arrayLen;
	}
	
	
	
	
	// Remove missing media...
	public String removeMissingMedia(String mediaData) {
		
		// Drops each record whose "{"-joined media files are not all present under mediaPath, then
		// stores the result. Example: with only a.mp4 and b.jpg on disk, a record listing
		// "a.mp4{c.jpg" is removed because c.jpg is absent.
		String mediaPaths = "";
		String[] pathArray;
		 
		if(mediaData.length() != 0) {
			String[] mediaArray = mediaData.split("!@#@");		
			 
			for(int cnt=0;cnt<mediaArray.length;cnt++) {
				mediaPaths = mediaArray[cnt].substring(mediaArray[cnt].indexOf("##") + 2, mediaArray[cnt].indexOf("###"));		
				pathArray = mediaPaths.split("\\{");			
					
				for(int cnt2=0;cnt2<pathArray.length;cnt2++) {
					pathArray[cnt2] = appGlobals.mediaPath + pathArray[cnt2];						
						
					File f = new File(pathArray[cnt2]);
			        
					if(f.exists() == false) {
						// The replace removes the record together with its trailing separator,
						// which every stored record carries; break stops at the first missing file
						// since the record is already gone.
						mediaData = mediaData.replace(mediaArray[cnt]+"!@#@", "");
						break;
					}
				}    
			}			
		
			// Update if so..
			appGlobals.prefsEditor.putString("media_data", mediaData);
			// The pruned string is written back even when nothing was removed; empty input skips
			// the write.
			appGlobals.prefsEditor.commit();
		}
		
		return mediaData;		
	}
	
	

	
	
	// Share a file to Instagram...
	public void shareToInstagram(String takenFilePath, int type) {
		
	    // A null launch intent means the app is not installed, so the else branch opens its store
	    // page instead.
	    PackageManager packageManager = context.getPackageManager();
	    Intent iShare = packageManager.getLaunchIntentForPackage("com.instagram.android");
	 
	    if(iShare != null){// check that Instagram is installed
	        String fileType = "";
	        
	        // A path containing ".jpg" anywhere is shared as an image; every other path, whatever
	        // its extension, is shared as video.
	        if(takenFilePath.contains(".jpg")) {
	        	fileType = "image/*";
	        } 
	        
	        else {
	        	fileType = "video/*";
	        }
	        
	        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setPackage("com.instagram.android");
		    // The explicit class sends the file straight to that app's share handler, so the
		    // chooser offers only matching targets.
		    shareIntent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");
	        shareIntent.setType(fileType);
	 
	        Uri uri;
	        
	        File newFile = new File(takenFilePath);
	        
	        String packageName = context.getPackageName();
	 
	        try{
	           // The authority is the package name plus ".provider" and must match this app's
	           // declared FileProvider. If the file lies outside its configured paths,
	           // getUriForFile throws and a plain file Uri is used instead.
	           uri = FileProvider.getUriForFile(context, packageName + ".provider", newFile);
	        }
	 
	        catch(Exception e){
	           uri = Uri.fromFile(newFile);
	           log("File Not Found...");
	        }
	 
	        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	 
	        activity.startActivity(Intent.createChooser(shareIntent,"Share to"));	       
	 
	    }
	 
	    else {
			
			// Go to Play Store...
		    Intent andIntent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK lets the store open from the plain context field, which need
			// not be an activity.
			andIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			andIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
			context.startActivity(andIntent);		   
		}
	}
	
	
	
	
	// Recent Media
	public void setupRecentGrid(RelativeLayout itemLayout, final View rootView) {
		
		itemLayout.setVisibility(View.VISIBLE);
		appGlobals.gridView = rootView.findViewById(R.id.recentGrid);
		
		// Screen width...
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Screens up to 1800px wide get 4 columns and wider ones 5. Each column is its share of
		// the width less 10dp of spacing; example: 1080px at density 3 gives 1080/4 - 30 = 240px.
		int screenWidth = displaymetrics.widthPixels;
		
		int noOfColumns;
		
		if(screenWidth <= 1800) {
			noOfColumns = 4;
		}
		
		else {
			noOfColumns = 5;
		}
				
		appGlobals.gridView.setNumColumns(noOfColumns);
		
		float scale = context.getResources().getDisplayMetrics().density;
		int nColumnWidth = screenWidth / noOfColumns - (int) (5 * 2 * scale);
	    appGlobals.gridView.setColumnWidth(nColumnWidth);
	    
		// Recent names are sorted newest first and saved to recentNames before the height and
		// adapter are set, because setLayoutHeight, the adapter and loadRecentThumbnails all read
		// that array.
		String nString = getRecentNames();
		String[] splitNames = nString.split("\\|");
		
		sortByModified(splitNames);
		appGlobals.recentNames = splitNames;
		
		setLayoutHeight(itemLayout);
				
		// Grid Adapter... 
	    appGlobals.itemAdapter = new RecentProfilesAdapter(activity, R.layout.recentitem_grid, R.drawable.ic_launcher);		
	    appGlobals.gridView.setAdapter(appGlobals.itemAdapter);
	    
	    appGlobals.itemAdapter.notifyDataSetChanged();	    		    
		
	    // A tap opens the profile page for that name in the Instagram app; if that app cannot take
	    // it, the same link opens with any viewer.
	    appGlobals.gridView.setOnItemClickListener(new OnItemClickListener() {
	        @Override
			@SuppressLint("ResourceAsColor")
	        public void onItemClick(AdapterView<?> parent,
	            View view, int position, long id) {
	        	
	        	final String linkText = "https://www.instagram.com/" + appGlobals.recentNames[position];				    
			    Uri uri = Uri.parse(linkText);

			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    intent.setPackage("com.instagram.android");

			    try {
			         activity.startActivity(intent);
			    }
			    
			    catch (Exception ex) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			    }	        	 	            
	        }
	    });  
	}
	
	
	
	
	// Setup Gallery
	public void setupGallery(final Context context, final Activity activity) {
		
		// The stored list-or-grid choice is parsed, then overwritten with 1, so the list view is
		// shown and the backup grid hidden.
		appGlobals.listOrGrid = Integer.parseInt(appGlobals.prefs.getString("list_or_grid_pref", "2"));
		appGlobals.listOrGrid = 1;
		
		appGlobals.listView.setVisibility(View.VISIBLE);
		appGlobals.backupGridView.setVisibility(View.GONE);
		
		appGlobals.viewMode = Integer.parseInt(appGlobals.prefs.getString("narrow_or_wide_view_pref", "0"));
		
		// viewMode 0 uses the compact row layout and 1 the big one; any other value leaves
		// listAdapter as it was. A new adapter is made and bound on every call.
		if(appGlobals.viewMode == 0) {
			appGlobals.listAdapter = new MediaListAdapter(context, activity, R.layout.galleryitem, R.drawable.ic_launcher);
		}
		
		else if(appGlobals.viewMode == 1) {
			appGlobals.listAdapter = new MediaListAdapter(context, activity, R.layout.galleryitem_big, R.drawable.ic_launcher);
		}									
		
		appGlobals.listView.setAdapter(appGlobals.listAdapter);
		appGlobals.listAdapter.notifyDataSetChanged();		
	}
	
	
	
	
	// Set Action Bar Title
	public void setActionBarTitle(String message) {
		
		// Shows a plain message, such as the selection count, at 90% size in the surface text
		// colour with a sans-serif face.
		int headerColor = appGlobals.onSurfaceColor;
		
		float fontSize = 0.9f;
		SpannableString s = new SpannableString(message);
		s.setSpan(new RelativeSizeSpan(fontSize), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(headerColor), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		String recommendedFont = "sans-serif"; 
		s.setSpan( new TypefaceSpan(recommendedFont), 0, s.length(), 0 );
    
		((AppCompatActivity) activity).getSupportActionBar().setTitle(s);
	}
	
	
	
	
	// Set Action Bar Title, subtitle
	public void setActionBarTitles() {
		
		int titleColor = appGlobals.toolbarTitleColor;
		int subtitleColor = appGlobals.subtitleColor;
		
		float density = context.getResources().getDisplayMetrics().density;
		float titleScale;
		float subtitleScale;
		
		// Relative sizes are multiplied by density, with smaller factors above density 2.4.
		// Example: density 3 gives title 0.37*3 = 1.11 and subtitle 1.02; density 2 gives 0.90 and
		// 0.82.
		if(density > 2.4f) {
			titleScale = 0.37f;
			subtitleScale = 0.34f;
		}
		
		else {
			titleScale = 0.45f;
			subtitleScale = 0.41f;
		}
		
		SpannableString title = new SpannableString("DownReels");
		// The span ends 9 and 11 are the lengths of the two literal strings and must change with
		// them.
		title.setSpan(new RelativeSizeSpan(titleScale * density), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setSpan(new ForegroundColorSpan(titleColor), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
		
		SpannableString subtitle = new SpannableString("By: Orbiton");
		subtitle.setSpan(new RelativeSizeSpan(density * subtitleScale), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		subtitle.setSpan(new ForegroundColorSpan(subtitleColor), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((AppCompatActivity) activity).getSupportActionBar().setSubtitle(subtitle);
	}

	
	
	
	// Set Duration
	@SuppressLint("NewApi")
	public void loadDuration(String itemPath, int i) {
		
		// create a MediaMetadataRetriever object
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				
		// the MediaMetadataRetriever uses a file as its datasource
		Uri videoUri = Uri.fromFile(new File(itemPath));		
		// Reads the container's duration in milliseconds. The empty catch is there because release
		// declares IOException in the SDK this builds against.
		retriever.setDataSource(context, videoUri);
		
		// get the duration (in ms)
		String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			retriever.release();
		} catch (IOException e) {
		}
		// A file without a duration entry gives null here, and parseLong then throws
		// NumberFormatException to the caller.
		appGlobals.itemDurations[i] = Long.parseLong(time);
			
		Long dur = appGlobals.itemDurations[i];
					
		// Splits whole seconds into hours, minutes and seconds. Example: 3725000 ms is 3725 s, so
		// 1 hour, 2 minutes, 5 seconds, shown "01:02:05", while 95000 ms shows "01:35"; hours
		// appear only when non-zero.
		dur = dur/1000;
					
		Long hours = dur / 3600;
		dur = dur - (hours * 3600);
					
		Long mins = dur / 60;
		dur = (dur - (mins * 60));
					
		Long secs = dur;
					
		String resultTime = "";
					
		if(hours == 0) {
			resultTime = String.format("%02d", mins) + ":" + String.format("%02d", secs);
		}
			
		else {
			resultTime = String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
		}
			
		// itemDurationTexts shares index i with itemDurations and with the file order used in
		// checkMediaFiles.
		appGlobals.itemDurationTexts[i] = resultTime;
	}
	
	
	
	
	// Check that all files of a media exist, load video durations...
	public int checkMediaFiles(String mediaData) {
		
		// Returns 1 when every "{"-joined file of the record exists, else 0 after a toast naming
		// the first missing path. Duration arrays are sized to the file count, and only .mp4
		// entries are filled, so other slots stay 0 and null.
		String mediaPaths = mediaData.substring(mediaData.indexOf("##") + 2, mediaData.indexOf("###"));
		String[] pathArray = mediaPaths.split("\\{");
		
		appGlobals.itemDurations = new long[pathArray.length];
		appGlobals.itemDurationTexts = new String[pathArray.length];
		
		int allExist = 1;
		
		for(int i=0;i<pathArray.length;i++) {
			pathArray[i] = appGlobals.mediaPath + pathArray[i];
			
			if(!new File(pathArray[i]).exists()) {
				Toast.makeText(context, "Media File " + pathArray[i] + " not available...", Toast.LENGTH_LONG).show();
				allExist = 0;
				// Stopping at the first missing file leaves the later duration slots unfilled.
				break;
			}
			
			if(pathArray[i].contains(".mp4")) {
				loadDuration(pathArray[i], i);
			}
		}
		
		// itemPaths holds the bare names, without the mediaPath prefix.
		appGlobals.itemPaths = mediaPaths.split("\\{");
		
		return allExist;
	}
	
	
	
	
	
	
	
	//--------------------------------------------------------------------------------------
	
	
	// Promo dialogs
	public void checkPromoDialogs(Context context, Activity activity) {
		
		// Promo dialogs are considered only when this package is installed, a network is
		// available and storage permission is granted.
		if(isPackageInstalled("com.whatsapp")) {
			// Check network status
	    	boolean isAvailable = false;
	    	// Any non-zero status from getNetworkStatus counts as available.
	    	isAvailable = getNetworkStatus(context) == 0 ? false : true;
    	
	    	// Detect if storage permission has been granted...	    	
	    	boolean hasStoragePermission = false;
	    	
	    	if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	    		hasStoragePermission = true;
	    	}	    
	    	
	    	if(isAvailable && hasStoragePermission) {
	    	
			    // Check Time
			    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				try {
					
					// The first call stores today as install_date; later calls measure the age
					// from it.
					String date = appGlobals.prefs.getString("install_date", "nodate");
					String curDate;
					
					if(date.equals("nodate")) {
						Date currentTime = Calendar.getInstance().getTime();
						curDate = sdf.format(currentTime);					
						
						appGlobals.prefsEditor.putString("install_date", curDate);
						appGlobals.prefsEditor.commit();
					}
					
					else {
						curDate = date;
					}					
					
					// Both dates are midnight from the dd/MM/yyyy round trip, so diffDays counts
					// whole days. Example: 25 days apart gives 25 * 86400000 ms, and dividing by
					// an hour's milliseconds and then by 24 yields 25, which passes the first
					// threshold.
					long thisInMs = sdf.parse(curDate).getTime();
					long targetInMs = sdf.parse(sdf.format(Calendar.getInstance().getTime())).getTime();
					long diff = (targetInMs - thisInMs);
					long diffDays = diff / (60 * 60 * 1000) / 24;
					
					// The flags are read once before the checks, so at most one dialog is
					// scheduled per call: a step saved as "yes" below is still "no" in the local
					// copy that the next check reads.
					String statusSet = appGlobals.prefs.getString("statusSet", "no");
					String websiteSet = appGlobals.prefs.getString("websiteSet", "no");
					String usersSet = appGlobals.prefs.getString("usersSet", "no");
					
					
					// Over 20 days gives status text 1, over 40 days after that gives text 3, and
					// over 70 days after both gives text 2. Each flag is saved before its timer
					// starts, so each step is offered once.
					if(diffDays > 20 && statusSet.equals("no")) {
						appGlobals.prefsEditor.putString("statusSet", "yes");
						appGlobals.prefsEditor.commit();
						
						// show dialog...
						promoStep = 1;
						
						// The dialog appears 3 seconds later, when PromoTimer finishes and reads
						// promoStep.
						PromoTimer pt = new PromoTimer(3000, 1000);
						pt.start();
					}
					
					
					if(diffDays > 40 && websiteSet.equals("no") && statusSet.equals("yes")) {
						appGlobals.prefsEditor.putString("websiteSet", "yes");
						appGlobals.prefsEditor.commit();
						
						// show dialog...
						promoStep = 3;
						
						PromoTimer pt = new PromoTimer(3000, 1000);
						pt.start();
					}
					
					
					if(diffDays > 70 && usersSet.equals("no") && websiteSet.equals("yes") && statusSet.equals("yes")) {
						appGlobals.prefsEditor.putString("usersSet", "yes");
						appGlobals.prefsEditor.commit();
						
						// show dialog...
						promoStep = 2;
						
						PromoTimer pt = new PromoTimer(3000, 1000);
						pt.start();
					}
					
				} catch (Exception e3) {
					log("Exception...");
				}					    				
	    	}				
		}		
	}
	
	
	
	
	// Get Duration
	@SuppressLint("NewApi")
	public String getDuration(String itemPath) {
		    // Same arithmetic as loadDuration but returns the text instead of storing it; example:
		    // 61000 ms returns "01:01".
		    String tempTime = "";
		
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			
			Uri videoUri = Uri.fromFile(new File(itemPath));		
			retriever.setDataSource(context, videoUri);
					
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			try {
				retriever.release();
			} catch (IOException e) {
			}
			Long dur = Long.parseLong(time) / 1000;
				
			Long hours = dur / 3600;
			dur = dur - (hours * 3600);
					
			Long mins = dur / 60;
			dur = (dur - (mins * 60));
					
			Long secs = dur;
			
			if(hours == 0) {
				tempTime = String.format("%02d", mins) + ":" + String.format("%02d", secs);
			}
			
			else {
				tempTime = String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
			}
		
		return tempTime;
	}
	 	
	
	
	
	// Get Network Status
	public int getNetworkStatus(Context context) {
		// Takes StorageChecker's primary status and asks for the secondary one only when the
		// primary is 0; 0 from both is returned as 0.
		int status = 0;
		StorageChecker sc = new StorageChecker(context);
		status = sc.getPrimaryStatus();
				
		if(status == 0) {
			status = sc.getSecondaryStatus();
		}			
		
		return status;
	} 

	
	
	
	// Toggle selection
	public void toggleSelection(int position) {
				
		// vibrate...
		if(!appGlobals.vibrateSetting.equals("2")) {
		    // Vibration setting "2" turns the 80 ms buzz off.
		    appGlobals.vibrator.vibrate(80);
		}
		
		appGlobals.selectedIds.size();
		
		// findSelectedIndex also sets selectedIndex. That index in selectedPositions is the same
		// index in selectedIds, because updateSelection keeps them in step. Example: selected [5,
		// 2, 9], tapping 2 removes index 1.
		if(findSelectedIndex(position) == 0) {
			updateSelection(appGlobals.selectedIds, position, 0, 0);
		}

		else {
			updateSelection(appGlobals.selectedIds, position, selectedIndex, 1);
		}
		
		int postSize = appGlobals.selectedIds.size();		
		
		appGlobals.listAdapter.notifyDataSetChanged();
		
		setActionBarTitle(postSize + " selected");
		
		// Check to make sure all media's are selected, if so, change the menu icon..
		 
		if(appGlobals.selectedPositions.length == appGlobals.sortedItems.length) {
			// updateSelection always leaves selectedPositions non-null, so its length can be read
			// here; when every record is selected the select-all flag and the filled checkbox are
			// set, otherwise both are cleared.
			appGlobals.selectAllFlag = 1;
			appGlobals.selectMenuItem.setIcon(appGlobals.checkboxIcon);	
		}
		
		else {
			appGlobals.selectAllFlag = 0;
			appGlobals.selectMenuItem.setIcon(appGlobals.checkboxOutlineIcon);
		}
	}
	
	
	
	
	// Check selected index
	public int findSelectedIndex(int position) {
		
		// Returns 1 when position is selected and 0 otherwise, including when selectedPositions is
		// null. The loop does not stop at a match, so with repeated entries selectedIndex ends at
		// the last one.
		int doesExist = 0;
		
		if(appGlobals.selectedPositions != null) {
			for(int l=0;l<appGlobals.selectedPositions.length;l++) {
				if(position == appGlobals.selectedPositions[l]) {
                    doesExist = 1;
                    selectedIndex = l;
				}
			}
		}
		
		return doesExist;
	}
	
	
	
	
	// Apply the manually selected language...
	public void applyLocale(Activity activity, Context context) {

	       	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

	        SharedPreferences.Editor editor = sharedPrefs.edit();	       
	        
	        // readAgain true applies the XML defaults to any key not yet set, each time this runs.
	        PreferenceManager.setDefaultValues(context, R.xml.preference_settings, true);
	        
	        sharedPrefs.getString("firstTimeInstallDetection_Pref", "2");
	        
	        // 100 means no manual choice, so the system language stays; 0 to 4 pick English,
	        // Spanish, Indonesian, Portuguese or Russian.
	        int language = Integer.parseInt(sharedPrefs.getString("manualLangSelection", "100"));
	       
	        if (language != 100){
	    		
	    		String langCode = null;
	    		
	    		if (language == 0) {
	    			langCode = "en"; // English
	    		}
	    		
	    		else if (language == 1) {
	    			langCode = "es"; // Spanish
	    		}
	    		
	    		else if (language == 2) {
	    			langCode = "id"; // Indonesian
	    		}
	    		
	    		else if (language == 3) {
	    			langCode = "pt"; // Portuguese
	    		}
	    		
	    		else if (language == 4) {
	    			langCode = "ru"; // Russian
	    		}
	    		
	    		// The current default locale is read before setDefault below overrides it; when it
	    		// differs from the saved one, it is stored and pendingFlags is set to 1.
	    		String newDefaultLang = Locale.getDefault().toString();
	        	    	    	
	    		String savedDefaultLang = sharedPrefs.getString("selectedLocalePref", "100");	    		
	    		
	    		if(!savedDefaultLang.toLowerCase(Locale.getDefault()).equals(newDefaultLang.toLowerCase(Locale.getDefault()))) {
	    			
	    			appGlobals.pendingFlags = 1;
	    			
	    		   	editor.putString("selectedLocalePref", newDefaultLang);
	    			editor.commit();	   			    			     
	    		}
	    		
	    		Locale locale = new Locale(langCode);	        	        
	    		Locale.setDefault(locale);
	    		Configuration config = new Configuration();
	    		config.locale = locale;			    		
	    		// Updates the base context's resources, so strings read through it after this call
	    		// come in the chosen language.
	    		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	    	}	
	    	
	    	else {//apply the default language
	    		log("!!!!! DEFAULT LANGUAGE IS SELECTED !!!!!");
	    	}
	}
	
	
	
	
	// Sort Media
	public String[] sortMedia(String[] inList, int type, int sortType) {
		
		String[] sortedNames;
		

		appGlobals.spannedTitles = null;
		
		if (inList == null || inList.length <= 1) return inList;
		
		// Sorts in place: the caller's array is reordered and also returned. Null or single-item
		// input comes back untouched, but spannedTitles (the captions cached by position) is cleared
		// first in every case, so the rows colour their new captions again.
		sortedNames = inList;
		
		// name...
		if(type == 0) {		
			
			// Type 0 prefixes each record with its "###" to "####" field and "|", sorts
			// case-insensitively, then cuts the prefix at the first "|", so that field must
			// contain no "|". Arrays.sort on objects is stable, so equal names keep their previous
			// order.
			for(int cnt=0;cnt<sortedNames.length;cnt++) {
		    	sortedNames[cnt] = sortedNames[cnt].substring(sortedNames[cnt].indexOf("###") + 3, sortedNames[cnt].indexOf("####")) + "|" 
					     + sortedNames[cnt];
			}
			
			// Ascending
			if(sortType == 0) {
				Comparator<String> sortcomp = new Comparator<String>() {
							public int compare(String first, String second) {
								return first.toLowerCase().compareTo(second.toLowerCase());										
							}
				};
				
				Arrays.sort(sortedNames, sortcomp);
			}
			
			// Descending
			else if(sortType == 1) {
					Comparator<String> sortcomp = new Comparator<String>() {
							public int compare(String first, String second) {
									return second.toLowerCase().compareTo(first.toLowerCase());
							}
					};
				
					Arrays.sort(sortedNames, sortcomp);
			}
			
			for(int cnt=0;cnt<sortedNames.length;cnt++) {
		    	sortedNames[cnt] = sortedNames[cnt].substring(sortedNames[cnt].indexOf("|") + 1, 
		    			sortedNames[cnt].length());
			}	
		}
		
		// size
		else if(type == 1) {
			
			if(sortMap != null) {
				sortMap.clear();
			}
			
			Long[] longArray = new Long[sortedNames.length];
			sortMap = new HashMap<Long, String>();
			
			for(int i=0;i<sortedNames.length;i++) {
				
				String mediaData = "";
				String mediaName = "";
			       
				mediaData = sortedNames[i];
				// Size is that of the first media file; File.length gives 0 for a missing file, so
				// such records group at key 0.
				mediaName = appGlobals.mediaPath + mediaData.substring(mediaData.indexOf("##") + 2, mediaData.indexOf("###")).split("\\{")[0];
				
				File file = new File(mediaName);
				long size = file.length();
				
				String val = sortMap.get(size);
				
				// if null, do it normal way...
				if(val == null) {
					sortMap.put(size, sortedNames[i]);
				}
				
				// anticipate for duplicate...
				else {
					// Later records go in front: records A then B of equal size are stored as
					// "B!@#@A", so B comes first.
					sortMap.put(size, sortedNames[i] + "!@#@" + val);
				}
				
				
				longArray[i] = size;
			}		
			
			// sortType 0 sorts ascending and 1 descending.
			if(sortType == 0) {
				Arrays.sort(longArray);
			}
			
			else if(sortType == 1) {
				Arrays.sort(longArray, Collections.reverseOrder());
			}
			
			// Take care of duplicates...
			for(int i=0;i<sortedNames.length;i++) {
				// Records with equal sizes share one map key, joined by "!@#@". This loop writes
				// them into consecutive slots, then steps i back once because the outer loop adds
				// one more.
				String s = sortMap.get(longArray[i]);
				
				if(s.contains("!@#@")) {
					String[] secondaryList = s.split("!@#@");
					
					for(int j=0;j<secondaryList.length;j++) {
						sortedNames[i] = secondaryList[j];
						i = i + 1;
					}
					
					i = i - 1;
				}
				
				else {
					sortedNames[i] = s;
				}		    			    
			}
		}
		
		
		// date
		else if(type == 2) {
			
			if(sortMap != null) {
				sortMap.clear();
			}
			
			String mediaData = "";
			String mediaPath = "";
			String pathArray[];
			Long[] longArray = new Long[sortedNames.length];
			sortMap = new HashMap<Long, String>();
			
			for(int i=0;i<sortedNames.length;i++) {
				mediaData = sortedNames[i];
				mediaPath = mediaData.substring(mediaData.indexOf("##") + 2, mediaData.indexOf("###"));	
				pathArray = mediaPath.split("\\{");
				
				mediaPath = appGlobals.mediaPath + pathArray[0];
				
				File file = new File(mediaPath);
				// Uses the first media file's modified time; a missing file gives 0, so such
				// records group at key 0.
				long lastModified = file.lastModified();
				
				String val = sortMap.get(lastModified);
				
				// if null, do it normal way...
				if(val == null) {
					sortMap.put(lastModified, sortedNames[i]);
				}
				
				// anticipate for duplicate...
				else {
					sortMap.put(lastModified, sortedNames[i] + "!@#@" + val);
				}
				
				longArray[i] = lastModified;
			}
			
			if(sortType == 0) {
				Arrays.sort(longArray);
			}
			
			else if(sortType == 1) {
				Arrays.sort(longArray, Collections.reverseOrder());
			}
			
			// Records with the same time share one key, joined by "!@#@", which no record holds.
			// They fill consecutive slots, so i steps past them.
			for(int i=0;i<sortedNames.length;) {
				for(String record : sortMap.get(longArray[i]).split("!@#@")) {
					sortedNames[i++] = record;
				}
			}	
		}
		
		return sortedNames;
	}

	
	
	
	
	/**
	 * A 3-second countdown that delays the promo dialog. Ticks do nothing, and onFinish shows the
	 * status dialog for promoStep as it stands when the timer ends, using the controller's context
	 * and activity fields.
	 */
	public class PromoTimer extends CountDownTimer{
		
		public PromoTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			showStatusDialog(context, activity, promoStep);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}					
 	} 

		
		
	
	
	// Show Confirm...
	public void showConfirmDialog(final Context context, final String names, final int dlgType) {
		
		// Asks before deleting. names holds one or more records, each ending in "!@#@", joined by
		// "%%%%%". dlgType 0 comes from multi-select and leaves that mode; any other value just
		// refreshes the list.
		final Dialog dialog = new Dialog(context);

        // custom dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dlg);        
        
        // Convert pixel to density...
        float density = context.getResources().getDisplayMetrics().density;
        float dps = 45 * 2;
        // The dialog is the screen width less 90dp; example: 1080px at density 3 gives 810px.
        int maxWidth = (int) (dps * density);
        
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	     
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	            WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.WRAP_CONTENT);
	            
	    params.copyFrom(dialog.getWindow().getAttributes());
	            
	    params.width = display.getWidth() - maxWidth;
	       
	    dialog.getWindow().setAttributes(params);
	    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        Button cancelBtn = dialog.findViewById(R.id.cancelbtn);
        Button ok_button = dialog.findViewById(R.id.okbtn);
        
        ok_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String[] mediaArray = names.split("%%%%%");
				
				for(int i=0;i<mediaArray.length;i++) {
					// refresh 1 makes each deleteMedia start its own reload through
					// loadMediaAsync(1).
					deleteMedia(mediaArray[i], 1);
				}
				
				if(dlgType == 0) {
				   setSelectionMode(false);
				}
				
				else {
				   appGlobals.listAdapter.notifyDataSetChanged();		
				}
				   
				
				// The recent grid is rebuilt from the records left after the deletions, or hidden
				// when none remain.
				if(appGlobals.prefs.getString("media_data", "").length() != 0) {
					loadRecentAsync(1, appGlobals.recentLayout, appGlobals.instaRootView, activity);
				}
				
				else {
					appGlobals.recentLayout.setVisibility(View.GONE);
				}
				
				dialog.dismiss();				
			}
		});
        
        
        cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
        
        
        dialog.show();
			
	}
	
	
	
	
	// Show Image Dialog...
	 public void showImageDialog(final Context context, String imgNamePre)
	 {
	      
		  // A full-screen black dialog kept in appGlobals.sharedDialog so other code can close it;
		  // it shows imgNamePre and runs the rotate animation on the preview image.
		  appGlobals.sharedDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
		 
		  // custom dialog
		  appGlobals.sharedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  appGlobals.sharedDialog.setContentView(R.layout.transparent_dialog);
		  appGlobals.sharedDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			 
	      ImageView ivPreview = appGlobals.sharedDialog.findViewById(R.id.currentImageBitmap);
	      TextView tvName = appGlobals.sharedDialog.findViewById(R.id.currentImageName);
		  tvName.setText(imgNamePre);
		  
	      Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);

		  ivPreview.startAnimation(animation);
		  
					
		  // show it..
		  appGlobals.sharedDialog.show();
	}	
	
	
	
	
	
	// Open play store...
	public void openPlayStore(Context context, Activity activity, String appPackageName){
	    
	    // Targets the store app by package with a market URL; if that cannot start, the https
	    // store page opens in any handler.
	    try {
			Intent andIntent = new Intent(Intent.ACTION_VIEW);
			andIntent.setPackage("com.android.vending");
			andIntent.setData(Uri.parse("market://details?id=" + appPackageName));
			activity.startActivity(andIntent);
			
		} catch (Exception e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}
	
	
	
	
	// Check if package installed...
	public boolean isPackageInstalled(String appUri) {
		// getPackageInfo throws NameNotFoundException for a package that is not present, which the
		// catch turns into false.
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(appUri, PackageManager.GET_META_DATA);
			return true;
		}
			
		catch (Exception e) {
			return false;
		}
	}
	
	
	
	
	// Delete media...
	public void deleteMedia(String mediaData, int refresh) {
		
		// Remove the entry from the saved data
		String mediaDataString = appGlobals.prefs.getString("media_data", "");
		// mediaData must be the record's stored form, separator included, for replace to remove
		// it; every exact copy in the saved string is removed.
		mediaDataString = mediaDataString.replace(mediaData, "");
		
		// The saved string is updated before deleteFiles runs, so deleteFiles sees only the
		// remaining records when deciding whether the user image is still needed.
		appGlobals.prefsEditor.putString("media_data", mediaDataString);
		appGlobals.prefsEditor.commit();
		
		// Remove the file from disk...
			
		deleteFiles(mediaData);
		
		// Reload images...
		if(refresh == 1) {	
		   loadMediaAsync(1);
		}
	}
	
	
	
	
	// Open Instagram...
	public void openInstagram(Context context, Activity activity) {
		
		String appPackageName = "com.instagram.android";
		
		PackageManager manager = context.getPackageManager();
		
		// When the app is absent the launch intent is null, startActivity throws, and the catch
		// opens its store page.
		Intent intent = manager.getLaunchIntentForPackage(appPackageName);
        try
        {        
            activity.startActivity(intent);
        }
        
        catch (Exception e)
        {        
        	openPlayStore(context, activity, appPackageName);
        }	 
	}
	
	
	
	
	// Show Item Menu...
	 public void showItemMenu(View anchorView, final String mediaData) {
	        // Shows the per-record menu over anchorView and parses the record into the caption,
	        // userName and filePath fields that the click listener reads later; another call
	        // overwrites those fields.
	        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(activity, appGlobals.menuThemeRes), anchorView);
	        popup.getMenuInflater().inflate(appGlobals.listMenuRes, popup.getMenu());
	        
	        // Force the menu icons to show...
	        try {
			    // PopupMenu hides item icons by default; this reaches its private mPopup helper by
			    // reflection and calls setForceShowIcon(true). If the field or method is not
			    // found, the stack trace is printed and the menu shows without icons.
			    Field[] fields = popup.getClass().getDeclaredFields();
			    for (Field field : fields) {
			        if ("mPopup".equals(field.getName())) {
			            field.setAccessible(true);
			            Object menuPopupHelper = field.get(popup);
			            Class<?> classPopupHelper = Class.forName(menuPopupHelper
			                    .getClass().getName());
			            Method setForceIcons = classPopupHelper.getMethod(
			                    "setForceShowIcon", boolean.class);
			            setForceIcons.invoke(menuPopupHelper, true);
			            break;
			        }
			    }
			} 
	        
	        catch (Exception e) {
			    e.printStackTrace();
			}
	        
	        popup.show();
		      
		      // profileUrl is the text after "$$" up to the first "#", caption runs from "####" to
		      // "***", and the "#" to "##" field is the name appended to profileUrl.
		      final String profileUrl = mediaData.substring(mediaData.indexOf("$$") + 2, mediaData.indexOf("#"));
		      
		      caption = mediaData.substring(mediaData.indexOf("####") + 4, mediaData.indexOf("***"));
		      userName = mediaData.substring(mediaData.indexOf("#") + 1, mediaData.indexOf("##"));
		      
		      String allMediaPaths = mediaData.substring(mediaData.indexOf("##") + 2, mediaData.indexOf("###"));
		      
		      String firstMedia[] = allMediaPaths.split("\\{");
		      filePath = firstMedia[0];
		      filePath = appGlobals.mediaPath + filePath;
		      
		      mediaData.substring(mediaData.indexOf("***") + 3, mediaData.indexOf("****"));
			  
			  
		        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
		 
		            @Override
		            public boolean onMenuItemClick(MenuItem item) {
		            	switch(item.getItemId()) {
		            	
		            	    case R.id.menu_item1:
		                    
		                        // Copies the caption as plain text, labelled with the user name.
		                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							    ClipData clip = ClipData.newPlainText(userName, caption);
							    clipboard.setPrimaryClip(clip);
							            
						       	Toast.makeText(context, "Copied to Clipboard", Toast.LENGTH_LONG).show();	
		                    
		                        return true;
		                    	
		                    case R.id.menu_item2:
		                    	
		                    	// Opens profileUrl plus the name in the Instagram app, falling
		                    	// back to any viewer.
		                    	final String linkText = profileUrl + userName;				    
							    Uri uri = Uri.parse(linkText);

							    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							    intent.setPackage("com.instagram.android");

							    try {
							         activity.startActivity(intent);
							    }
							    
							    catch (Exception ex) {
									activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
							    }	
		                    		            	
		                            return true; 	             
		                    	
		                    case R.id.menu_item3:	 
		                    	
		                    	// Shares only the first media file of the record.
		                    	shareToInstagram(filePath, 1);
		                    	
		                        return true;
		                    	
		                    case R.id.menu_item4:	                    	
		                        	
		                    	// Shares every file of the record, with the paths joined by ";" as
		                    	// shareFiles expects.
		                    	String[] itemPaths = allMediaPaths.split("\\{");
		    		            String sharePaths = "";
		    		            
		    		            for(int sp=0;sp<itemPaths.length;sp++) {
		    		            	sharePaths = sharePaths + (appGlobals.mediaPath + itemPaths[sp]) + ";";
		    		            }
		                    	
		                    	shareFiles(sharePaths);
		                	    return true;	   
		                	    
		                	    
		                    case R.id.menu_item5:		                    	
		                	    
		                    	// Appending "!@#@" restores the record's stored form so
		                    	// deleteMedia can remove it, and "%%%%%" marks it as a one-entry
		                    	// list for showConfirmDialog; dlgType 1 keeps the current mode.
		                    	showConfirmDialog(activity, mediaData + "!@#@%%%%%", 1);
		                	    return true;		                	
		            	}
		            	
		            	// Returning false leaves any other item to default handling.
		            	return false;
		            }		            
		        });		        
    }	
	 
	
	
	 
	// Vibrate...
	 public void vibrate() {
		// Same rule as toggleSelection: setting "2" means no vibration.
		if(!appGlobals.vibrateSetting.equals("2")) {
		    appGlobals.vibrator.vibrate(80);
		} 
	 }
	 
	 
	 
	 
	 // Share Some files...
	 public void shareFiles(String allMediaPaths) {
		 		 		
		 		try {
		 			
		 			// allMediaPaths is a ";"-joined list; a trailing ";" adds no empty entry,
		 			// because split drops trailing empty strings.
		 			String[] fileName = allMediaPaths.split(";");
		 		    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		 		    intent.setType("*/*");
		 		    // The read grant lets the receiving app open the content Uris; each path falls
		 		    // back to a file Uri when FileProvider cannot map it.
		 		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		 		    intent.putExtra(Intent.EXTRA_SUBJECT, "\""+context.getResources().getString(R.string.app_name)+ "\"" + " sent app attachments");
		 		    
		 		   String packageName = context.getPackageName();		 		   
		 		   ArrayList<Uri> files = new ArrayList<Uri>();
		 		   
		 		   Uri uri;
		 		   
		 		    for(String path : fileName) {
		 		    	
		 		        File fileOutgoing = new File(path);
		 		        
		 		        try {
		 		           uri = FileProvider.getUriForFile(context, packageName + ".provider", fileOutgoing);
		 		        }
		 		 
		 		        catch(Exception e){
		 		           uri = Uri.fromFile(fileOutgoing);		 		          
		 		        }
		 			       
		 		        files.add(uri);
		 		    }		 		    
		 		    
		 		    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		 		    
		 		    activity.startActivity(Intent.createChooser(intent, "Share via"));
		 			
		 		} catch (Exception e) {
				     // Any failure while building or starting the chooser is logged, and nothing
				     // is shared.
				     log("shareFiles Exception...");
				}		 		 		
	 }
	 
	 
	 
	 
	 
	// Async Functions ---------------------------------------------------------------------------------------------
		
		@SuppressLint("NewApi")
		public void loadMediaAsync(final int execNo) {
			
			// Takes context and activity from appGlobals rather than from this controller's
			// fields.
			final Context context = appGlobals.appContext;
			final Activity activity = appGlobals.mainActivity;
			
			// setupGallery runs on the calling thread, which must be the UI thread since it
			// touches views, and binds a fresh adapter before either step runs.
			setupGallery(context, activity);
			
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected Void doInBackground(Void... unused) {
					
					// Step 1 reloads the records in onPostExecute, on the UI thread: the ListView
					// must not see totalItems change before it is notified.
					if(execNo == 2) {
						loadThumbnails();
					}
					
					return null;
				}
				
				
				protected void onPostExecute(Void result) {
					
					if(!activity.isFinishing()){
					
					// Step 1 ends by starting step 2, so one call with execNo 1 reloads records,
					// redraws, then decodes thumbnails and redraws again. The finishing check
					// keeps both steps off a closing activity's views.
					if(execNo == 1) {
						reloadMediaList();
						appGlobals.listAdapter.notifyDataSetChanged();
						loadMediaAsync(2);
					}
					
					else if(execNo == 2) {						
						appGlobals.listAdapter.notifyDataSetChanged();
					}				
	             }
				}
	
			};
			
			
			// The thread pool executor lets this task run beside other AsyncTasks rather than
			// waiting its turn on the serial default executor.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				  asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			} else {
				  asyncTask.execute((Void[])null);
			}
		}
		
		
		
		
		@SuppressLint("NewApi")
		public void loadRecentAsync(final int execNo, RelativeLayout itemLayout, final View rootView, final Activity activity) {
			
			// setupRecentGrid runs first on the calling thread and sets recentNames and
			// itemAdapter, which the background decode and the final refresh rely on.
			setupRecentGrid(itemLayout, rootView);
			
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected Void doInBackground(Void... unused) {
					loadRecentThumbnails();	
					return null;
				}
				
				
				protected void onPostExecute(Void result) {
					if(!activity.isFinishing()){
						appGlobals.itemAdapter.notifyDataSetChanged();
					}
					
				}
	
			};
			
			
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				  asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			} else {
				  asyncTask.execute((Void[])null);
			}
		}
	
	
	
	
    public void log(String message) {
		
		// All debug output of this class goes under one log tag.
		Log.d("AKAK", message);
	}
    
    
    
 // Load a bitmap at half size...
 	public Bitmap loadBitmap(String path) {
 						    
 	   Bitmap mediaBm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();																	
        // inSampleSize 2 decodes every second pixel in each direction, a quarter of the memory;
        // example: a 1080x1920 image decodes as 540x960.
        options.inSampleSize = 2;
         	final File dumpFile = new File(path);
         	
         	// try-with-resources closes the stream either way. A missing or unreadable file is
         	// logged and null is returned, and decodeStream also returns null for data it cannot
         	// decode.
         	try (FileInputStream in = new FileInputStream(dumpFile)) {
 				mediaBm = BitmapFactory.decodeStream(in, null, options);
 			} 
 	
 			catch (Exception e1) {
 				 log("Thumbnail Exception");
 			}
 			
 			return mediaBm;
    }
	
	
	
	
	// Delete Files...
	public void deleteFiles(String mediaData) {
		
		String[] pathArray;
		
		String tempPath = "";
		
		// A string containing "!@#@" is a whole record: its media files under mediaPath, its
		// thumbnail in tempPath and, when no remaining record mentions its "###" to "####" field,
		// that field's ".jpg" in tempPath are deleted. Any other string is taken as "{"-joined
		// media file names.
		if(mediaData.indexOf("!@#@") != -1) {
			
			// Split the mediaData String...
			String singleImg = "";
			singleImg = mediaData.substring(mediaData.indexOf("##") + 2, mediaData.indexOf("###"));		
			String imgUrls[] = singleImg.split("\\{");			
			
			String imgNames = mediaData.substring(mediaData.indexOf("###") + 3, mediaData.indexOf("####"));
			imgNames = imgNames + ".jpg";
			
			// Runs after deleteMedia has saved the shortened string, so this checks only the other
			// records. The test is a plain substring match anywhere in the saved string.
			boolean fileShared = appGlobals.prefs.getString("media_data", "").contains(mediaData.substring(mediaData.indexOf("###") + 3, mediaData.indexOf("####")));			
			
			// The thumbnail name runs from "****" to the separator, so the record must still carry
			// its "!@#@".
			String thumbName = mediaData.substring(mediaData.indexOf("****") + 4, mediaData.indexOf("!@#@"));
			// Two extra slots hold the thumbnail and the user image, or one slot when the user
			// image is kept.
			pathArray = new String[!fileShared ? imgUrls.length + 2 : imgUrls.length + 1];		
			
			
			// For Media File...
			for(int o=0;o<imgUrls.length;o++) {
					
				pathArray[o] = appGlobals.mediaPath + imgUrls[o];
			}
			
			pathArray[imgUrls.length] = appGlobals.tempPath + thumbName;			
		    
		    // User image, if no other media of this user remains...
			if(!fileShared) {
				pathArray[imgUrls.length + 1] = appGlobals.tempPath + imgNames;
			}
		}
		
		else {
			tempPath = appGlobals.mediaPath + mediaData;
			pathArray = tempPath.split("\\{");
		}
	    
	    // Delete files in all paths...
	    for(int cnt=0;cnt<pathArray.length;cnt++) {
	    	
	    	File dumpFile = new File(pathArray[cnt]);
	    
	        // Paths that do not exist are skipped, and the result of delete is not checked.
	        if(dumpFile.exists())
	        	dumpFile.delete();
	    }
	}
}

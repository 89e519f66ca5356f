/*
 * Hosts the game's AppView full screen, with a banner ad above it when the SDK level is at least 3
 * and X.m_atv is false. Lifecycle, key and focus events are forwarded to the view, which is
 * started once created and stopped on destroy.
 */
package com.telbevex.tarlite;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import altaria.microedition.m3g.AppView;

import x.X;
import x.Xmidlet;

public class AppActivity extends Activity 
{
    AppView m_view;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Models starting with AFT from Amazon set X.m_atv, which keeps the ad layout out below.
        if ((Build.MODEL.startsWith("AFT")) && (Build.MANUFACTURER.equals("Amazon")))
	        X.m_atv = true;
        
        if ((Integer.parseInt(Build.VERSION.SDK) >= 3) && !X.m_atv) 
    	{      		
    		LinearLayout linearLayout = new LinearLayout(this);
    		linearLayout.setOrientation(LinearLayout.VERTICAL);
    		linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
    		setContentView(linearLayout);

    		AdView adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");

    		AdRequest adRequest = new AdRequest();
    		adView.loadAd(adRequest);

        	m_view = new AppView(this,new Xmidlet());

    		linearLayout.addView(adView);
    		linearLayout.addView(m_view);

    		// Only the game view takes focus, so key events reach it rather than the ad.
    		adView.setFocusable(false);
    		adView.setFocusableInTouchMode(false);
    		m_view.setFocusable(true);
    		m_view.setFocusableInTouchMode(true);
    		
    		m_view.requestFocus();
    		m_view.m_ads = true;
    		m_view.m_adView = adView;
    		m_view.m_adRequest = adRequest;
    	}
			
		else	// no ads
		{			
			m_view = new AppView(this,new Xmidlet());
			setContentView(m_view); 
		}
	        
		m_view.start();
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Any failure of the feature query is swallowed, leaving X.m_gtv unchanged.
		try 
		{
		  X.m_gtv = this.getPackageManager().hasSystemFeature("com.google.android.tv");	
		} 
		catch (Throwable t) 	{	}		
	}
    
    @Override
    protected void onDestroy() 
    {
		m_view.stop();				
		super.onDestroy();
		// The process is ended after the view stops, so static state such as X.m_atv is not
		// carried into a later launch.
		System.exit(0);
    }   
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)	{		return m_view.onKeyDown(keyCode,event);	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)   	{		return m_view.onKeyUp(keyCode, event); 	}

    @Override    
    protected void onPause()		{		m_view.pause(true);		super.onPause();    			}

    @Override
    protected void onResume() 		{ 	  super.onResume(); 	m_view.pause(false);			}	
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing window focus pauses the view and regaining it resumes it, in addition to onPause
		// and onResume.
		if (m_view != null) 		m_view.pause(!hasFocus);
	}	    
}

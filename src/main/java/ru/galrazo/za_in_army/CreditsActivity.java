/*
 * Credits screen whose tapped text opens a web page; it pauses the shared singleton music on
 * leaving, except when leaving via back, and resumes the music on return.
 */
package ru.galrazo.za_in_army;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class CreditsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * False only between a back press and the next onPause, so leaving through back keeps the
	 * music playing.
	 */
	boolean isHome = true;
	Singleton singleton = Singleton.getInstance();
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.credits);
	    TextView tv = findViewById(R.id.ctvgo);
	    tv.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		isHome = true;
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://author-site.example"));
		startActivity(browserIntent);
	}
	
	protected void onPause() {
		super.onPause();
		if (isHome) singleton.mp.pause();
		isHome = true;
	}
	
	protected void onRestart() {
		super.onRestart();
		singleton.mp.start();
	}
	
	public void onBackPressed() {
		// The flag can be set after finish because onPause runs later, once this call has
		// returned.
		super.onBackPressed();
		isHome = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	        onBackPressed();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

}

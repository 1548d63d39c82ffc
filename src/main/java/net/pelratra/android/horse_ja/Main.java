/*
 * Android activity that hosts the game: on creation it adds a bottom banner ad and requests an
 * interstitial, then its run hook loads softkey and text tables from a resource archive and drives
 * a frame timer until nothing is pending. A static scene reference with a countdown decides when
 * the current screen is dropped, and setScene also sets channel 0 volume. On an uncaught throwable
 * it shows an error dialog, may append details to a save log, and, if display flag 0x800 is set,
 * runs a backup send form before stopping analytics and exiting.
 */
package net.pelratra.android.horse_ja;

import app.map.FrameTimer;
import app.map.BackupSendForm;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.kyview.AdViewStream;
import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;
import com.kyview.interfaces.AdViewInterface;
import com.kyview.screen.interstitial.AdInstlManager;

import analytics.AnalyticsTracker;
import app.core.GameState;

import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.Strings;
import ralrarex.android.util.StringUtil;
import ralrarex.android.io.ArchiveStore;
import ralrarex.android.clock.FrameClock;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundManager;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.DisplaySettings;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ProtocolException;
import ralrarex.android.ui.Screen;

public class Main extends IApplication implements AdInstlInterface, AdViewInterface
{
/** KyViewメッセージ */
@Override
public void onReceivedAd(int code, View view)
{
}

/** KyViewメッセージ */
@Override
public void onClosedAd()
{
	// Relies on adStream having been set by addKyView, which onCreate calls.
	adStream.setClosed(true);
}

/** KyViewメッセージ */
@Override
public void onReceivedAdFailed(String arg0)
{
}

@Override
protected void onCreate(Bundle savedInstanceState)  
{  
    super.onCreate(savedInstanceState);  
    AnalyticsTracker.trackCurrentPage();
     
    // The banner is attached first; addInstlView then requests and shows the interstitial at once.
    addKyView();
    addInstlView();
}  



/************************************************************************
 * 広告表示
 ***********************************************************************/
public void addKyView(){
	String AdView_PID = "SDK_APP_ID_PLACEHOLDER";
	adStream = new AdViewStream(this,AdView_PID);
	adStream.setAdViewInterface(this);
	FrameLayout.LayoutParams Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	Params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	addContentView(adStream, Params);
}

public void addInstlView(){
	String AdView_PID = "SDK_APP_ID_PLACEHOLDER";
	// Global targeting settings are applied before the manager is built.
	AdViewTargeting.setInstlSwitcherMode(AdViewTargeting.InstlSwitcher.CANCLOSED);
	AdViewTargeting.setAdWidthHeight(300, 250);
	AdInstlManager adInstlManager = new AdInstlManager(this,AdView_PID);
	adInstlManager.setAdInstlInterface(this);
	adInstlManager.requestAndshow();
}


/** Reads a tab separated table; bit 1 of c turns "\\n" into line breaks. */
private String[][] loadTable(ResourceArchive a, String n, int c)
{
	// Returns null when the file cannot be read. With c = 1 a line a\nb<TAB>c becomes the row
	// {"a<newline>b", "c"}; with c = 0 the backslash-n stays as two characters.
	String[] lines = StringUtil.readLines(a, n);
	if (lines == null) {
		return null;
	}
	int l = lines.length;
	String[][] t = new String[l][];
	for (int i = 0; i < t.length; i++) {
		if ((c & 1) != 0) {
			lines[i] = StringUtil.replace(lines[i], "\\n", "\n");
		}
		t[i] = StringUtil.split(lines[i], "\t", false);
	}
	return t;
}


private void runMainLoop()
{
	GameState v = GameState.getInstance();
	v.deviceId = android.os.Build.MODEL;
	DisplaySettings z = DisplaySettings.getInstance();
	z.setBackgroundColor(DrawCanvas.makeColor(70, 28, 142));
	FrameTimer t = FrameTimer.getInstance();
	z.setApplication(this);
	t.setup(v.setupData);
	ResourceArchive a = null;
	try {
		// The archive is closed in finally even if loading fails; failures are only printed, so a
		// missing table leaves Strings unchanged.
		a = new ResourceArchive(ArchiveStore.open(1, 0));
			String[][] text = loadTable(a, "softkey.txt", 0);
			if (text != null) {
				Strings.setSoftkeys(text);
			}
			// Flag 1 makes escaped line breaks in texts real, while softkeys keep them literal.
			text = loadTable(a, "text.txt", 1);
			if (text != null) {
				Strings.setTexts(text);
			}
		}catch (Exception e) {
			System.out.println("" + e);
	} finally {
		if (a != null) {
			a.close();
		}
	}
	try {
		// Runs until the frame timer has no pending work; a ProtocolException from one step is
		// ignored so the loop continues.
		while (t.pendingCount() > 0) {
			try {
				t.runNext();
			} catch (ProtocolException er) {
			}
			// leave the scene once it has stayed idle or finished long enough
			if (scene != null &&
					(scene.getState() == 3 ||
						scene.getState() == 0) &&
					counter-- <= 0) {
				setScene(null);
			}
		}
	} catch (Throwable e) {
	MessageDialog d;
	boolean b;
	// Both branches show the same dialog and read flag 0x800; only a non-null v.error writes the
	// log.
	if (v.error == null) {
		d = new MessageDialog(0, "ｴﾗｰ");
		d.setMessage("エラーが発生しました。" + "");
		d.show();
		b = ((z.getFlags() & 0x800) != 0);
	} else {
		String b_debug = "";
		for (int i = 0; i < t.pendingCount(); i++) {
			b_debug +=
				t.getMessage(i) + "\n";
	
		}
		v.save.logs[10] +=
			e.toString() + ":" + b_debug;
		// Keeps the last 1024 characters, e.g. a 1500-character log becomes substring(476).
		if (v.save.logs[10].length() > 1024) {
			v.save.logs[10] =
				v.save.logs[10].substring(
						v.save.logs[10].length() -
						1024);
		}
		try {
			// A failed save is ignored so the dialog is still shown.
			v.save();
		} catch (Exception ig) {
		}
		d = new MessageDialog(0, "ｴﾗｰ");
		d.setMessage("エラーが発生しました。" + "");
		d.show();
		b = ((z.getFlags() & 0x800) != 0);
	}
	if (b) {
		// Pending work is discarded so only the backup form carrying the throwable runs.
		t.clear();
		t.push(new BackupSendForm(e));
	
		while (t.pendingCount() > 0) {
			try {
				t.runNext();
			} catch (Exception er) {
			}
		}
	}
	
	}
	// Reached after the loop ends normally or after error handling.
	AnalyticsTracker.stopSession();
	exitApplication();


}


private static Screen scene = null;
private static int counter = 0;

private AdViewStream adStream;

public static void setScene(Screen s)
{
	GameState v = GameState.getInstance();
	SoundManager y = SoundManager.getInstance();
	scene = s;
	// Resets the idle countdown used by runMainLoop.
	counter = 20;
	if (scene == null) {
		// Clearing the scene restores channel 0 volume to values[3] × 51, e.g. 2 gives 102; a
		// non-null scene mutes it.
		y.setVolume(0,
			v.save.values[3] * 3 * 17);
	} else {
		y.setVolume(0, 0);
	}
}


public Main()
{
	// Registers this application as the scene, so channel 0 starts muted.
	setScene(this);
}


@Override
protected final void runApplication()
{
	
	this.runMainLoop();
}

@Override
public final void suspendApplication()
{
	FrameTimer t = FrameTimer.getInstance();
	t.onPause();
}

@Override
public final FrameClock getFrameClock()
{
	// The same timer singleton that drives the loop serves as the frame clock.
	return FrameTimer.getInstance();
}

@Override
public void onAdDismiss() {
	
}

@Override
public void onClickAd() {

	 Log.i("AdBannerActivity", "onClickAd");
	
}

@Override
public void onDisplayAd() {

	
	 Log.i("AdBannerActivity", "onDisplayAd");
	
}

}

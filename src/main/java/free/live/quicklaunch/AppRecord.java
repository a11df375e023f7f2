/*
 * Holds one app's entry as used by the list and the database: identity, version, install and usage
 * statistics, display flags and icon, with helpers that format the stored millisecond times.
 */
package free.live.quicklaunch;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.text.DateFormat;

public class AppRecord {
	
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public long installed = 0;
	public long dateLastUsed = 0;
	public int timesUsed = 0;
	public Drawable icon = null;
	public boolean favourite = false;
	public boolean visible = true;
	public boolean changed = false;
	public String tags = "";
	public String permissions = "";
	/**
	 * 1 means installed and 0 means removed; the list filters rely on this flag.
	 */
	public int onDevice = 1;
	public long id;
	int dateStyle = DateFormat.MEDIUM;
	int timeStyle = DateFormat.SHORT;
	/**
	 * Created per record with the default locale's medium date and short time styles.
	 */
	DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
	
	
	public String getInstallDate(){
		return dateFormat.format(installed);
	}
	
	public String getLastUsedDate(){
		// A last-used time of 0 means the app was never launched from the list and shows as blank.
		return (dateLastUsed == 0) ? "" : dateFormat.format(dateLastUsed);
	}
	
	public String getTimesUsed(){
		return String.valueOf(timesUsed);
	}

	public long getID(){
		return id;
	}
	
	void prettyPrint() {
		Log.v(appname, "\t" + pname + "\t" + versionName + "\t"
				+ versionCode);
	}

	public String getName() {
		return appname;
	}

	/**
	 * Despite the name, this sets the visible flag, which the launchable filter reads.
	 */
	public void setSelected(boolean visible){
		this.visible = visible;
	}
	
	public boolean isSelected(){
		return visible;		
	}
}

/*
 * Carries a String-to-String HashMap across an Android Parcel, with CREATOR as the entry point the
 * platform calls to rebuild an instance. writeToParcel writes the map as one entry and
 * readFromParcel reads it back, so both must stay in step.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelableMap implements Parcelable {
	public HashMap<String, String> map;
	
	public static final Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {  
	    @Override  
	    public ParcelableMap createFromParcel(Parcel source) {  
	        return new ParcelableMap(source);  
	    }  
	  
	    @Override  
	    public ParcelableMap[] newArray(int size) {  
	        return new ParcelableMap[size];  
	    }  
	};  
	
	@Override  
	public int describeContents() {  
	    // No file descriptors are carried, so no content flags are reported.
	    return 0;  
	}  
	  
	public ParcelableMap() {
	}
	
	public ParcelableMap(Parcel source) {  
	    readFromParcel(source);  
	}  
  
	@Override  
	public void writeToParcel(Parcel dest, int flags) {  
	    dest.writeMap(map);  
	}  
	  
	public void readFromParcel(Parcel source) {  
		map = source.readHashMap(HashMap.class.getClassLoader());
	}  

}

/*
 * Wraps the native hasSM call from the spatial_media library, returning its int array for a file
 * path, or a zero-filled two-element array when the call fails.
 */
package com.mivoro;

import android.util.Log;

public class SpatialData {
    // Loads the native spatial media library.
    static {
        System.loadLibrary("spatial_media");
    }

    public int[] getSpatialMetadata(String file)
    {
        try {
            return hasSM(file);
        } catch(UnsatisfiedLinkError e){
            e.printStackTrace();
        } catch(Exception e){
            Log.e("SpatialData", "Error: Could not write Spatial data to file.");
        }
        return new int[2];
    }

    private native int[] hasSM(String file);
}

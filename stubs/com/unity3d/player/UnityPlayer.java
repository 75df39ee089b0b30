// Stand-in for Unity's com.unity3d.player.UnityPlayer, the engine that loads this plug-in.
// It holds only the one call the plug-in makes and writes each message to the log under the
// tag "Unity" as "object.method message", where tests and the example read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage( String object, String method, String message ) {
		Log.i( "Unity", object + "." + method + " " + message );
	}

}

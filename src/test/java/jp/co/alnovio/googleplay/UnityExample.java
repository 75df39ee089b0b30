package jp.co.alnovio.googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// Does Unity's part: calls the plug-in as Unity's C# side does and prints what it sends back.
// mvn -q test -Dtest=UnityExample -Dproducts='item01=￥1,200' -Dproduct=item01 -Dprice=1200 -Dparam=user7
// mvn -q test -Dtest=UnityExample -Dproducts='item01=￥1,200' -Dconsume=TOKEN
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();

		// The Play Store app's part: its billing service answers the bind intent.
		Map<String, String> products = new HashMap<String, String>();
		for( String entry : System.getProperty( "products", "" ).split( ";" ) ) {
			int eq = entry.indexOf( '=' );
			if( eq > 0 ) products.put( entry.substring( 0, eq ), entry.substring( eq + 1 ) );
		}
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent(
			new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" ),
			new ComponentName( "com.android.vending", InAppBillingService.class.getName() ),
			new InAppBillingService( app, products ) );

		Activity unity = Robolectric.buildActivity( Activity.class ).setup().get();
		billing screen = null;
		String token = System.getProperty( "consume" );
		if( token != null ) {
			billing.consume( unity, "Shop", "OnConsume", token );
		} else {
			billing.purchase( unity, "Shop", "OnPurchase",
				System.getProperty( "product" ), System.getProperty( "price" ), System.getProperty( "param" ) );
			// Android's part: the billing activity that purchase starts.
			screen = Robolectric.buildActivity( billing.class, shadowOf( unity ).getNextStartedActivity() ).setup().get();
		}

		// Until the task answers; the buy screen, when it opens, is closed unpaid.
		for( int i = 0; i < 300 && billing.mTask != null; i++ ) {
			shadowOf( Looper.getMainLooper() ).idle();
			ShadowActivity.IntentSenderRequest buy = screen == null ? null : shadowOf( screen ).getLastIntentSenderRequest();
			if( buy != null ) {
				shadowOf( screen ).callOnActivityResult( buy.requestCode, Activity.RESULT_CANCELED, null );
				screen = null;
			}
			Thread.sleep( 50 );
		}
	}

}

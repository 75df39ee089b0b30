/*
 * Tests the plug-in's billing class under Robolectric by playing Unity's side and the Play Store's
 * side around it. playStore binds a fake billing service to the Play billing bind intent. purchase
 * calls billing.purchase and builds the billing activity from the intent it started. answer idles
 * the main looper while billing.mTask is set, delivering the buy screen's result once, then parses
 * the last "Unity" log line as the JSON reply. Tests run one call at a time, so each needs the
 * previous call's task to be cleared first.
 */
package jp.co.alnovio.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * The Robolectric application whose shadow routes bindService to the fake store.
	 */
	private Application app;
	/**
	 * A plain Activity that plays Unity's activity; its shadow yields the intent that purchase
	 * starts.
	 */
	private Activity unity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		unity = Robolectric.buildActivity( Activity.class ).setup().get();
	}

	// The Play Store app's part on a phone: its billing service answers the bind intent.
	private InAppBillingService playStore() {
		Map<String, String> products = new HashMap<String, String>();
		products.put( "item01", "￥1,200" );
		// item02's price uses a full-width comma, unlike item01's; buyScreenResultIsChecked
		// expects the buy screen to open for it at "1200" all the same.
		products.put( "item02", "￥1，200" );
		InAppBillingService store = new InAppBillingService( app, products );
		// Only a bind with this exact action and package gets store; without this call nothing
		// answers, which noBillingServiceTimesOut relies on.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent(
			new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" ),
			new ComponentName( "com.android.vending", InAppBillingService.class.getName() ), store );
		return store;
	}

	// Unity's call, then Android's: the billing activity that purchase starts.
	private billing purchase( String productId, String price ) {
		billing.purchase( unity, "Shop", "OnPurchase", productId, price, "user7" );
		// Building from the started intent hands the activity the extras that purchase put in it.
		return Robolectric.buildActivity( billing.class, shadowOf( unity ).getNextStartedActivity() ).setup().get();
	}

	// Runs the main looper until the task has answered Unity, closing the buy screen with the given
	// result if it opens; returns the JSON sent to target.
	private JSONObject answer( String target, billing screen, int resultCode, Intent data ) throws Exception {
		boolean answered = false;
		// At most 300 rounds of 50 ms, about 15 s, ending early once billing.mTask is null.
		for( int i = 0; i < 300 && billing.mTask != null; i++ ) {
			shadowOf( Looper.getMainLooper() ).idle();
			ShadowActivity.IntentSenderRequest buy = screen == null ? null : shadowOf( screen ).getLastIntentSenderRequest();
			// answered keeps the buy screen's result from being delivered a second time on later
			// rounds.
			if( buy != null && !answered ) {
				shadowOf( screen ).callOnActivityResult( buy.requestCode, resultCode, data );
				answered = true;
			}
			Thread.sleep( 50 );
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "Unity" );
		// The stub logs "object.method message", so "Shop.OnPurchase {…}" loses its prefix and
		// space before parsing; with no log at all, get(-1) throws.
		String message = logs.get( logs.size() - 1 ).msg;
		assertTrue( message, message.startsWith( target + " " ) );
		return new JSONObject( message.substring( target.length() + 1 ) );
	}

	@Test
	public void billingActivityWithoutTaskClosesAtOnce() {
		// Built with no intent from purchase, the activity is expected to be finishing straight
		// after create.
		assertTrue( Robolectric.buildActivity( billing.class ).create().get().isFinishing() );
	}

	@Test
	public void noBillingServiceTimesOut() throws Exception {
		billing.consume( unity, "Shop", "OnConsume", "token1" );
		// playStore is not called, so the bind finds no service; a null screen means only the
		// looper is idled.
		assertEquals( billing.ERR_TIMEUP, answer( "Shop.OnConsume", null, 0, null ).getInt( "status" ) );
	}

	@Test
	public void paidPurchaseSendsReceiptAndClosesActivity() throws Exception {
		playStore();
		billing screen = purchase( "item01", "1200" );
		String data = "{\"productId\":\"item01\",\"purchaseToken\":\"token1\"}";
		// These extras stand for what the buy screen returns on a paid purchase.
		Intent paid = new Intent().putExtra( "RESPONSE_CODE", 0 )
			.putExtra( "INAPP_PURCHASE_DATA", data ).putExtra( "INAPP_DATA_SIGNATURE", "sig1" );
		JSONObject res = answer( "Shop.OnPurchase", screen, Activity.RESULT_OK, paid );
		assertEquals( 0, res.getInt( "status" ) );
		assertEquals( data, res.getString( "receipt" ) );
		assertEquals( "sig1", res.getString( "signature" ) );
		assertTrue( screen.isFinishing() );
	}

	@Test
	public void unconsumedPurchaseIsAnsweredFirst() throws Exception {
		String data = "{\"productId\":\"item02\",\"purchaseToken\":\"token2\"}";
		// An owned, unconsumed item02 purchase; the reply for item01 must carry item02's receipt
		// and signature.
		playStore().addPurchase( data, "sig2" );
		JSONObject res = answer( "Shop.OnPurchase", purchase( "item01", "1200" ), Activity.RESULT_OK, null );
		assertEquals( billing.ERR_PURCHASED_YET, res.getInt( "status" ) );
		assertEquals( data, res.getString( "receipt" ) );
		assertEquals( "sig2", res.getString( "signature" ) );
	}

	@Test
	public void productAndPriceAreCheckedAgainstTheStore() throws Exception {
		playStore();
		// The store shows "￥1,200" for item01, so a price of "1000" must not match.
		JSONObject res = answer( "Shop.OnPurchase", purchase( "item01", "1000" ), Activity.RESULT_OK, null );
		assertEquals( billing.ERR_DIFFER_PRICE, res.getInt( "status" ) );
		assertTrue( res.has( "title" ) && res.has( "message" ) );

		// item09 is not in the store's product map, so it gets no price.
		res = answer( "Shop.OnPurchase", purchase( "item09", "1200" ), Activity.RESULT_OK, null );
		assertEquals( billing.ERR_GET_PRICE, res.getInt( "status" ) );
		assertTrue( res.has( "message" ) );
	}

	@Test
	public void buyScreenResultIsChecked() throws Exception {
		playStore();
		// The store shows item02 with a full-width comma; the buy screen opens and is closed unpaid.
		billing screen = purchase( "item02", "1200" );
		assertEquals( billing.ERR_CANCEL_BUY, answer( "Shop.OnPurchase", screen, Activity.RESULT_CANCELED, null ).getInt( "status" ) );
		// Proves the cancel came from the buy screen, not from an earlier check.
		assertTrue( shadowOf( screen ).getLastIntentSenderRequest() != null );

		Intent other = new Intent().putExtra( "RESPONSE_CODE", 0 )
			.putExtra( "INAPP_PURCHASE_DATA", "{\"productId\":\"item02\",\"purchaseToken\":\"token3\"}" );
		// The screen reports item02 while item01 was bought, and no signature is sent.
		assertEquals( billing.ERR_BAD_ID_BUY, answer( "Shop.OnPurchase", purchase( "item01", "1200" ), Activity.RESULT_OK, other ).getInt( "status" ) );
	}

	@Test
	public void consumeRemovesOwnedPurchaseOnly() throws Exception {
		InAppBillingService store = playStore();
		store.addPurchase( "{\"productId\":\"item01\",\"purchaseToken\":\"token4\"}", "sig4" );
		billing.consume( unity, "Shop", "OnConsume", "token4" );
		assertEquals( 0, answer( "Shop.OnConsume", null, 0, null ).getInt( "status" ) );
		// Reads the store directly to check that token4 is gone.
		assertTrue( store.getPurchases( 3, app.getPackageName(), "inapp", null ).getStringArrayList( "INAPP_PURCHASE_DATA_LIST" ).isEmpty() );

		billing.consume( unity, "Shop", "OnConsume", "token4" );
		// The fake store now answers RESULT_ITEM_NOT_OWNED for token4.
		assertEquals( billing.ERR_CONSUME, answer( "Shop.OnConsume", null, 0, null ).getInt( "status" ) );
	}

}

// Stand-in for the Play Store's in-app billing service, version 3, which the plug-in binds.
// It holds the store's product list (product id to the price the store shows, such as "￥1,200"),
// given by whoever sets it up, and the owned, unconsumed purchases, which only a caller's own
// addPurchase adds: it answers unpaid and never adds a purchase itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mProducts;
	private final ArrayList<String> mPurchaseData = new ArrayList<String>();
	private final ArrayList<String> mSignatures = new ArrayList<String>();

	public InAppBillingService( Context context, Map<String, String> products ) {
		mContext = context;
		mProducts = products;
	}

	// 所有中(未消費)の購入を追加
	public synchronized void addPurchase( String purchaseData, String signature ) {
		mPurchaseData.add( purchaseData );
		mSignatures.add( signature );
	}

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type ) {
		return "inapp".equals( type ) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for( String id : skusBundle.getStringArrayList( "ITEM_ID_LIST" ) ) {
				if( mProducts.containsKey( id ) ) {
					// Entries hold only productId and price here; Play's also carry fields such as
					// title and price_amount_micros.
					details.add( new JSONObject().put( "productId", id ).put( "price", mProducts.get( id ) ).toString() );
				}
			}
		} catch( JSONException e ) {
			throw new IllegalStateException( e );
		}
		Bundle res = new Bundle();
		res.putInt( "RESPONSE_CODE", RESULT_OK );
		res.putStringArrayList( "DETAILS_LIST", details );
		return res;
	}

	@Override
	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) {
		Bundle res = new Bundle();
		if( !mProducts.containsKey( sku ) ) {
			res.putInt( "RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE );
			return res;
		}
		Intent buy = new Intent( "com.android.vending.billing.PURCHASE" )
			.putExtra( "productId", sku ).putExtra( "developerPayload", developerPayload );
		res.putInt( "RESPONSE_CODE", RESULT_OK );
		res.putParcelable( "BUY_INTENT", PendingIntent.getActivity( mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE ) );
		return res;
	}

	@Override
	public synchronized Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) {
		Bundle res = new Bundle();
		res.putInt( "RESPONSE_CODE", RESULT_OK );
		res.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", new ArrayList<String>( mPurchaseData ) );
		// Unlike Play, no INAPP_PURCHASE_ITEM_LIST is returned and the continuation token is
		// ignored.
		res.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>( mSignatures ) );
		return res;
	}

	@Override
	public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken ) {
		for( int i = 0; i < mPurchaseData.size(); i++ ) {
			try {
				if( new JSONObject( mPurchaseData.get( i ) ).getString( "purchaseToken" ).equals( purchaseToken ) ) {
					mPurchaseData.remove( i );
					mSignatures.remove( i );
					return RESULT_OK;
				}
			} catch( JSONException e ) {
				// トークンの無い購入情報は対象外
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

}

/*
 * Runs a Unity-requested in-app purchase or consume against the Play billing service on a
 * background task, then reports the outcome to a Unity object as a JSON string. purchase() and
 * consume() each create a BillingTask in the static mTask, which binds to the service before
 * running. purchase() also starts this transparent activity; its onCreate gives the task a weak
 * reference to itself so the worker thread can launch the buy screen from it. onActivityResult
 * stores the buy result and sets a flag the worker polls. onPostExecute clears mTask, unbinds,
 * finishes the activity and sends {"status":code,...} to the given object and method.
 */
package jp.co.alnovio.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// 課金用
// ・UnityからこのJavaのpurchase()を呼び出す。
// ・バックグラウンドで購入処理を行う
// ・購入処理結果をUnityのコールバックとして呼び出す
public class billing extends Activity {

	// 設定項目
	public static final int ERR_PURCHASED_YET	= 3;		// 未消費の商品が有る場合
	/**
	 * Request code given to startIntentSenderForResult; onActivityResult passes on only results
	 * with this code.
	 */
	private static final int REQ_ID_BILLING = 10000;	// リクエストコード （ 各リクエストを一意に識別するコード ）

	// 拡張エラーコード
	public static final int ERR_TIMEUP			= -6;	// アプリタイムアウト

	public static final int ERR_CONNECT_SUPPORT = -5;	// サービスへの問い合わせでエラー
	public static final int ERR_NOT_SUPPORT		= -4;	// 対応していない

	public static final int ERR_CONNECT_PURCHASED = -21;// PURCHASED商品(未完了商品)を問い合わせで問題有り
	public static final int ERR_RES_PURCHASED	= -22;	// 問い合わせの結果がエラーだった

	public static final int ERR_GET_PRICE		= -3;	// 現在の商品を取得失敗
	public static final int ERR_RES_IDLIST		= -2;	// サービスへの問い合せでエラー
	public static final int ERR_DIFFER_PRICE	= -1;	// セーブされた商品と商品の値段が違う(値上がりなど)

	public static final int ERR_CONNECT_BUY		= -11;	// 購入サービスへの問い合わせ失敗
	public static final int ERR_INTENT_BUY		= -12;	// 異常なリブレントを受け取った
	public static final int ERR_LOST_ACTIVITY_BUY		= -13;	// アクティビティを見失った
	public static final int ERR_SEND_INTENT_BUY	= -14;	// リクエストインテントの送信に失敗
	public static final int ERR_CANCEL_BUY		= -15;	// キャンセル動作
	public static final int ERR_NULL_DATA_BUY	= -16;	// 購入情報がNULL
	public static final int ERR_RES_BUY			= -17;	// 購入のリザルトがおかしい
	public static final int ERR_BAD_ID_BUY		= -18;	// 購入商品IDがおかしい
	public static final int ERR_JSON_BUY		= -19;	// JSON解析のエラー

	public static final int ERR_CONNECT_CONSUME	= -31;	// 消費処理でサービスへの問い合わせ失敗
	public static final int ERR_CONSUME			= -30;	// 消費処理のエラー


	/**
	 * The billing service's success code, also sent to Unity as status 0.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK		= 0;		// 購入成功


	/**
	 * Holds one task at a time: each purchase() or consume() call replaces it, and onPostExecute
	 * sets it back to null. The activity reaches the running task only through this field.
	 */
	static BillingTask	mTask;


	// 購入開始処理
	public static int purchase( Activity activity, String object, String method, String productId, String price, String param ) {

		// Returns success at once; the real outcome reaches Unity later through UnitySendMessage.
		Log.d("googleplayinapp", "productid=" + productId + ":userid="+ param +":price="+ price + ":obj=" + object + ":mtd=" + method );

		// The task keeps the application context, so the service binding does not depend on the
		// caller's activity.
		Context aplctx = activity.getApplicationContext();
		mTask = new BillingTask( BillingTask.MODE_BUY, aplctx );
		mTask.mProductId = productId;
		mTask.mParam = param;
		mTask.mPrice = price;
		mTask.mObject = object;
		mTask.mMethod = method;
		// execute() runs onPreExecute (the bind) on the calling thread, then doInBackground on a
		// worker thread.
		mTask.execute();
		// The task is started first, so doInBackground may reach the buy step before this activity
		// exists; it then waits until onCreate sets mAct.
		Intent intent = new Intent( aplctx, billing.class );
		activity.startActivity(intent);

		return billing.BILLING_RESPONSE_RESULT_OK;

	}


	// 消費処理
	public static int consume( Activity activity, String object, String method, String purchaseToken ) {

		// Consume opens no other screen, so no activity is started; the purchase token travels in
		// mProductId.
		Context aplctx = activity.getApplicationContext();
		mTask = new BillingTask(  BillingTask.MODE_CONSUME, aplctx );
		mTask.mProductId = purchaseToken;
		mTask.mObject = object;
		mTask.mMethod = method;
		mTask.execute();

		// Success here only means the task was started; the consume result goes to Unity.
		return billing.BILLING_RESPONSE_RESULT_OK;

	}


	// ライフサイクル監視 onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no pending task there is nothing to wait for, so the activity closes at once.
		if( mTask == null ) {
			finish();
		} else {
			// A weak reference, so the static task does not keep this activity alive;
			// doInBackground polls until this is set.
			mTask.mAct = new WeakReference<billing>( this );

			// 処理完了まで透明なビューを表示
			View view = new View( this );
			// Alpha 0, so the game screen stays visible underneath.
			view.setBackgroundColor( 0x00000000 );
			setContentView( view );
		}

	}


	// ライフサイクル監視 アクティビティ終了
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		// Results for other request codes, or with no task, go only to the superclass.
		if( (requestCode == billing.REQ_ID_BILLING) && ( mTask != null ) ) {

			// Any non-OK result, including a user cancel, leaves mResIntent null, which
			// doInBackground reports as ERR_CANCEL_BUY.
			if ( resultCode == Activity.RESULT_OK ) {
				mTask.mResIntent = data;
			} else {
				mTask.mResIntent = null;
			}
			// Set after mResIntent; doInBackground waits for this flag before reading the intent.
			mTask.mResFlag = true;

		}
		super.onActivityResult( requestCode, resultCode, data );

	}


	final public android.os.Handler mHandler = new android.os.Handler();
	private int mProgress;
	private int mCenterX;
	private int mCenterY;
	private int mAradiusI;
	private int mAradiusIh;
	private int mAradiusO;
	private int mAradiusOh;
	private int mLineWidth;


	/**
	 * Makes the service calls off the UI thread; its Integer result is a status code handed to
	 * onPostExecute. Its fields are filled by the static entry points before execute() and by the
	 * activity during the buy step.
	 */
	public static class BillingTask extends AsyncTask<Integer, Integer, Integer> {

		public static final int MODE_NULL		= 0;
		public static final int MODE_BUY		= 3;
		public static final int MODE_CONSUME	= 4;

		String mPackageName;
		IInAppBillingService mService;
		Context mContext;

		int mMode = MODE_NULL;
		WeakReference<billing> mAct = null;
		String mProductId = null;	// 商品
		String mParam = null;		// 購入時オプション
		String mPrice = null;		// (購入時の端末側で緯持ち表示価格)
		/**
		 * True once onActivityResult has delivered the buy result; cleared before the buy intent
		 * is requested.
		 */
		boolean mResFlag = false;

		Intent mResIntent;

		String mObject = null;		// コールバック
		String mMethod = null;		// コールバック
		/**
		 * Extra JSON members added after the status field; empty means a bare status object is
		 * sent.
		 */
		String mResOpt = "";		// コールバック

		public BillingTask( int mode, Context context ) {
			mContext = context;			// アプリケーションコンテクストを保持
			// Package name passed with every service call.
			mPackageName = context.getPackageName();
			mMode = mode;
		}

	
		/**
		 * Sets and clears mService; doInBackground waits until onServiceConnected has run.
		 */
		ServiceConnection mServConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
	
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}

		};
	

		// オプション設定前処理
		@Override
		protected void onPreExecute() {
			// Cleared before binding so the wait loop in doInBackground ends only when this bind
			// connects.
			mService = null;
			// Explicit intent limited to the Play Store package; BIND_AUTO_CREATE starts the
			// service if needed, and onPostExecute unbinds it.
			mContext.bindService(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServConn, Context.BIND_AUTO_CREATE
				);
		}

		// メイン処理
		@Override
		protected Integer doInBackground( Integer... prm ) {

			Log.d("googleplayinapp", "doInBackground1");

			// .bindService()が戻るまで待つ（タイムアウトを約6秒とする）
			int i = 0;
			while( mService == null ) {
				try { Thread.sleep(100); } catch (Exception e) {}
				// Each pass sleeps 100 ms; after 61 passes without a connection (about 6.1 s) the
				// task ends with ERR_TIMEUP.
				i++;
				if( i > 60 ) return billing.ERR_TIMEUP;	// タイムアウト
			}

			int res;

			// 購入サポートのチェック
			try {
				// Any non-OK code for the "inapp" type stops the task before buying or consuming.
				res = mService.isBillingSupported( 3, mPackageName, "inapp" );
				if( res != BILLING_RESPONSE_RESULT_OK ) {
					return billing.ERR_NOT_SUPPORT;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return billing.ERR_CONNECT_SUPPORT;
			}

			// Buy flow: refuse while an earlier purchase is unconsumed, check the store price
			// against the shown price, then run the buy screen and wait for its result.
			if( mMode == BillingTask.MODE_BUY ) {

				// 購入処理済みが残っているかのチェック
				// もし未消費の購入が有る場合は、その購入情報を返して終了
				Bundle ownedItems;
				try {
					// A null continuation token asks for the first page of owned items.
					ownedItems = mService.getPurchases( 3, mPackageName, "inapp", null );
				} catch (RemoteException e) {
					e.printStackTrace();
					return billing.ERR_CONNECT_PURCHASED;
				}
				int ownedResponse = ownedItems.getInt( "RESPONSE_CODE" );
				if( ownedResponse != BILLING_RESPONSE_RESULT_OK ) {
					return billing.ERR_RES_PURCHASED;
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
				ArrayList<String> signatureList = ownedItems.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
				// Only the first owned item is reported, as status 3 with its receipt and
				// signature.
				if( purchaseDataList.size() > 0 ) {
					Pattern p = Pattern.compile("\"");
					Matcher m = p.matcher( purchaseDataList.get(0) );

					// Quotes in the purchase JSON are escaped so it fits inside a JSON string; for
					// example {"productId":"a"} becomes {\"productId\":\"a\"}.
					mResOpt = ",\"receipt\":\"" + m.replaceAll( "\\\\\"" ) + "\",\"signature\":\"" + signatureList.get(0) + "\"";

					return billing.ERR_PURCHASED_YET;
				}


				// 購入商品のバリデートチェック
				// 鯖から取得したリストとプロダクトIDが一致することが条件
				ArrayList<String> request_id_list = new ArrayList<String>();
				// Asks the store for details of only the requested product.
				request_id_list.add( mProductId );

				Bundle ids = new Bundle();
				ids.putStringArrayList( "ITEM_ID_LIST", request_id_list );

				try {
					Bundle skuDetails = mService.getSkuDetails( 3, mPackageName, "inapp", ids );
					int response = skuDetails.getInt( "RESPONSE_CODE" );
	                if( response != BILLING_RESPONSE_RESULT_OK ) {
	                   return ERR_RES_IDLIST;
	                }
	                ArrayList<String> response_list  = skuDetails.getStringArrayList( "DETAILS_LIST" );
	                // An empty list means the store returned no entry for this ID.
	                if( response_list.size() <= 0 ) {
						return ERR_GET_PRICE;
					}

					JSONObject object = new JSONObject( response_list.get(0) );

					String price = object.getString("price");
					Log.d("billing", "price="+price);

					// The price must match as a string: the store price, with or without ASCII or
					// full-width commas, must equal mPrice or "￥" + mPrice. Example: store
					// "￥1,200" becomes "￥1200", which matches mPrice "1200".
					String pricenc = price.replace(",", "");
					String pricencb = price.replace("，", "");
					if(!price.equals(mPrice) && !price.equals("￥" + mPrice) &&						// 表示価格のチェック
						!pricenc.equals(mPrice) && !pricenc.equals("￥" + mPrice) &&				// カンマを除いた場合
						!pricencb.equals(mPrice) && !pricencb.equals("￥" + mPrice) ) {			// 全角カンマを除いた場合
						return ERR_DIFFER_PRICE;
					}
				} catch( Exception e) {
					 // Any failure in this block, including a JSON error, is reported as
					 // ERR_RES_IDLIST.
					 return ERR_RES_IDLIST;
				}

				// 購入の実行 GooglePlayにRequest
				mResFlag = false;
				Bundle buyIntentBundle;
				try {
					// mParam is passed as the developer payload, which comes back in the purchase
					// data.
					buyIntentBundle = mService.getBuyIntent(3, mPackageName, mProductId, "inapp", mParam );
				} catch (RemoteException e) {
					e.printStackTrace();
					return billing.ERR_CONNECT_BUY;
				}
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if( pendingIntent == null ) {
					return billing.ERR_INTENT_BUY;
				} else {

					// 購入開始準備
					// Activityの生成を待って取得
					while( mAct == null ) { try { Thread.sleep(100); } catch (Exception e) {} }
					Activity iAct = mAct.get();							// 自アプリのACTIVITY

					// The weak reference is cleared once the activity has been collected, so the
					// buy screen cannot be shown.
					if( iAct == null ) {
						return billing.ERR_LOST_ACTIVITY_BUY;
					}

					try {

						// Opens the Play buy screen from this activity; its result returns to
						// onActivityResult with REQ_ID_BILLING.
						iAct.startIntentSenderForResult(
							pendingIntent.getIntentSender(), billing.REQ_ID_BILLING,
							new Intent(), 0, 0, 0 );
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
						return billing.ERR_SEND_INTENT_BUY;
					}
					// Blocks the worker thread until onActivityResult has stored the result.
					while( !mResFlag ) try { Thread.sleep(100); } catch (Exception e) {}

					// 以下はコールバック
					if( mResIntent == null ) {
						return billing.ERR_CANCEL_BUY;
					}

					if( mResIntent.getStringExtra( "INAPP_PURCHASE_DATA") == null ) {
						return billing.ERR_NULL_DATA_BUY;
					}

					// JSONの解析
					try {
						// -1 is the default when the intent has no RESPONSE_CODE, so a missing
						// code counts as failure.
						int responseCode = mResIntent.getIntExtra( "RESPONSE_CODE", -1 );
						if( responseCode != BILLING_RESPONSE_RESULT_OK ) {
							return billing.ERR_RES_BUY;
						}
						String purchaseData = mResIntent.getStringExtra("INAPP_PURCHASE_DATA");
						String dataSignature = mResIntent.getStringExtra("INAPP_DATA_SIGNATURE");

						JSONObject object = new JSONObject( purchaseData );
						String returnedSku = object.getString("productId");
						// The purchase is accepted only if it is for the product that was
						// requested.
						if ( returnedSku.equals( mProductId ) ) {
							// 購入が成功
							Pattern p = Pattern.compile("\"");
							Matcher m = p.matcher( purchaseData );
							
							mResOpt = ",\"receipt\":\"" + m.replaceAll( "\\\\\"" ) + "\",\"signature\":\"" + dataSignature + "\"";
							return BILLING_RESPONSE_RESULT_OK;
							
						} else {
							return billing.ERR_BAD_ID_BUY;
						}

					} catch (JSONException e) {
						e.printStackTrace();
						return billing.ERR_JSON_BUY;
					}

				}
			} else if( mMode == BillingTask.MODE_CONSUME ) {

				int response = 0;
				try {
					// Uses the purchase token held in mProductId; a non-OK response becomes
					// ERR_CONSUME.
					response = mService.consumePurchase( 3, mPackageName, mProductId );
				} catch (RemoteException e) {
					e.printStackTrace();
					return billing.ERR_CONNECT_CONSUME;
				}
				if( response != BILLING_RESPONSE_RESULT_OK ) {
					return billing.ERR_CONSUME;
				}
			}

			// Reached after a successful consume, or for a mode that is neither buy nor consume.
			return BILLING_RESPONSE_RESULT_OK;

		}
	
		// 進捗更新
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		// 処理終了
		@Override
		protected void onPostExecute(Integer result) {

			Log.d("billing", "post:"+result );
			// Cleared first, so a later onCreate of the activity finds no task and closes.
			billing.mTask = null;
			if( mServConn != null )mContext.unbindService(mServConn);

			// mAct is null for consume, or when the buy flow ended before the activity attached.
			if( mAct != null ) {
				billing activity = mAct.get();
				if( activity != null ) activity.finish();
			}

			// Only these three errors get a message; other codes keep mResOpt as built, such as
			// the receipt for status 0 or 3.
			switch( result ) {
				case ERR_GET_PRICE:
					mResOpt = ",\"message\":\"現在購入できません\",\"button\":\"OK\"";
					break;

				case ERR_RES_IDLIST:
					mResOpt = ",\"message\":\"商品リストの取得に失敗しました\",\"button\":\"OK\"";
					break;

				case ERR_DIFFER_PRICE:
					mResOpt = ",\"title\":\"ストアの価格情報が異なります。\",\"message\":\"ストアサーバーに情報が反映されるのを待って下さい。\",\"button\":\"OK\"";
					break;
			}

			// For example, a price mismatch sends
			// {"status":-1,"title":...,"message":...,"button":"OK"}.
			UnityPlayer.UnitySendMessage( mObject, mMethod, "{\"status\":"+ result +mResOpt+"}" );
		}

		
	}


}

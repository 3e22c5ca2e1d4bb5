/*
 * Hosts the native game library in a NativeActivity and connects it to the Play Store in-app
 * billing service through static methods that the native side calls. onCreate stores the activity,
 * the package name and the version in static fields and binds the billing service, and the
 * connection callback fills mService, which every billing call then uses. Results go back to
 * native code only through transactionCallback, which is called from product lookups, completed
 * purchases and restores. Product ids are registered one at a time before an empty id starts the
 * detail query, and FinishMe flags backup data, unbinds and closes the activity.
 */
package com.wellaren.salvation;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GPBilling extends NativeActivity {
	
	private static final String TAG = "billing";
	
	/**
	 * Set in onCreate; rateGame and tryPurchaseProduct use it to start activities, so they rely on
	 * onCreate having already run.
	 */
	private static GPBilling _activity;
	/**
	 * Collects the ids passed to registerProduct. It is created on the first call and never
	 * cleared, so an id registered twice is added twice.
	 */
	private static ArrayList<String> mSkuList;
	
	private static String PACKAGE_NAME;
	private static String VERSION_STRING;
	
	/**
	 * Null until the bind completes and again after a disconnect; billing calls made while it is
	 * null end in their catch blocks.
	 */
	private static IInAppBillingService mService;
	private static ServiceConnection mServiceConn;

	BackupManager mBackupManager;
	 
	/**
	 * Implemented in the native library loaded below; the first argument selects the kind of
	 * event, as the comment at each call marks.
	 */
	private static native void transactionCallback(int result, String productId, String price, int i);
	
	static {
        // Runs when the class loads, before any instance exists, so the native methods resolve by
        // the time they are first called.
        System.loadLibrary("game");
    }
	
    @Override
    public void onCreate(Bundle icicle) {
    	Log.i(TAG, "onCreate");
    	super.onCreate(icicle);
    	_activity = this;
    	PACKAGE_NAME = getApplicationContext().getPackageName();

    	mBackupManager = new BackupManager(this);

        // If the lookup throws, VERSION_STRING stays null and getVersionString returns null.
        try 
        {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
        	VERSION_STRING = packageInfo.versionName;
        } 
        catch (Exception e) 
        {
        }
       
        mServiceConn = new ServiceConnection() {
           @Override
           public void onServiceDisconnected(ComponentName name) {
               mService = null;
               Log.i(TAG, "serviceDisconnected");
           }

           @Override
           public void onServiceConnected(ComponentName name, 
              IBinder service) {
               mService = IInAppBillingService.Stub.asInterface(service);
               Log.i(TAG, "serviceConnected");
           }
        };

        // BIND_AUTO_CREATE starts the service if it is not running, and setPackage limits the
        // intent to the Play Store app.
        bindService(new 
       Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
       mServiceConn, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onDestroy() {
    	Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
    
    public void FinishMe()
    {
        // Posts the work to the UI thread, so FinishMe can be called from any thread; dataChanged
        // asks the backup system to schedule a backup run before the activity closes.
        runOnUiThread(new Runnable() {
            public void run() {
            	Log.i(TAG, "FinishMe");
                mBackupManager.dataChanged();
            	if (mServiceConn != null)
            		unbindService(mServiceConn);
            	
            	finish();
            }
        });
    }
    
    public static void rateGame()
    {
  		// Builds a market scheme link to this package's store page; startActivity throws
  		// ActivityNotFoundException if no app handles it.
  		final String uri = "market://details?id=" +  PACKAGE_NAME;

  		Uri marketUri = Uri.parse(uri);
  		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
  		marketIntent.setData(marketUri);
  		_activity.startActivity(marketIntent);
    }
    public static String getVersionString()
    {
    	return VERSION_STRING;
    }
    
    /**
     * Returns 0 in every path. A non-empty id is only queued, while an empty id sends the whole
     * queue to getSkuDetails on a new thread, so the caller never waits for the lookup.
     */
    public static int registerProduct(String sku) 
    {
    	
    	Log.i(TAG, "registerProduct " + sku );

    	// Store the product_id (sku) in an ArrayList
    	if (mSkuList == null)
    		mSkuList = new ArrayList<String>();

    	if (!sku.isEmpty())
    	{
			mSkuList.add(sku);
    	}
    	else
    	{
    		// Have the billing service query the skus and respond
    		final Bundle querySkus = new Bundle();
    		querySkus.putStringArrayList("ITEM_ID_LIST", mSkuList);
    		
    		Thread thread = new Thread(new Runnable(){
    			@Override
    			public void run() {
    				try {
    					Log.i(TAG, "getSkuDetails() for " + PACKAGE_NAME);

    					// API version 3 with the inapp type asks about one-time products; the
    					// reply carries a response code and, on success, a DETAILS_LIST of JSON
    					// strings.
    					Bundle skuDetails = mService.getSkuDetails(3, PACKAGE_NAME, "inapp", querySkus );
    					Log.i(TAG, "onSkuDetails()");
    					onSkuDetails(skuDetails);
    				} catch(RemoteException re) {
    					Log.e(TAG, "getSkuDetails() R exception: " + re.getMessage() );
    					// Calls registerProduct with an empty id again, which starts a fresh
    					// thread that queries the current list; this repeats as long as the call
    					// keeps failing.
    					registerProduct("");
    				}
    				catch(NullPointerException ne) {
    					Log.e(TAG, "getSkuDetails() NP exception: " + ne.getMessage() );
    					registerProduct("");
    				}
    			}
    		});
    		thread.start();
    	}

    	return 0;
    }
    
    private static void onSkuDetails(Bundle r) {

        // Example: a Long code of 0 comes back as 0 and the details are read; code 6 is logged as
        // 6:Error and the lookup starts again.
        int response = getResponseCodeFromBundle(r);
        if (response == 0 && r.containsKey("DETAILS_LIST"))
        {
            ArrayList<String> responseList = r.getStringArrayList("DETAILS_LIST");
            // Each entry is parsed on its own, so a malformed JSON string is logged and skipped
            // while the other entries are still reported.
            for (String thisResponse : responseList) 
            {
                JSONObject object;
                try {
                        object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        Log.i(TAG, "sku detail: " + sku + " " + price);
                        
                        transactionCallback(5, sku, price, 0 );	// send detail
                      } catch (JSONException je) {
                         Log.e(TAG, "JSONException: " + je.getMessage());
                     }
            }
            Log.i(TAG, "done" );
            
        }
        else if ( response != 0 )
        {
            Log.e(TAG, "getSkuDetails() failed: " + getResponseDesc(response));
            registerProduct("");
        }
        else 
        {
            Log.e(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list." );
        }
        
    }
    
    /**
     * Returns 1 only when the owned-item list contains the id; a null list or any exception,
     * including one from a null mService, gives 0.
     */
    public static int isProductPurchased(String product_id)
    {
    	Log.i(TAG, "isProductPurchased " + product_id );
    	try {
            ArrayList<String> ownedSkus = mService.getPurchases(3, PACKAGE_NAME, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            return ownedSkus != null && ownedSkus.contains(product_id) ? 1 : 0;
         } catch (Exception e) {
        	 Log.e(TAG, "isProductPurchased exception: " + e.getMessage());
         }
    	return 0;
    }
    
    public static int tryPurchaseProduct(String product_id)
    {
    	Log.i(TAG, "tryPurchaseProduct " + product_id );
    	try {
            // The product id is also passed as the developer payload. When the reply has no buy
            // intent, the method falls back to restorePurchases and returns its result, which is
            // 0.
            Bundle response = mService.getBuyIntent(3, PACKAGE_NAME, product_id, "inapp", product_id);
            Log.i(TAG, "getParcelable");
            PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
            	return restorePurchases();
            }
            Log.i(TAG, "startIntent");
            // Request code 1001 is the value onActivityResult checks to recognise the answer from
            // this purchase flow.
            _activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                       1001, new Intent(), 0, 0, 0);
         } catch (Exception e) {
        	 Log.e(TAG, "tryPurchaseProduct exception: " + e.getMessage());
         }

    	return 0;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode );

      // Only a RESULT_OK answer to request 1001 that carries an intent is handled; cancels and
      // other requests are only logged.
      if (requestCode == 1001 && resultCode == RESULT_OK && intent != null) {
         if (resultCode == RESULT_OK)
         {
        	 try {
                 Log.i(TAG, "getExtra");
                 // responseCode is only logged; success is judged from resultCode and from whether
                 // the purchase data parses.
                 int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
                 String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                 String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

                 Log.i(TAG, "responseCode " + responseCode + " " + purchaseData + " " + dataSignature);

                 String purchaseToken = null;
                 JSONObject jo;
				try {
					jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					// Takes token if present, otherwise purchaseToken, otherwise an empty string;
					// an empty token makes doConsumeProduct log an error and skip the consume.
					purchaseToken = jo.optString("token", jo.optString("purchaseToken"));
					
					Log.i(TAG, "You have bought the " + sku + ". Excellent choice, adventurer!");

					transactionCallback(1, sku, "", 0 );	// purchased
					// Consuming right after the callback removes the item from the owned list, so
					// the same product can be bought again.
					doConsumeProduct(sku, purchaseToken);
				} catch (JSONException e) {
	                Log.e(TAG, "Failed to parse purchase data.");

	                transactionCallback(0, "", "", 0 );	// failed
	                e.printStackTrace();
					
				}

            } catch (Exception e) {
               Log.e(TAG, "Unknown Exception " + e.getMessage());
            }
         }
      }
      else
      {
        Log.e(TAG, "request not completed");        
      }

    }
    
    /**
     * Reports each owned id to native code with the same code as a new purchase. It returns 0 in
     * every path. A non-zero response or a null list returns without any callback, and only a
     * thrown exception sends the code 2 callback.
     */
    public static int restorePurchases() {
        Log.i(TAG, "restorePurchases");

    	try {
            Bundle ownedItems = mService.getPurchases(3, PACKAGE_NAME, "inapp",null);
            Log.i(TAG, "getPurchases");

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
            	Log.i(TAG, "checkList");
               ArrayList<String> ownedSkus =
                  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
               ArrayList<String>  purchaseDataList =
                  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
               ArrayList<String>  signatureList =
                  ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
               String continuationToken =
                  ownedItems.getString("INAPP_CONTINUATION_TOKEN");

               if (ownedSkus != null)
               {
            	   Log.i(TAG, "checkItems");
            	   for (int i = 0; i < ownedSkus.size(); ++i) {
            		   String sku = ownedSkus.get(i);

            		   Log.i(TAG, "sku " + sku );
            		   transactionCallback(1, sku, "", 0 );	// restored purchase
            	   }
                   
                   Log.i(TAG, "done" );
                   return 0;
               }
            }
         } catch (Exception e) {
        	 Log.e(TAG, "getBuyIntent() exception: " + e.getMessage());
        	 
        	 transactionCallback(2, "", "", 0 );	// restoring purchases failed
         }

       return 0;
      }

	/**
	 * Runs consumePurchase off the calling thread. A missing token, a non-zero response or a
	 * remote error is turned into a RuntimeException, which the outer block catches and only logs,
	 * so native code is never told the result.
	 */
	void doConsumeProduct(final String sku, final String token) 
	{
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Have the billing service consume the purchase
				try {
					try {
						if(token == null || token.equals("") )
						{
							Log.e(TAG, "Can't consume " + sku + ". No token." );
							throw new RuntimeException("PurchaseInfo is missing token for " + sku);
						}
						final int response = mService.consumePurchase( 3, PACKAGE_NAME, token );
						if (response != 0) {
							Log.e(TAG, "Error consuming consuming " + sku + ". " + getResponseDesc(response)  );
							throw new RuntimeException("Error consuming " + sku);
						}

						Log.i(TAG, "Successfully consumed " + sku );
					} catch (RemoteException e) {
						Log.e(TAG, e.getLocalizedMessage()) ;
						throw new RuntimeException("Remote exception while consuming");
					}
				}
				catch(Exception e) {
					Log.e(TAG, e.getLocalizedMessage()) ;
				}
			}
		});
		thread.start();
	}
	
	
	// Response codes may come as Long instead of Integer
	private static int getResponseCodeFromBundle(Bundle b) 
	{
		// A missing code counts as 0 (OK). A value that is neither Integer nor Long throws a
		// RuntimeException to the caller.
		Object o = b.get("RESPONSE_CODE");
		if (o == null) 
		{
			Log.d(TAG, "Bundle with null response code, assuming OK (known issue)");
	        return 0;
		}
		else if (o instanceof Integer) 
		{
			return ((Integer) o).intValue();
		}
		else if (o instanceof Long) 
		{
			// Long codes are narrowed to int with a plain cast.
			return (int) ((Long) o).longValue();
		}
		else 
		{
			Log.e(TAG, "Unexpected type for bundle response code.");
			Log.e(TAG, o.getClass().getName() );
			throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
		}
	}
	
	private static String getResponseDesc(int code) 
	{
		// Each entry has the form code:text, so store codes 0 to 8 map to their text by array
		// index.
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" + "3:Billing Unavailable/4:Item unavailable/" + "5:Developer Error/6:Error/7:Item Already Owned/" + "8:Item not owned").split("/");
		String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" + "-1002:Bad response received/" + "-1003:Purchase signature verification failed/" + "-1004:Send intent failed/" + "-1005:User cancelled/" + "-1006:Unknown purchase response/" +"-1007:Missing token/" +"-1008:Unknown error/" + "-1009:Subscriptions not available/" +"-1010:Invalid consumption attempt").split("/");
		
		// Helper codes count down from -1000, so index = -1000 - code. For -1003 the index is 3,
		// which gives "-1003:Purchase signature verification failed". -1000 gives index 0, the
		// 0:OK entry, and codes below -1010 fall back to the unknown text.
		if (code <= -1000) 
		{
			int index = -1000 - code;
			return (index >= 0 && index < iabhelper_msgs.length) ? iabhelper_msgs[index] : code + ":Unknown Error";
		}
		else
		{
			// Example: 7 gives "7:Item Already Owned", while 9 gives "9:Unknown" and -5 gives
			// "-5:Unknown".
			return (code >= 0 && code < iab_msgs.length) ? iab_msgs[code] : code + ":Unknown";
		}
	}

}

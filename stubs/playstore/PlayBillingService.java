package playstore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, which can't be had here: the binder that the real
 * billing library binds to (the action below, in the Play Store's package). It answers the calls
 * that billing 5.1.0 makes: billing is supported, the products come from products.json beside this
 * file, and no purchase is owned or completes; only own(), a test's own call, gives the user an
 * owned purchase. The host registers it with the package manager.
 */
public class PlayBillingService extends Binder {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
    private static final int IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10;
    private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    private static final int GET_PRODUCT_DETAILS_EXTRA_PARAMS = 901;
    private static final int ACKNOWLEDGE_PURCHASE_EXTRA_PARAMS = 902;

    private final Context context;
    private final JSONArray products;
    private final List<JSONObject> owned = new ArrayList<>();

    public PlayBillingService(Context context) throws IOException, JSONException {
        this.context = context;
        products = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/playstore/products.json")),
                StandardCharsets.UTF_8));
    }

    /** Gives the user an owned, unacknowledged purchase of the product; returns its JSON. */
    public synchronized JSONObject own(String productId, String orderId, String purchaseToken) throws JSONException {
        JSONObject purchase = new JSONObject().put("orderId", orderId).put("packageName", context.getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", purchaseToken).put("acknowledged", false).put("autoRenewing", true);
        owned.add(purchase);
        return purchase;
    }

    public synchronized boolean isAcknowledged(String purchaseToken) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                return purchase.optBoolean("acknowledged");
            }
        }
        return false;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code > LAST_CALL_TRANSACTION) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        data.readString();
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        try {
            switch (code) {
                case IS_BILLING_SUPPORTED:
                case IS_BILLING_SUPPORTED_EXTRA_PARAMS:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                case GET_PRODUCT_DETAILS_EXTRA_PARAMS:
                    data.readString();
                    List<String> wanted = readBundle(data).getStringArrayList("ITEM_ID_LIST");
                    ArrayList<String> details = new ArrayList<>();
                    for (int i = 0; i < products.length(); i++) {
                        if (wanted != null && wanted.contains(products.getJSONObject(i).getString("productId"))) {
                            details.add(products.getJSONObject(i).toString());
                        }
                    }
                    answer.putStringArrayList("DETAILS_LIST", details);
                    break;
                case GET_PURCHASES_EXTRA_PARAMS:
                    ArrayList<String> items = new ArrayList<>();
                    ArrayList<String> purchases = new ArrayList<>();
                    ArrayList<String> signatures = new ArrayList<>();
                    for (JSONObject purchase : owned) {
                        items.add(purchase.getString("productId"));
                        purchases.add(purchase.toString());
                        signatures.add("");
                    }
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    break;
                case GET_BUY_INTENT_EXTRA_PARAMS:
                    // The flow opens and is never paid for.
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                            new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE));
                    break;
                case ACKNOWLEDGE_PURCHASE_EXTRA_PARAMS:
                    String token = data.readString();
                    for (JSONObject purchase : owned) {
                        if (purchase.getString("purchaseToken").equals(token)) {
                            purchase.put("acknowledged", true);
                        }
                    }
                    break;
                default:
                    return false;
            }
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", 6);
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }
}

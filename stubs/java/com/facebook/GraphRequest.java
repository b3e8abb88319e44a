// Stand-in for the Facebook SDK's GraphRequest (the Graph service): a "me" request answers the
// account of the token from the stand-in's Facebook account, named by the JVM system properties
// fb.id, fb.name and fb.gender. Only the requested "fields" are answered (id and name by default).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final String TAG = "GraphRequest";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main looper, as the SDK calls back.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = me();
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject me() {
        String id = accessToken.getUserId();
        // Name and gender are known for the account the properties name only.
        boolean known = id != null && id.equals(System.getProperty("fb.id"));
        JSONObject me = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", id);
                } else if (known && (field.equals("name") || field.equals("gender"))) {
                    String value = System.getProperty("fb." + field);
                    if (value != null) {
                        me.put(field, value);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not build the answer", e);
        }
        return me;
    }
}

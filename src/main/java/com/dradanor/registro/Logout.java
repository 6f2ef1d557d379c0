/*
 * Signs the user out once the host activity has been created. It asks the server to drop the
 * stored device token, clears the saved email, username and sexo values from private shared
 * preferences, shows a centred custom toast and sends the host back to its start screen. onAttach
 * must run first because every step reaches the activity through mActivity. The host must be
 * MainActivity for the cast to succeed. The server call is asynchronous and only logs its outcome,
 * so the local sign-out goes ahead whether it succeeds or not.
 */
package com.dradanor.registro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;

import org.apache.http.Header;
import org.json.JSONObject;

public class Logout extends Fragment {

    public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";

    /**
     * Set in onAttach and null before then, so the methods that read it need the fragment
     * attached.
     */
    private Activity mActivity;

    public static Logout newInstance() {
        return new Logout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false keeps the inflated view detached from container, because the fragment manager adds
        // the returned view itself.
        View view = inflater.inflate(R.layout.fragment_layout_registrarse,container,false);
        // Inflate the layout for this fragment
        return view;
    }

    /**
     * Reads the saved email and token (empty strings if absent) and posts both to
     * remove_device_token.php. The values are read synchronously here, so they are captured before
     * onActivityCreated clears the email.
     */
    private void removeDeviceToken(){
        SharedPreferences clicoSharedPrefs = mActivity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
        String emailUsuario = clicoSharedPrefs.getString("email","");
        String token = clicoSharedPrefs.getString("token","");
        RequestParams params = new RequestParams();
        params.put("email",emailUsuario);
        params.put("token",token);
        ClicoAPI.post("remove_device_token.php", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The server reply is only logged; nothing in the sign-out depends on it.
                Log.d("RemoveDeviceToken","response: " + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // This overload handles a failure with a JSON error body.
                Log.d("RemoveDeviceToken","Error: " + errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
                // This overload handles a failure whose body is not JSON and arrives as a raw
                // string; it also only logs.
                Log.d("RemoveDeviceToken","Error: " + res);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must come before the preferences are cleared below, or the request would send an
        // empty email.
        removeDeviceToken();
        SharedPreferences clicoSharedPrefs = mActivity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
        String email = clicoSharedPrefs.getString("email","");
        // An empty email means nobody is signed in, so nothing is cleared and a not-registered
        // toast appears instead; both branches return to the start screen.
        if( !email.isEmpty() ){
            SharedPreferences.Editor editor = clicoSharedPrefs.edit();
            editor.putString("email", "");
            editor.putString("username", "");
            editor.putString("sexo","");
            // commit writes synchronously, so the cleared values are stored before the screen
            // change that follows.
            editor.commit();
            makeToast();
            ((MainActivity) mActivity).eligeInicioDesdeRegistro();
        } else {
            makeToastNoEstasRegistrado();
            ((MainActivity) mActivity).eligeInicioDesdeRegistro();
        }

    }

    /**
     * Inflates the shared custom_toast layout, sets the session-closed message and shows it
     * centred for the short duration.
     */
    private void makeToast(){
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) mActivity.findViewById(R.id.toast_layout));

        TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
        vt.setText(Constants.session_closed);

        Toast toast = new Toast(mActivity.getBaseContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Matches makeToast except for the message, which tells the user access needs registration.
     */
    private void makeToastNoEstasRegistrado(){
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) mActivity.findViewById(R.id.toast_layout));

        TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
        vt.setText(Constants.no_access_without_registered);

        Toast toast = new Toast(mActivity.getBaseContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the later lifecycle steps can reach the host activity; onActivityCreated depends
        // on it being set.
        mActivity = activity;

    }
}

/*
 * Cordova plugin that answers a "load" action with a JSON array of the device's account names,
 * filtered by account type when the first argument object has a "type" key. Every failure reaches
 * the caller as a short error code through the callback.
 */
package com.elbetro.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accounts extends CordovaPlugin {
  private static final String PLUGIN_NAME = "Accounts";

  @Override
  public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
    // Set to true only after account names are sent. Unknown actions, empty results and bad
    // arguments all return false.
    boolean ret = false;

    Log.d(PLUGIN_NAME, "action: " + action);
    Log.d(PLUGIN_NAME, "data: " + data.toString());

    try {
      if (action.equals("load")) {
        // A missing or non-object first argument throws JSONException, which the catch turns into
        // "JSON_EXCEPTION".
        JSONObject options = data.getJSONObject(0);
        Context context = cordova.getActivity().getApplicationContext();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts;

        if (options.has("type")) {
          accounts = accountManager.getAccountsByType(options.getString("type"));
        } else {
          accounts = accountManager.getAccounts();
        }

        // An empty account list is reported as "ERROR" instead of an empty array.
        if (accounts.length > 0) {
          JSONArray res = new JSONArray();

          for (int i = 0; i < accounts.length; i++) {
            Account account = accounts[i];
            // Only each account's name is sent and its type is dropped, so two accounts produce a
            // two-element array of name strings.
            res.put(account.name);
          }

          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
          ret = true;
        } else {
          callbackContext.error("ERROR");
        }
      } else {
        callbackContext.error("INVALID_ACTION");
      }

    } catch (JSONException e) {
      callbackContext.error("JSON_EXCEPTION");
    }

    return ret;
  }
}

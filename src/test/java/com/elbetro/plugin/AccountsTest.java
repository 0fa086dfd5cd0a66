/*
 * Robolectric tests drive the Accounts plugin the way Cordova's bridge would. Setup adds two
 * accounts, reads the plugin entries from plugin.xml, and builds a PluginManager over a proxy web
 * view that records each result under its callback id. exec runs one action and reads back what
 * was recorded, and each test checks the status and JSON message.
 */
package com.elbetro.plugin;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** Calls the plugin as a Cordova app does: its entry from plugin.xml, through PluginManager.exec. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
  /**
   * Results are keyed by callback id, and the map's size also numbers the next id.
   */
  private final Map<String, PluginResult> results = new HashMap<>();
  private PluginManager pluginManager;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AccountManager accountManager = AccountManager.get(app);
    accountManager.addAccountExplicitly(new Account("ann@example.com", "com.google"), null, null);
    accountManager.addAccountExplicitly(new Account("bob", "org.example.chat"), null, null);

    ConfigXmlParser config = new ConfigXmlParser();
    XmlPullParser xml = Xml.newPullParser();
    // The relative path resolves against the working directory, so the tests must run from the
    // folder holding plugin.xml.
    xml.setInput(new FileReader("plugin.xml"));
    config.parse(xml);

    AppCompatActivity activity = new AppCompatActivity();
    // Gives the bare activity the application as its base context, so context calls through the
    // activity reach it.
    ReflectionHelpers.setField(activity, "mBase", app);
    // The web view only carries each callback's result back to JavaScript; here, to the test.
    CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
        CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class},
        (proxy, method, args) -> {
          if (method.getName().equals("sendPluginResult")) {
            // args[0] is the result and args[1] its callback id.
            results.put((String) args[1], (PluginResult) args[0]);
          }
          return null;
        });
    pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
        config.getPluginEntries());
  }

  private PluginResult exec(String action, String argsJson) {
    // Ids run Accounts0, Accounts1, and so on; a call that records nothing leaves the size
    // unchanged, so the next call reuses its id.
    String callbackId = "Accounts" + results.size();
    pluginManager.exec("Accounts", action, callbackId, argsJson);
    // Null unless the plugin answered before exec returned.
    return results.get(callbackId);
  }

  private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
    // getStatus returns an int, so the enum's ordinal is compared.
    assertEquals(status.ordinal(), result.getStatus());
    assertEquals(message, result.getMessage());
  }

  @Test
  public void loadAnswersAccountNamesOfAllOrOneType() {
    // The names come back in the order the accounts were added.
    assertResult(PluginResult.Status.OK, "[\"ann@example.com\",\"bob\"]", exec("load", "[{}]"));
    assertResult(PluginResult.Status.OK, "[\"bob\"]",
        exec("load", "[{\"type\":\"org.example.chat\"}]"));
  }

  @Test
  public void errorsAnswerWithTheirNames() {
    // A type with no accounts is expected to answer ERROR, not an empty list.
    assertResult(PluginResult.Status.ERROR, "\"ERROR\"",
        exec("load", "[{\"type\":\"org.example.none\"}]"));
    assertResult(PluginResult.Status.ERROR, "\"INVALID_ACTION\"", exec("save", "[{}]"));
    // An empty argument array, with no options object, is expected to fail as JSON_EXCEPTION.
    assertResult(PluginResult.Status.ERROR, "\"JSON_EXCEPTION\"", exec("load", "[]"));
  }
}

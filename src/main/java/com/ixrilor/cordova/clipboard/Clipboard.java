/*
 * Exposes the system clipboard to Cordova JavaScript as two actions. "copy" puts the first
 * argument on the clipboard as plain text and echoes it back, and "paste" returns the text of the
 * first item of the current clip. Both reply through the callback context, and both return false
 * on failure, as does any unknown action.
 */
package com.ixrilor.cordova.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Clipboard extends CordovaPlugin {

    private static final String actionCopy  = "copy";
    private static final String actionPaste = "paste";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Looked up on every call before the action is checked, so an unknown action still fetches
        // the service.
        ClipboardManager clipboardManager = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        if (action.equals(actionCopy)) {
            try {
                // A missing or non-string first argument throws JSONException, which is reported
                // as JSON_EXCEPTION rather than as a generic error.
                String data = args.getString(0);
                ClipData clip = ClipData.newPlainText("Text", data);
                clipboardManager.setPrimaryClip(clip);
                callbackContext.success(data);
                return true;

            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;

            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }

        } else if (action.equals(actionPaste)) {
            if (! clipboardManager.hasPrimaryClip() || ! clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));

            try {
                // Reads only item 0. For a clip without text, getText() is null, so the toString
                // call throws and the caller gets ERROR with the exception text.
                String clip = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                callbackContext.success(clip == null ? "" : clip);
                return true;

            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        }

        return false;
    }

}

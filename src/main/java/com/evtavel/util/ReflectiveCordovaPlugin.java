package com.evtavel.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A CordovaPlugin whose actions are its @CordovaMethod methods, private ones included.
 */
public class ReflectiveCordovaPlugin extends CordovaPlugin {

    /**
     * Runs the @CordovaMethod method named by the action. An action without one answers false,
     * and Cordova reports it as invalid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Method method;
        try {
            method = getClass().getDeclaredMethod(action, CallbackContext.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
        if (!method.isAnnotationPresent(CordovaMethod.class)) {
            return false;
        }

        try {
            method.setAccessible(true);
            method.invoke(this, callbackContext);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof JSONException) {
                throw (JSONException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
        return true;
    }
}

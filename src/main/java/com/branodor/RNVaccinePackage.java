/*
 * MainActivity lists this package in getPackages, and React Native then calls these three
 * factories with its application context. The tests call createNativeModules themselves to get a
 * module bound to their own context.
 */
package com.branodor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNVaccineModule with React Native; it adds no JavaScript modules or views.
 */
public class RNVaccinePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module. The list holds exactly one entry, so index 0 is the
        // module the tests cast and use.
        return Collections.<NativeModule>singletonList(new RNVaccineModule(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

package com.branodor;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's React Native screen; it hands React Native the packages of the native modules.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        // Must match the name under which the JavaScript side registers its root component.
        return "branodor";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // RNVaccinePackage is what makes RNVaccineModule reachable from JavaScript.
        return Arrays.<ReactPackage>asList(new MainReactPackage(), new RNVaccinePackage());
    }
}

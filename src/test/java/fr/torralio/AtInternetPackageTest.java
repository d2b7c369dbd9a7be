/*
 * Checks that the package creates exactly one native module, an AtInternetModule registered under
 * the name "AtInternet", and no view managers.
 */
package fr.torralio;

import static org.junit.Assert.*;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtInternetPackageTest {

    @Test
    public void registersOnlyTheAtInternetModule() {
        // A plain application context is enough, as only the package's lists are inspected.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        AtInternetPackage pkg = new AtInternetPackage();
        List<NativeModule> modules = pkg.createNativeModules(context);
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof AtInternetModule);
        assertEquals("AtInternet", modules.get(0).getName());
        assertTrue(pkg.createViewManagers(context).isEmpty());
    }
}

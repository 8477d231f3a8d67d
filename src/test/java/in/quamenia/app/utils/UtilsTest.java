package in.quamenia.app.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void internetIsThereWhenEitherNetworkIsConnectedEvenWithoutTheOther() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        int wifi = ConnectivityManager.TYPE_WIFI, mobile = ConnectivityManager.TYPE_MOBILE;

        cm.setNetworkInfo(wifi, network(wifi, false));
        cm.setNetworkInfo(mobile, network(mobile, false));
        assertFalse(Utils.checkInternetConnection(app));
        cm.setNetworkInfo(mobile, network(mobile, true));
        assertTrue(Utils.checkInternetConnection(app));

        // a Wi-Fi-only device has no mobile network at all
        cm.setNetworkInfo(mobile, null);
        assertFalse(Utils.checkInternetConnection(app));
        cm.setNetworkInfo(wifi, network(wifi, true));
        assertTrue(Utils.checkInternetConnection(app));
    }
}

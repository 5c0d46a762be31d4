// Small stand-in for the V2 conference SDK's holder (v2.com.v2confsdkdemo), which no registry
// serves: keeps the one V2ConfSDK the app uses.
package v2.com.v2confsdkdemo.activity;

import com.v2.api.V2ConfSDK;

public class V2Application {
    public static V2ConfSDK mV2ConfSDK;

    // The stand-in engine needs no server setup; userEnter gets the room address itself.
    public static void initRtcEngine(String url, String conferenceNumber) {
        mV2ConfSDK = new V2ConfSDK();
    }
}

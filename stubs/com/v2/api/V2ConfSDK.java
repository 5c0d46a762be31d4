// Small stand-in for the V2 conference SDK (com.v2), which no registry serves. A conference service,
// so a plain stand-in: entering checks the room address and conference number and answers the
// listener; there is no media. Answers come on the main thread, as the SDK's do.
package com.v2.api;

import android.os.Handler;
import android.os.Looper;

import com.v2.util.bean.V2Error;

import java.util.HashMap;
import java.util.Map;

public class V2ConfSDK {
    public interface V2LocalUserEventListener {
        void onLocalUserLoginResponse(V2Error error, Map<String, Object> info);

        void onLocalUserLeaveRoomResponse();

        void onEnterConfFailResponse();

        void onKickConfResponse();

        void onLocalUserJoinRoomResponse(V2Error error, Map<String, Object> info);

        void onLocalUserOpenVoiceResponse(V2Error error);

        void onLocalUserUnopenVoiceResponse(V2Error error);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private V2LocalUserEventListener listener;

    public void registerV2LocalUserEventListener(V2LocalUserEventListener listener) {
        this.listener = listener;
    }

    public void userEnter(String url, String port, String conferenceNumber, String realName,
                          String homePassword, String userName, String password) {
        final V2Error error = isEmpty(url) || isEmpty(conferenceNumber)
                ? new V2Error("房间地址或会议号为空") : null;
        final Map<String, Object> info = error == null ? new HashMap<String, Object>() : null;
        if (info != null) {
            info.put("url", url);
            info.put("port", port);
            info.put("conferenceNumber", conferenceNumber);
            info.put("realName", realName);
            info.put("userName", userName);
        }
        main.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onLocalUserLoginResponse(error, info);
                }
            }
        });
    }

    public void userExit() {
        main.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onLocalUserLeaveRoomResponse();
                }
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}

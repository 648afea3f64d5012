package com.elvovia.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;

import com.elvovia.ad.stub.AdServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {

    static String adJson(String endAction) throws Exception {
        final File folder = ExampleHarness.folder();
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(folder, "ad.json").toPath()),
                StandardCharsets.UTF_8));
        final JSONObject creative = json.getJSONArray("ads").getJSONObject(0).getJSONArray("creatives").getJSONObject(0);
        creative.getJSONObject("customLayout").getJSONArray("events").put(new JSONObject(
                "{type:PLAY_IN_FULLSCREEN,x:140,y:0,width:40,height:40,zIndex:1}"));
        final String spec = "{orientation:FIX_TO_LANDSCAPE,soundEnabled:true,tapAction:PAUSE_RESUME,endAction:PAUSE_RESUME,"
                + "elementConfig:{visible:true},closeBanner:{viewId:ic_menu_close_clear_cancel,alignment:TOP_RIGHT,visibility:ALWAYS,"
                + "position:{portraitWidth:0.1,portraitHeight:1,landscapeWidth:0.1,landscapeHeight:1}},"
                + "soundToggle:{visibility:ALWAYS,seekable:true,leftButtons:[PAUSE_RESUME],rightButtons:[TOGGLE_SOUND],backgroundColor:'#80000000'}}";
        creative.put("fullScreenLayout", new JSONObject("{endAction:{type:" + endAction + ",callToAction:" + spec + "},"
                + "buttonConfig:{type:BUTTON_PLACEMENT_CONFIG,placement:" + spec + "},sound:{mode:DISABLE},"
                + "settings:{continuePlayback:true,sound:ENABLE},portrait:{},landscape:{}}"));
        return json.toString();
    }

    static boolean inside(View v, View root) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            if (p == root) return true;
        }
        return false;
    }

    @Test
    public void playInFullScreenAndExit() throws Exception {
        final ExampleHarness h = new ExampleHarness(ExampleHarness.folder(), adJson("CALL_TO_ACTION"));
        try {
            h.show(3000);
            System.out.println("calls " + h.calls + " states " + h.states);
            h.tap(160, 20);
            h.play(500);
            final Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("dialog " + d + " showing " + (d != null && d.isShowing()));
            System.out.println("orientation " + h.activity.getRequestedOrientation());
            h.settle();
            for (AdServerStub.Request r : h.server.requests()) System.out.println(r);
            System.out.println(AdPlayerSdk.sessions.size());
        } finally {
            h.close();
        }
    }
}

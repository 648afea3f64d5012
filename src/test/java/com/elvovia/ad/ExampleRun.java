package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elvovia.ad.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example: `mvn -q test -Dtest=ExampleRun` (-Dexample.ads=<folder> serves another ad folder).
 * The stand-in ad server serves the folder, ExampleActivity starts the SDK and shows the ad, the
 * device's part is played here, and what happens is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** The file the thumbnail over the video was decoded from, or null once it is gone. */
    private static String thumbnail(CustomLayoutAd ad) {
        final ImageView view = ad.videoView.imageView;
        // getCreatedFromPath is Robolectric's record of the file a shadow bitmap was decoded from,
        // so it names the image file.
        return view == null ? null : shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    @Test
    public void run() throws Exception {
        final ExampleHarness h = new ExampleHarness(ExampleHarness.folder(), null);
        System.out.println("stand-in ad server " + h.server.baseUrl() + " serves " + ExampleHarness.folder());
        try {
            System.out.println("-- show() and play " + (ExampleHarness.VIDEO_MS + 1000) + " ms");
            // show(0) gives the video its surface but advances no device time, so the thumbnail
            // printed next is the one from before playback.
            final CustomLayoutAd ad = h.show(0);
            System.out.println("thumbnail before the start (playing=" + ad.videoView.isPlaying() + "): "
                    + thumbnail(ad));
            // VIDEO_MS + 1000 is 13000 ms, one second past the 12000 ms duration registered for
            // each .mp4, so the video reaches its end.
            h.play(ExampleHarness.VIDEO_MS + 1000);
            System.out.println("thumbnail after the start: " + thumbnail(ad));
            System.out.println("-- tap the ad (its REDIRECT event), then its CLOSE event");
            h.tap(160, 90);
            // The onClick call may come from work that another thread posts to the main looper, so
            // until() pumps the looper until it is heard, for up to 5 s.
            ExampleHarness.until(() -> h.heard("onClick"));
            // getNextStartedActivity removes and returns the intent the click started, or null if
            // none was started.
            final Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("started activity: " + (browser == null ? null : browser.getData()));
            h.tap(300, 20);
            System.out.println("ad view in the layout after close: " + (h.activity.adView.getParent() != null));
            // settle() waits until the request count stops changing for 500 ms, so the lists
            // printed below include beacons sent after the close.
            h.settle();
            System.out.println("-- states seen (LOADING lasts only inside show()): " + h.states);
            System.out.println("-- listener calls:");
            for (String call : h.calls) {
                System.out.println("  " + call);
            }
            for (AdPlayerSdk.Session session : AdPlayerSdk.sessions) {
                final StringBuilder events = new StringBuilder();
                for (AdPlayerSdk.EventParams e : session.events) {
                    events.append(' ').append(e.type).append(e.position == null ? "" : "@" + e.position);
                }
                System.out.println("-- measurement session (stand-in) " + session.request.url + " ids=" + session.ids
                        + " volumes=" + session.volumes + " stopped=" + session.stopped + "; events:" + events);
            }
            System.out.println("-- requests the stand-in received:");
            // The group captures the digits of a tp parameter whether it comes first (?) or later
            // (&); for "/bc?x=1&tp=3" it gives 3, which BeaconType.fromValue turns into a type.
            final Pattern tp = Pattern.compile("[?&]tp=(\\d+)");
            for (AdServerStub.Request r : h.server.requests()) {
                final Matcher m = tp.matcher(r.path);
                // Requests without a tp parameter print unlabelled.
                System.out.println("  " + (m.find() ? BeaconType.fromValue(Integer.parseInt(m.group(1))) + " " : "") + r);
            }
        } finally {
            h.close();
        }
    }
}

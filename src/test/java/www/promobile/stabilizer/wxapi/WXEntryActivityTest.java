/*
 * Calls WXEntryActivity's two WeChat callbacks directly under Robolectric: a message request must
 * start MainActivity, and a show-message request must toast the extInfo of the WXAppExtendObject
 * it carries. The stubbed base activity's callbacks are empty, so everything checked comes from
 * WXEntryActivity's own overrides.
 */
package www.promobile.stabilizer.wxapi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import www.promobile.stabilizer.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The activity WeChat calls back with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatsTwoCallbacksOpenTheAppAndShowTheMessageText() {
        WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);

        // A message with no media object is enough for this callback.
        entry.onGetMessageFromWXReq(new WXMediaMessage());
        Intent launch = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        WXAppExtendObject extension = new WXAppExtendObject();
        extension.extInfo = "Sent from WeChat";
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = extension;
        entry.onShowMessageFromWXReq(message);
        assertEquals("Sent from WeChat", ShadowToast.getTextOfLatestToast());
    }
}

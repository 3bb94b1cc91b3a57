package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's WeChat message (not served by any registry): only the media object the
 * app reads.
 */
public class WXMediaMessage {

    public IMediaObject mediaObject;

    /**
     * What a message carries, e.g. WXAppExtendObject.
     */
    public interface IMediaObject {
    }
}

/*
 * Checks two helpers: Md5Utils.md5 gives the digest as lowercase hex and null for blank input, and
 * HttpRequest joins its parameters into an encoded query string.
 */
package utils;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.hash.Md5Utils;
import utils.request.HttpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilsTest {

    @Test
    public void md5IsTheLowerCaseHexDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        assertNull(Md5Utils.md5("  "));
    }

    @Test
    public void encodedParamsJoinAndEncodeValues() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", "a b&c");
        params.put("v", "1");
        // LinkedHashMap fixes the order. A space becomes "+" and "&" becomes %26, and no
        // parameters give an empty string.
        assertEquals("name=a+b%26c&v=1", new HttpRequest("http://localhost/", params).getEncodedParams());
        assertEquals("", new HttpRequest("http://localhost/").getEncodedParams());
    }
}

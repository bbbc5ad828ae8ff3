/*
 * Round-trips a tag-style string through MyEncrDecr with one key: the ciphertext must differ from
 * the input and decrypt back to it exactly.
 */
package zenvavia.com.wargakita1.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class MyEncrDecrTest {
    @Test
    public void aTagTextEncryptsAndDecryptsBackToItself() throws Exception {
        MyEncrDecr crypto = new MyEncrDecr();
        String tag = "CP:Gate North;Zone A";
        String enc = crypto.encrypt(tag, "tagkey");
        assertNotEquals(tag, enc);
        assertEquals(tag, crypto.decrypt(enc, "tagkey"));
    }
}

/*
 * Checks that encodeURI leaves a fully valid URL unchanged and escapes a space, a quote and each
 * UTF-8 byte of é.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilTest
{
    @Test
    void encodeURIEscapesOnlyWhatMayNotStandInUrl()
    {
        String valid = "https://h.example:8080/a-b_c.~d/%20x;p?q=1&r=[2]+$!*'(),@#frag";
        assertEquals(valid, Util.encodeURI(valid));
        assertEquals("http://h/a%20b%C3%A9%22.pdf", Util.encodeURI("http://h/a bé\".pdf"));
    }
}

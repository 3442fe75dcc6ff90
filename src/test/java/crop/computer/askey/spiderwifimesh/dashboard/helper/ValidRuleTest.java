/*
 * Pins the limits of the ValidRule checks for Wi-Fi names and keys and for account email and
 * password, using values just inside and just outside each limit.
 */
package crop.computer.askey.spiderwifimesh.dashboard.helper;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValidRuleTest {

    @Test
    public void wifiSsidTakesOneToThirtyTwoCharactersWithoutSpacesQuotesOrAmpersand() {
        assertTrue(ValidRule.isValidWiFiSsid("Mesh-5G"));
        // Exactly 32 characters pass; the 33-character string below fails.
        assertTrue(ValidRule.isValidWiFiSsid("abcdefghijklmnopqrstuvwxyz012345"));
        assertFalse(ValidRule.isValidWiFiSsid(""));
        assertFalse(ValidRule.isValidWiFiSsid("abcdefghijklmnopqrstuvwxyz0123456"));
        assertFalse(ValidRule.isValidWiFiSsid("my mesh"));
        assertFalse(ValidRule.isValidWiFiSsid("mesh&co"));
        assertFalse(ValidRule.isValidWiFiSsid("it's"));
    }

    @Test
    public void wifiKeyTakesEightToSixtyFourAsciiCharactersWithoutQuotesOrAmpersand() {
        assertTrue(ValidRule.isValidWiFiPwd("12345678"));
        assertFalse(ValidRule.isValidWiFiPwd(""));
        assertFalse(ValidRule.isValidWiFiPwd("1234567"));
        assertFalse(ValidRule.isValidWiFiPwd("pass&word"));
        // Fails although its length is within range, because it contains non-ASCII letters.
        assertFalse(ValidRule.isValidWiFiPwd("pässwörter"));
        // A 65-character key: a new char array holds 65 '\0' characters, each replaced by 'a'.
        assertFalse(ValidRule.isValidWiFiPwd(new String(new char[65]).replace('\0', 'a')));
    }

    @Test
    public void accountRulesNeedAnAtSignAndEightCharacters() {
        assertTrue(ValidRule.isValidAccountEmail("user@example.com"));
        assertFalse(ValidRule.isValidAccountEmail("user.example.com"));
        assertTrue(ValidRule.isValidAccountPwd("12345678"));
        assertFalse(ValidRule.isValidAccountPwd("1234567"));
    }
}

/*
 * Tests how a recording's DLNA protocolInfo string is parsed into its four colon-separated fields
 * and seek capabilities, and how a playback item carrying it is written to DIDL-Lite and parsed
 * back. Each test builds its own objects from the shared constant, so there is no state between
 * tests and they can run in any order.
 */
package jp.co.prirolix.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TV playback hands the player a ContentVideoItem whose Res carries the recording's URI,
 * protocolInfo, duration and size (as the TV play screen builds it). The player decides time and
 * byte seeking from the parsed protocolInfo and reads the item back through DIDL-Lite.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackItemMetadataTest {

    /** protocolInfo of a finished DTCP-IP recording (time seek, DLNA 1.5, cleartext byte seek). */
    private static final String RECORDED =
            "http-get:*:application/x-dtcp1;CONTENTFORMAT=\"video/vnd.dlna.mpeg-tts\""
            + ":DLNA.ORG_OP=10;DLNA.ORG_FLAGS=01109000000000000000000000000000;DTCP.COM_FLAGS=C0000000";

    @Test
    public void protocolInfoOfRecordingIsParsedIntoItsFields() throws Exception {
        ProtocolInfo info = new ProtocolInfo(RECORDED);

        assertEquals("http-get", info.getFirstField());
        assertEquals("*", info.getSecondField());
        assertEquals("application/x-dtcp1", info.getThirdField().getBaseType());
        assertEquals("video/vnd.dlna.mpeg-tts", info.getThirdField().getParameter("CONTENTFORMAT"));

        FourthField fourth = info.getFourthField();
        // Under the DLNA operations parameter, the first digit of DLNA.ORG_OP=10 is read as the A
        // value and the second as the B value.
        assertTrue(fourth.getOpParamAval());
        assertFalse(fourth.getOpParamBval());
        assertTrue(fourth.getFlagsPrimaryParam(FourthField.FLAGS_PARAM_BIT_24_TM_S));
        assertTrue(fourth.getFlagsPrimaryParam(FourthField.FLAGS_PARAM_BIT_20_DLNA_V1_5_FLAG));
        assertFalse(fourth.getFlagsPrimaryParam(FourthField.FLAGS_PARAM_BIT_26_SN_INCREASING));
        assertEquals("C0000000", fourth.getOtherParam("DTCP.COM_FLAGS"));

        assertTrue(info.canSeekInTimeDomain());
        // Byte seeking is expected to be off here because the B value of DLNA.ORG_OP is 0.
        assertFalse(info.canSeekInNwByteDomain());
        // The string must be rebuilt exactly as given, so quoting, field order and parameter order
        // all have to be kept.
        assertEquals(RECORDED, info.toString());
    }

    @Test
    public void settingAParameterThatIsThereReplacesIt() throws Exception {
        ProtocolInfo info = new ProtocolInfo(RECORDED);
        info.getThirdField().setParameter("CONTENTFORMAT", "video/mpeg");

        assertEquals("video/mpeg", info.getThirdField().getParameter("CONTENTFORMAT"));
        // Matching the surrounding semicolon, quotes and colon checks that the value is replaced
        // inside the third field, not appended elsewhere.
        assertTrue(info.toString(), info.toString().contains(";CONTENTFORMAT=\"video/mpeg\":"));
    }

    @Test
    public void playbackItemSurvivesDidlLiteRoundTrip() throws Exception {
        Res res = new Res();
        res.setUri(Uri.parse("http://127.0.0.1:64210/dlna/item/42.ts"));
        res.setProtocolInfo(new ProtocolInfo(RECORDED));
        // 5025678 ms is 1 h (3600000) + 23 min (1380000) + 45 s (45000) + 678 ms, which is the
        // duration text expected below.
        res.setDuration(new Duration(5025678L));
        // This size is larger than the int maximum of 2147483647, so it only survives if it is
        // kept as a long throughout.
        res.setSize(3000000000L);
        ContentVideoItem item = new ContentVideoItem();
        item.addRes(res);

        String didl = item.toString();
        assertTrue(didl, didl.contains("duration=\"1:23:45.678\""));
        assertTrue(didl, didl.contains("size=\"3000000000\""));
        assertTrue(didl, didl.contains(">http://127.0.0.1:64210/dlna/item/42.ts</res>"));

        ContentVideoItem parsed = new ContentVideoItem("uuid:device", didl);
        // The round trip must give back exactly one res, with none dropped or duplicated.
        assertEquals(1, parsed.getAllRes().size());
        Res back = parsed.getRes(0);
        assertEquals("http://127.0.0.1:64210/dlna/item/42.ts", back.getUri().toString());
        assertEquals(3000000000L, back.getSize());
        assertNotNull(back.getDuration());
        assertEquals(5025678L, back.getDuration().getTimeMillis());
        assertEquals(RECORDED, back.getProtocolInfo().toString());
        assertTrue(back.getProtocolInfo().canSeekInTimeDomain());
    }
}

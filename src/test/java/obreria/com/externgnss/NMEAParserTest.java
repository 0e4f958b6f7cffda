/*
 * Unit tests of NMEAParser without an Android runtime. They feed it single GNGLL and GPGSV
 * sentences, a byte stream through its queue, and a distance query, then check the fix, position,
 * satellite count and sentence counter.
 */
package obreria.com.externgnss;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NMEAParserTest
{
    /**
     * 5230.00000 N is 52° 30.00000', which is 52.5. 01324.12349 E is 13 + 24.12349/60. The A after
     * the time marks the data valid.
     */
    private static final String GLL_VALID = "$GNGLL,5230.00000,N,01324.12349,E,123519.00,A,A*77";

    private static void put(BlockingQueue<Byte> queue, String text)
    {
        for (byte b : text.getBytes(StandardCharsets.US_ASCII))
        {
            queue.add(b);
        }
    }

    @Test
    public void gngllSetsPositionAndFixOnlyWhenValidAndLongEnough()
    {
        NMEAParser parser = new NMEAParser();
        parser.parseSentence(GLL_VALID);
        assertTrue(parser.checkFix());
        assertEquals(52.5, parser.getLatitude(), 1e-9);
        assertEquals(13 + 24.12349 / 60, parser.getLongitude(), 1e-9);

        // A cut-off sentence is expected to leave both the fix and the position as they were.
        parser.parseSentence("$GNGLL,5230.00");
        assertTrue(parser.checkFix());
        assertEquals(52.5, parser.getLatitude(), 1e-9);

        // Status V clears the fix but keeps the last latitude.
        parser.parseSentence("$GNGLL,5231.00000,N,01325.00000,E,123520.00,V,N*6B");
        assertFalse(parser.checkFix());
        assertEquals(52.5, parser.getLatitude(), 1e-9);

        // A malformed latitude is expected to clear the fix.
        parser.parseSentence("$GNGLL,52x1.00000,N,01325.00000,E,123520.00,A,A*6B"); // garbled
        assertFalse(parser.checkFix());

        // S and W make the values negative.
        parser.parseSentence("$GNGLL,3352.00000,S,15112.00000,W,123519.00,A,A*77");
        assertEquals(-33 - 52.0 / 60, parser.getLatitude(), 1e-9);
        assertEquals(-151 - 12.0 / 60, parser.getLongitude(), 1e-9);
    }

    @Test
    public void gpgsvGivesSatellitesInView()
    {
        NMEAParser parser = new NMEAParser();
        parser.parseSentence("$GPGSV,3,1,11,02,47,293,38*7A");
        assertEquals(11, parser.getSatCount());
        // A malformed count keeps the earlier value of 11.
        parser.parseSentence("$GPGSV,3,1,1x,02,47,293,38*7A"); // garbled
        assertEquals(11, parser.getSatCount());
    }

    @Test
    public void byteStreamParsesAfter512BytesAndJoinsASentenceSplitAcrossChunks()
    {
        NMEAParser parser = new NMEAParser();
        BlockingQueue<Byte> queue = new LinkedBlockingQueue<Byte>();
        parser.setReceiveByteStream(queue);
        String lines = "";
        for (int i = 0; i < 18; i++)
        {
            lines += "$GNTXT,01,01,02,filler*00\r\n"; // 27 bytes
        }

        // 18 × 27 + 26 = 512 bytes. With exactly 512 queued, the parser takes nothing, so it needs
        // more than 512 bytes before it starts.
        put(queue, lines + GLL_VALID.substring(0, 26)); // 512 bytes: too few
        parser.handleReceiveByteStream();
        assertEquals(0, parser.getSentenceCounter());
        assertEquals(512, queue.size());

        // At 513 bytes the 18 complete filler lines are parsed. The unterminated GNGLL is held
        // back, so it is neither counted nor used for a fix.
        put(queue, GLL_VALID.substring(26, 27)); // the GNGLL is still cut off
        parser.handleReceiveByteStream();
        assertEquals(18, parser.getSentenceCounter());
        assertFalse(parser.checkFix());

        // The rest of the GNGLL and its CRLF complete the held-back part: 1 sentence, plus 36
        // fillers, and the queue ends empty.
        put(queue, GLL_VALID.substring(27) + "\r\n" + lines + lines);
        parser.handleReceiveByteStream();
        assertEquals(18 + 1 + 36, parser.getSentenceCounter());
        assertTrue(parser.checkFix());
        assertEquals(13 + 24.12349 / 60, parser.getLongitude(), 1e-9);
        assertEquals(0, queue.size());
    }

    @Test
    public void calcDistanceGivesMetres()
    {
        NMEAParser parser = new NMEAParser();
        parser.parseSentence("$GNGLL,5230.00000,N,01324.00000,E,123519.00,A,A*77");
        // Only the latitude differs, by 0.001°, because 01324.00000 is 13.4. At an earth radius of
        // about 6371 km, that is 6371000 × π/180 × 0.001 ≈ 111.19 m.
        assertEquals(111.194927, parser.calcDistance(52.501, 13.4), 1e-6);
    }
}

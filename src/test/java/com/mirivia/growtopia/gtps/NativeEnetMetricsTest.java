/*
 * Unit-tests decoding and formatting of the native ENet observer's snapshot array. It also holds
 * the helpers other tests use to build snapshots and hand them to the native library. A snapshot
 * is eight header words followed by 24 records of 24 words each, and record puts the given fields
 * at fixed word positions. decode checks the size and keeps records by sequence against the
 * header's newest sequence. format turns them into timed lines within a length budget.
 */
package com.mirivia.growtopia.gtps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class NativeEnetMetricsTest {
    /** Removes the files that the native library reads. */
    static void removeInputs() {
        new File(System.getenv("GTPS_ENET_SNAPSHOT")).delete();
        new File(System.getenv("GTPS_TLS_SNAPSHOT")).delete();
    }

    @Test public void decodeChecksSizeOrdersBySequenceAndKeepsTheHeadsSlots() throws Exception {
        try {
            // 583 words is one short of the 8 + 24 * 24 = 584 that snapshot builds, so decode must
            // reject it.
            NativeEnetMetrics.decode(new long[583], 1, 2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        long[] data = snapshot(9, record(3), record(1), record(5), record(2));
        // Lowering the newest sequence to 3 drops record 5; the other three come back in order 1,
        // 2, 3, though they are stored as 3, 1, 5, 2.
        data[4] = 3;
        JSONArray records = NativeEnetMetrics.decode(data, 1, 2).getJSONArray("records");
        assertEquals(3, records.length());
        for (int i = 0; i < 3; i++) assertEquals(i + 1, records.getJSONArray(i).getLong(0));
    }

    @Test public void formatKeepsFourNewestSamplesAndItsCauseAndCodeRules() throws Exception {
        long[] data = snapshot(5, record(1, 3, 0, 0, 101), record(2, 3, 0, 0, 102), record(3, 3, 0, 0, 103),
            record(4, 3, 0, 0, 104), record(5, 3, 0, 0, 105), record(6, 3, 0, 0xFFFFFFF0L, 106),
            record(7, 11, 0, 5), record(8, 12, 3, 5, 0, 0, 4), record(9, 1, 2, 5));
        String text = NativeEnetMetrics.format(NativeEnetMetrics.decode(data, 1, 1_000_000));
        // Records 1 to 6 are all kind 3 samples, and only the four newest, RTT 103 to 106, are
        // kept.
        assertFalse(text.contains("RTT=101ms") || text.contains("RTT=102ms"));
        assertTrue(text.contains("RTT=103ms") && text.contains("RTT=105ms"));
        // The ENet clock wraps at 32 bits: a stamp of 0xFFFFFFF0 is 21 ms before clock 5.
        assertTrue(text, text.contains("1970-01-01 00:16:39.979Z conn#1 Transport sample; statsState=0\n RTT=106ms"));
        // Kind 11 with cause 0 prints cause=unavailable, kind 12 with cause 3 and code 4 prints a
        // client disconnect call with its code, and kind 1 with cause 2 prints a connect attempt
        // caused by an acknowledgement timeout.
        assertTrue(text, text.contains(" conn#1 ENet acknowledgement timeout reached; statsState=0; cause=unavailable\n"));
        assertTrue(text, text.contains(" conn#1 Client called ENet disconnect; statsState=0;"
            + " cause=client disconnect API call; disconnect code=4\n"));
        assertTrue(text, text.contains(" conn#1 Connect attempt; statsState=0; cause=ENet acknowledgement timeout\n"));
    }

    @Test public void formatTrimsOldestSamplesThenOldestRowsToItsBudget() throws Exception {
        long[][] records = new long[24][];
        for (int i = 0; i < 24; i++) {
            // The first four records are kind 3 samples and the other twenty are kind 10 rows,
            // each with RTT 1000 + i; every record also gets a large value in its last word.
            records[i] = record(i + 1, i < 4 ? 3 : 10, 1, 5, 1000 + i);
            records[i][23] = 0x7fffffffffffL;
        }
        String text = NativeEnetMetrics.format(NativeEnetMetrics.decode(snapshot(5, records), 1, 1));
        // Over budget, all the samples go first and then the oldest rows, including the one with
        // RTT 1004, while the newest, RTT 1023, stays and the text ends under 8500 characters.
        assertFalse(text, text.contains("Transport sample"));
        assertFalse(text, text.contains("RTT=1004ms"));
        assertTrue(text, text.contains("RTT=1023ms"));
        assertTrue(text.length() < 8500);
    }

    /** Writes the values to the file that the native library reads. */
    static void input(String variable, long[] values) throws Exception {
        StringBuilder text = new StringBuilder();
        for (long value : values) text.append(value).append(' ');
        // Values are written as decimal text separated by spaces, replacing what the file held
        // before.
        Files.write(new File(System.getenv(variable)).toPath(), text.toString().getBytes("UTF-8"));
    }

    /** The observer's array: header (revision 1, newest sequence, 7 service calls, ENet clock), then the records. */
    static long[] snapshot(long clock, long[]... records) {
        long[] data = new long[8 + 24 * 24];
        data[1] = 1;
        data[3] = 1;
        data[5] = 7;
        data[7] = clock;
        for (int i = 0; i < records.length; i++) {
            // Record i is copied into slot i after the eight header words, and unused slots stay
            // zero.
            System.arraycopy(records[i], 0, data, 8 + i * 24, 24);
            // Word 4 ends as the largest sequence among the records, so a test can lower it
            // afterwards.
            data[4] = Math.max(data[4], records[i][0]);
        }
        return data;
    }

    /** A record: sequence, kind, cause, stamp, RTT, loss, disconnect code; connection 1, the rest 0. */
    static long[] record(long sequence, long... words) {
        long[] record = new long[24];
        record[0] = sequence;
        record[1] = 1;
        // Missing trailing values are padded with zeros, so record(3) is sequence 3 with every
        // field 0.
        long[] fields = Arrays.copyOf(words, 6);
        record[2] = fields[0];
        record[3] = fields[1];
        record[4] = fields[2];
        record[6] = fields[3];
        record[8] = fields[4];
        // The six fields land in words 2, 3, 4, 6, 8 and 18, and every other word after word 1
        // stays zero.
        record[18] = fields[5];
        return record;
    }
}

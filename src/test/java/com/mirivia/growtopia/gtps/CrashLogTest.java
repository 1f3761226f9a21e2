/*
 * Unit-tests CrashLog's parts without Android: session validity, which exits are retained, the
 * protobuf tombstone parser and its limits, the binary history file, and the merge rules of Data.
 * Tombstones are built with message, which writes protobuf wire format from id and value pairs.
 * The tombstone and its expected summary are shared with CrashHistoryTest. A and B are two fixed
 * well-formed session ids; CrashLog.id supplies fresh ones.
 */
package com.mirivia.growtopia.gtps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ApplicationExitInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashLogTest {
    /**
     * Each test gets its own empty directory, so load starts with no history file.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private static final String A = "0123456789abcdef0123456789abcdef", B = "fedcba9876543210fedcba9876543210";

    @Test public void pendingSessionIsAWellFormedUnboundSessionAtMostFiveMinutesOld() {
        String id = CrashLog.id();
        // Start 1000 and now 301000 are exactly 300,000 ms apart, the five-minute edge, which
        // still counts; one more millisecond does not, and neither does a now before the start.
        assertTrue(CrashLog.pendingSession(id, 0, 1000, 301000));
        assertFalse(CrashLog.pendingSession(id, 0, 1000, 301001));
        assertFalse(CrashLog.pendingSession(id, 0, 1000, 999));
        // A zero start time, a nonzero second argument or an uppercase id each reject the session.
        assertFalse(CrashLog.pendingSession(id, 0, 0, 1000));
        assertFalse(CrashLog.pendingSession(id, 5, 1000, 2000));
        assertFalse(CrashLog.pendingSession(id.toUpperCase(), 0, 1000, 2000));
    }

    @Test public void retainKeepsCrashesAndMeaningfulExits() {
        for (int reason : new int[] {ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                ApplicationExitInfo.REASON_LOW_MEMORY}) {
            // These reasons are kept whatever the status.
            assertTrue(CrashLog.retain(reason, 0));
        }
        // For signalled and self exits the status decides: 11 and 1 are kept, 9 and 0 are not;
        // user-requested exits are dropped.
        assertTrue(CrashLog.retain(ApplicationExitInfo.REASON_SIGNALED, 11));
        assertFalse(CrashLog.retain(ApplicationExitInfo.REASON_SIGNALED, 9));
        assertTrue(CrashLog.retain(ApplicationExitInfo.REASON_EXIT_SELF, 1));
        assertFalse(CrashLog.retain(ApplicationExitInfo.REASON_EXIT_SELF, 0));
        assertFalse(CrashLog.retain(ApplicationExitInfo.REASON_USER_REQUESTED, 0));
    }

    @Test public void tombstoneSummarizesTheCrashingThreadAndRejectsMalformedInput() throws Exception {
        assertEquals(TOMBSTONE_SUMMARY, CrashLog.tombstone(tombstone()));
        // An unknown machine adds no ABI line, and no thread with the crashing id gives no frames.
        assertEquals("Native signal: 6; signal code: 0\nCrashing-thread frames unavailable.",
            CrashLog.tombstone(message(1, 7L, 6, 3L, 10, message(1, 6L), 16, message(1, 4L))));
        byte[][] malformed = {{0x08, (byte) 0x80}, {0x0b}, {0x12, 0x05, 0x01}, {0x00, 0x01}, {0x0d, 1, 2}};
        // Each malformed input must raise IOException rather than return text; fail is reached
        // only if parsing succeeds.
        for (byte[] data : malformed) {
            try {
                CrashLog.tombstone(data);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test public void varintAndFieldsStopAtTheirLimits() throws Exception {
        // These two bytes are what the varint helper below writes for 150.
        assertEquals(150, CrashLog.varint(new byte[] {(byte) 0x96, 0x01}, new int[1], 2));
        byte[] wide = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 0x01};
        // Nine 0xFF bytes carry 63 one bits and the final 0x01 supplies bit 63, giving -1; a final
        // 0x02 would need a bit past 64 and must throw.
        assertEquals(-1L, CrashLog.varint(wide, new int[1], 10));
        wide[9] = 0x02;
        byte[] fields = new byte[2 * 4097];
        // Each pair is tag 0x08, field 1 as a varint by the id << 3 rule in message, followed by a
        // zero value.
        for (int i = 0; i < fields.length; i += 2) fields[i] = 0x08;
        // 4096 pairs parse; the full 4097 pairs go past the field limit and must throw.
        assertEquals(4096, CrashLog.fields(fields, 0, fields.length - 2).size());
        for (Parse overflow : new Parse[] {() -> CrashLog.varint(wide, new int[1], 10),
                () -> CrashLog.fields(fields, 0, fields.length)}) {
            try {
                overflow.run();
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test public void loadReadsWhatSaveWroteAndRejectsMalformedOrOversizedFiles() throws Exception {
        File dir = folder.getRoot(), file = new File(dir, "gtps-crash-history.bin");
        CrashLog.Data data = new CrashLog.Data();
        data.bind(A, 100, 7, true);
        CrashLog.Event event = new CrashLog.Event("os:1", 150, 7, 5, 0, "exit", "detail");
        // With no token, pid 7 at time 150 is matched to session A, which was bound at time 100
        // with pid 7.
        data.associate(event, null);
        data.add(event);
        CrashLog.save(dir, data);
        CrashLog.Data loaded = CrashLog.load(dir);
        assertEquals(7, loaded.session(A).pid);
        assertTrue(loaded.session(A).ready);
        CrashLog.Event read = loaded.events.get(0);
        // Every event field, the session and the association text survive saving and loading.
        assertEquals("os:1 150 7 5 exit detail " + A + " recorded PID and session time", read.key + " "
            + read.time + " " + read.pid + " " + read.reason + " " + read.kind + " " + read.detail + " "
            + read.session + " " + read.association);
        byte[] saved = Files.readAllBytes(file.toPath());
        // One extra trailing byte, a changed first byte or a file one byte over FILE_LIMIT each
        // makes load return empty data instead of failing.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(0);
        }
        assertTrue(CrashLog.load(dir).sessions.isEmpty());
        saved[0] = 'X';
        Files.write(file.toPath(), saved);
        assertTrue(CrashLog.load(dir).sessions.isEmpty());
        Files.write(file.toPath(), new byte[CrashLog.FILE_LIMIT + 1]);
        assertTrue(CrashLog.load(dir).sessions.isEmpty());
    }

    @Test public void bindKeepsKnownPidsAndReadyAndTheSixteenNewest() {
        CrashLog.Data data = new CrashLog.Data();
        // An id that is not a well-formed session is ignored.
        data.bind("not a session", 1, 1, false);
        assertTrue(data.sessions.isEmpty());
        data.bind(A, 100, 0, false);
        data.bind(A, 999, 7, true);
        data.bind(A, 999, 0, false);
        // Rebinding keeps the first time and takes pid 7 and ready; a later zero pid or false
        // ready does not clear them.
        assertEquals(100, data.session(A).time);
        assertEquals(7, data.session(A).pid);
        assertTrue(data.session(A).ready);
        // Sixteen more sessions at times 200 to 215 fill the limit of 16, so A, the oldest at time
        // 100, is dropped.
        for (int i = 0; i < 16; i++) data.bind(CrashLog.id(), 200 + i, 1, false);
        assertEquals(16, data.sessions.size());
        assertNull(data.session(A));
    }

    @Test public void associateTrustsOnlyTheTokenWhenGivenElseThePidInTheSessionsWindow() {
        CrashLog.Data data = new CrashLog.Data();
        data.bind(A, 100, 7, false);
        data.bind(B, 200, 9, false);
        // With no token, pid 7 at time 150 falls after A's time 100 and before B's time 200, so it
        // belongs to A.
        assertEquals(A, associated(data, 7, 150, null).session);
        assertEquals("recorded PID and session time", associated(data, 7, 150, null).association);
        // At 250, after B began at 200, pid 7 is no longer given to A.
        assertEquals(CrashLog.UNKNOWN, associated(data, 7, 250, null).session);
        // A token naming A wins over the time only while the pid also matches A's pid 7; a token
        // naming an unbound session gives UNKNOWN even where pid and time alone would pick A.
        CrashLog.Event token = associated(data, 7, 250, "GTPSCRASH1|" + A);
        assertEquals(A + " Android session token", token.session + " " + token.association);
        assertEquals(CrashLog.UNKNOWN, associated(data, 9, 250, "GTPSCRASH1|" + A).session);
        assertEquals(CrashLog.UNKNOWN, associated(data, 7, 150, "GTPSCRASH1|" + CrashLog.id()).session);
    }

    @Test public void addMergesEventsByKeyAndKeepsTheEightNewest() {
        CrashLog.Data data = new CrashLog.Data();
        CrashLog.Event first = new CrashLog.Event("k", 10, 1, 4, 0, "kind", "longer detail");
        first.session = A;
        data.add(first);
        // The second event with the same key merges into the first, and the longer detail and the
        // session stay.
        data.add(new CrashLog.Event("k", 10, 1, 4, 0, "kind", "short"));
        assertEquals(1, data.events.size());
        assertEquals("longer detail " + A, data.events.get(0).detail + " " + data.events.get(0).session);
        // Eight more events at times 20 to 27 push out the original at time 10; eight remain,
        // oldest first.
        for (int i = 0; i < 8; i++) data.add(new CrashLog.Event("e" + i, 20 + i, 1, 4, 0, "kind", ""));
        assertEquals(8, data.events.size());
        assertEquals("e0", data.events.get(0).key);
    }

    @Test public void javaFailureFiltersSymbolsAndEndsACauseLoop() {
        RuntimeException cause = new RuntimeException("private");
        IllegalStateException top = new IllegalStateException("private", cause);
        // The cause chain loops back to top, so javaFailure must stop rather than follow it
        // forever.
        cause.initCause(top);
        top.setStackTrace(new StackTraceElement[0]);
        // A method name containing a space becomes unknown-symbol, and a frame with no file and
        // line -2 prints no line.
        cause.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.game.World", "load level 1",
            "World.java", 12), new StackTraceElement("com.game.Native", "call", null, -2)});
        // Only class names are printed, never a message, and top adds no frames because its stack
        // trace is empty.
        assertEquals("Java uncaught exception (messages omitted)\nException: java.lang.IllegalStateException\n"
            + "Caused by class: java.lang.RuntimeException\n  at com.game.World.unknown-symbol line 12\n"
            + "  at com.game.Native.call\n", CrashLog.javaFailure(top));
    }

    private static CrashLog.Event associated(CrashLog.Data data, int pid, long time, String token) {
        CrashLog.Event event = new CrashLog.Event("k", time, pid, 5, 0, "kind", "");
        // A token is passed as its ASCII bytes, the same form the exit record's process state
        // summary uses in CrashHistoryTest.
        data.associate(event, token == null ? null : token.getBytes(StandardCharsets.US_ASCII));
        return event;
    }

    /**
     * Lets the two overflow cases share one loop that calls each and expects a throw.
     */
    private interface Parse { Object run() throws IOException; }

    /**
     * The expected CrashLog.tombstone output for tombstone(); CrashHistoryTest expects it inside
     * the history report too.
     */
    static final String TOMBSTONE_SUMMARY = "Native signal: 11; signal code: 1\nProcess ABI: arm64-v8a\n"
        + "Fault mapping: libmain.so r-x\nFault address matches crashing instruction address.\n"
        + "#0 pc +0x1234 libmain.so [file offset 0x4000] [build abcdef0123]\n#1 pc +0x88 [managed code]";

    /** A tombstone: SIGSEGV at a mapped address in libmain.so, crashing thread 77 after thread 5. */
    static byte[] tombstone() {
        String library = "/data/app/x/lib/arm64/libmain.so";
        // The build id is written in uppercase here but expected in lowercase in the summary, and
        // the boot.oat frame is expected to show as managed code.
        byte[] thread = message(1, 77L, 4, message(1, 0x1234L, 2, 0x7000001234L, 6, library, 7, 0x4000L,
            8, "ABCDEF0123"), 4, message(1, 0x88L, 6, "/system/framework/boot.oat"));
        // Thread 5 comes first, so the summary must choose the crashing thread by its id rather
        // than by its position.
        return message(1, 1L, 6, 77L, 10, message(1, 11L, 3, 1L, 8, 1L, 9, 0x7000001234L),
            16, message(1, 5L, 2, message(1, 5L, 4, message(1, 0x99L))), 16, message(1, 77L, 2, thread),
            17, message(1, 0x7000000000L, 2, 0x7000100000L, 4, 1L, 6, 1L, 7, library));
    }

    /** Protobuf wire format from field ids and values: a Long is a varint, a String or byte[] a range. */
    static byte[] message(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            int id = (Integer) fields[i];
            if (fields[i + 1] instanceof Long) {
                // The tag is the id shifted left three bits, with wire type 0 for a varint.
                varint(out, id << 3);
                varint(out, (Long) fields[i + 1]);
            } else {
                byte[] bytes = fields[i + 1] instanceof String
                    ? ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) fields[i + 1];
                // Wire type 2 marks a length-delimited range: the tag, then the byte count, then
                // the bytes.
                varint(out, id << 3 | 2);
                varint(out, bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        // Writes seven bits per byte, low bits first, setting the high bit while more bits remain:
        // 150 gives 0x96 then 0x01.
        for (; (value & ~127L) != 0; value >>>= 7) out.write((int) (value & 127) | 128);
        out.write((int) value);
    }
}

/*
 * Keeps a small crash history of app sessions and Android process-exit events in one binary file,
 * and turns Java throwables and native tombstone protobufs into short summaries made of class
 * names, frames and labels rather than free text. Callers change the history only through update,
 * which takes a file lock, loads the file (any format problem yields empty data), runs an Edit on
 * the Data, and writes it back through a synced temporary file and an atomic rename. Data holds at
 * most 16 sessions and 8 events, each list sorted by time with the oldest dropped first. Events
 * are tied to sessions either by a token in the security context or by a matching PID inside a
 * session's time window.
 */
package com.mirivia.growtopia.gtps;

import android.app.ApplicationExitInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every member is static or nested, so the class keeps no state of its own; anything persistent
 * lives in the history file that load and save handle.
 */
final class CrashLog {
    /**
     * HEADER is the prefix associate expects in a security context, followed by a 32-character
     * lowercase hex session id; UNKNOWN marks an event with no session.
     */
    static final String UNKNOWN = "unassociated", HEADER = "GTPSCRASH1|";
    /**
     * save writes each list's count as a single byte and load rejects counts above SESSIONS or
     * EVENTS; DETAIL is the maximum length in characters of any stored detail.
     */
    static final int SESSIONS = 16, EVENTS = 8, DETAIL = 5_000;
    /**
     * With LOCK_ATTEMPTS tries and a 5 ms sleep after each failure, update waits roughly 50 ms for
     * the lock before giving up.
     */
    static final int TRACE_LIMIT = 512 * 1_024, FILE_LIMIT = 80_000, LOCK_ATTEMPTS = 10;
    /**
     * Runs while update holds the lock; if it throws, nothing is saved and update returns false.
     */
    interface Edit { void apply(Data data) throws Exception; }
    /**
     * True only for a well-formed id that has no PID yet (pid 0) and a start time at most five
     * minutes old and not in the future; for example time 1000 gives true at now 301000 and false
     * at now 301001.
     */
    static boolean pendingSession(String id, int pid, long time, long now) {
        return id != null && id.matches("[a-f0-9]{32}") && pid == 0 &&
            time > 0 && now >= time && now - time <= 5 * 60_000;
    }
    /**
     * Produces 32 lowercase hex characters, the only id form the checks in this class accept.
     */
    static String id() { return java.util.UUID.randomUUID().toString().replace("-", ""); }
    /**
     * Null becomes the empty string; otherwise the string is cut to at most limit characters, so
     * "abcdef" with limit 4 gives "abcd".
     */
    static String limit(String value, int limit) {
        return value == null ? "" : value.substring(0, Math.min(limit, value.length()));
    }
    /**
     * Lets through only identifier-like names of 1 to 160 characters, so arbitrary text cannot
     * reach a summary; anything else becomes "unknown-symbol".
     */
    static String symbol(String value) {
        return value != null && value.matches("[A-Za-z_$<>][A-Za-z0-9_.$<>]{0,159}") ? value : "unknown-symbol";
    }
    static String javaFailure(Throwable error) {
        StringBuilder summary = new StringBuilder("Java uncaught exception (messages omitted)\n");
        // An identity set ends the walk when a cause chain loops back, because add returns false
        // for a throwable already seen.
        java.util.Set<Throwable> seen = java.util.Collections.newSetFromMap(
            new java.util.IdentityHashMap<Throwable, Boolean>());
        // At most four throwables are described: the top one and up to three causes.
        for (int depth = 0; error != null && depth < 4 && seen.add(error); depth++, error = error.getCause()) {
            summary.append(depth == 0 ? "Exception: " : "Caused by class: ")
                .append(symbol(error.getClass().getName())).append('\n');
            StackTraceElement[] frames = error.getStackTrace();
            // Each throwable contributes at most 24 frames, and frames stop once the summary
            // reaches 4800 characters; the final limit trims it to DETAIL.
            for (int i = 0; i < Math.min(24, frames.length) && summary.length() < 4_800; i++) {
                StackTraceElement frame = frames[i]; summary.append("  at ")
                    .append(symbol(frame.getClassName())).append('.')
                    .append(symbol(frame.getMethodName()));
                // Negative line numbers, which stand for unknown or native positions, are left
                // out.
                if (frame.getLineNumber() >= 0) summary.append(" line ").append(frame.getLineNumber());
                summary.append('\n');
            }
        }
        return limit(summary.toString(), DETAIL);
    }
    /**
     * The argument is ignored, so no earlier free-text detail is carried forward.
     */
    static String legacy(String detail) { return "Legacy Java failure detected; prior free-text details omitted."; }
    static String reason(int code) {
        switch (code) {
            case ApplicationExitInfo.REASON_ANR: return "ANR termination reported by Android";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash reported by Android";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Native crash reported by Android";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "Application exit (cause unknown)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "Initialization failure reported by Android";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "Low-memory termination (not a crash)";
            case ApplicationExitInfo.REASON_SIGNALED: return "Signal termination (cause unknown)";
            default: return "Android process exit";
        }
    }
    /**
     * Keeps crashes, ANRs, initialization failures, low-memory kills, signal exits other than
     * status 9, and self-exits with a non-zero status; for example REASON_SIGNALED with status 11
     * gives true, with status 9 false, and REASON_EXIT_SELF with status 0 false.
     */
    static boolean retain(int reason, int status) {
        return reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_CRASH ||
            reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ||
            reason == ApplicationExitInfo.REASON_LOW_MEMORY ||
            (reason == ApplicationExitInfo.REASON_SIGNALED && status != 9 /* SIGKILL */) ||
            (reason == ApplicationExitInfo.REASON_EXIT_SELF && status != 0);
    }
    /**
     * Returns true only if the lock is taken and both the edit and save succeed; any throwable
     * gives false. The lock sits on its own file, so the rename in save never replaces the locked
     * file.
     */
    static boolean update(File dir, Edit edit) {
        try {
            // A failed mkdirs is not checked here; opening the lock file then throws and update
            // returns false.
            dir.mkdirs(); try (RandomAccessFile lockFile =
                new RandomAccessFile(new File(dir, "gtps-crash-history.lock"), "rw");
                FileChannel channel = lockFile.getChannel()) {
                FileLock lock = null;
                for (int i = 0; i < LOCK_ATTEMPTS && lock == null; i++) {
                    // tryLock returns null when another process holds the lock and throws
                    // OverlappingFileLockException when this JVM already holds it; both cases
                    // retry.
                    try { lock = channel.tryLock(); } catch (OverlappingFileLockException ignored) {}
                    if (lock == null) Thread.sleep(5);
                }
                try {
                    // Loading only after the lock is held keeps two updaters that share this lock
                    // from losing each other's changes.
                    if (lock == null) return false; Data data = load(dir);
                    edit.apply(data); save(dir, data); return true;
                } finally {
                    // Releasing in finally frees the lock even when the edit or save throws.
                    if (lock != null) lock.release();
                }
            }
        } catch (Throwable ignored) { return false; }
    }
    /**
     * Yields an empty Data for a missing, oversized, mislabelled or malformed file, never a partly
     * filled one, because any failure mid-read is caught and replaced.
     */
    static Data load(File dir) {
        Data data = new Data(); File file = new File(dir, "gtps-crash-history.bin");
        // A missing file has length 0, passes this check, and then fails to open, which also gives
        // empty data.
        if (file.length() > FILE_LIMIT) return data;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != 0x47544332) return data; int sessions = in.readUnsignedByte();
            if (sessions > SESSIONS) throw new IOException();
            for (int i = 0; i < sessions; i++) {
                // Fields are read in the same order save writes them: id, time, pid, ready.
                String id = in.readUTF(); if (!id.matches("[a-f0-9]{32}")) throw new IOException();
                data.sessions.add(new Session(id, in.readLong(), in.readInt(), in.readBoolean()));
            }
            int count = in.readUnsignedByte(); if (count > EVENTS) throw new IOException();
            for (int i = 0; i < count; i++) {
                // The constructor trims detail to DETAIL characters, so a stored detail can never
                // grow an event beyond that.
                Event event = new Event(in.readUTF(), in.readLong(), in.readInt(), in.readInt(), in.readInt(),
                    in.readUTF(), in.readUTF());
                event.session = in.readUTF(); event.association = in.readUTF();
                // An event's session must be UNKNOWN or a 32-character hex id; any other value
                // rejects the whole file.
                if (event.key.length() > 120 || event.kind.length() > 80 || event.association.length() > 80 ||
                    !(event.session.equals(UNKNOWN) || event.session.matches("[a-f0-9]{32}"))) {
                    throw new IOException();
                }
                data.events.add(event);
            }
            // Trailing bytes after the last event also invalidate the whole file.
            if (in.read() != -1) throw new IOException(); return data;
        } catch (Throwable ignored) { return new Data(); }
    }
    /**
     * Readers see either the old file or the complete new one, since the new content is written
     * and synced under a temporary name first. If the result exceeds FILE_LIMIT, which load would
     * reject, the target is left alone and IOException reaches update.
     */
    static void save(File dir, Data data) throws IOException {
        File temporary = new File(dir, "gtps-crash-history.new"), target = new File(dir, "gtps-crash-history.bin");
        try (FileOutputStream file = new FileOutputStream(temporary);
             DataOutputStream out = new DataOutputStream(file)) {
            // The single-byte counts depend on Data's caps keeping the lists at 16 and 8 entries.
            out.writeInt(0x47544332); out.writeByte(data.sessions.size());
            for (Session session : data.sessions) {
                out.writeUTF(session.id); out.writeLong(session.time); out.writeInt(session.pid);
                out.writeBoolean(session.ready);
            }
            out.writeByte(data.events.size());
            for (Event event : data.events) {
                out.writeUTF(event.key); out.writeLong(event.time); out.writeInt(event.pid);
                out.writeInt(event.reason); out.writeInt(event.status); out.writeUTF(event.kind);
                // writeUTF fails above 65535 encoded bytes; 5000 characters take at most 15000
                // bytes, since each character needs at most three.
                out.writeUTF(limit(event.detail, DETAIL)); out.writeUTF(event.session);
                out.writeUTF(event.association);
            }
            // Syncing before the move puts the bytes on disk before the target name points at
            // them.
            out.flush(); file.getFD().sync();
        }
        if (temporary.length() > FILE_LIMIT) throw new IOException();
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads up to TRACE_LIMIT (524288) bytes. A stream of exactly that size is accepted, but one
     * with even a single further byte throws rather than returning a truncated trace.
     */
    static byte[] bounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4_096];
        while (output.size() < TRACE_LIMIT) {
            int count = input.read(buffer, 0, Math.min(buffer.length, TRACE_LIMIT - output.size()));
            if (count <= 0) break; output.write(buffer, 0, count);
        }
        if (output.size() == TRACE_LIMIT && input.read() != -1) throw new IOException();
        return output.toByteArray();
    }
    /**
     * Decodes a base-128 varint, low bits first, and advances the shared position; bytes 0x96 0x01
     * give 22 + (1 << 7) = 150. The tenth byte may add only bit 63, so wider values throw.
     */
    static long varint(byte[] data, int[] position, int end) throws IOException {
        long value = 0; for (int shift = 0; shift < 64; shift += 7) {
            if (position[0] >= end) throw new IOException(); int b = data[position[0]++] & 255;
            if (shift == 63 && (b & 254) != 0) throw new IOException();
            value |= (long) (b & 127) << shift; if ((b & 128) == 0) return value;
        }
        throw new IOException();
    }
    // Reads one level of protobuf wire-format fields between start and end.
    static java.util.List<Field> fields(byte[] data, int start, int end) throws IOException {
        // Each Field stores its id plus either the varint value (wire 0) or the byte range (wire
        // 2); 64- and 32-bit fixed fields are skipped and keep value 0. One level may hold at most
        // 4096 fields.
        java.util.List<Field> result = new java.util.ArrayList<>(); int[] position = new int[]{start};
        while (position[0] < end) {
            if (result.size() >= 4_096) throw new IOException();
            long tag = varint(data, position, end); Field field = new Field();
            // Tag 0x52 (82) gives id 10 with wire type 2. Ids of 0, or ids that turn negative in
            // the int cast, are rejected.
            field.id = (int) (tag >>> 3); if (field.id <= 0) throw new IOException();
            int wire = (int) (tag & 7);
            if (wire == 0) field.value = varint(data, position, end);
            else if (wire == 2) {
                long size = varint(data, position, end);
                // The length is checked against the remaining bytes before the int cast, so a
                // field's range never passes end.
                if (size < 0 || size > end - position[0]) throw new IOException();
                field.start = position[0]; field.end = field.start + (int) size; position[0] = field.end;
            } else if (wire == 1 || wire == 5) {
                int size = wire == 1 ? 8 : 4; if (end - position[0] < size) throw new IOException();
                position[0] += size;
            } else throw new IOException();
            result.add(field);
        }
        return result;
    }
    /**
     * Returns the first match's value or 0 when absent, so a missing field and a zero value look
     * the same; length-delimited fields also read as 0.
     */
    static long number(java.util.List<Field> values, int id) {
        for (Field value : values) if (value.id == id) return value.value; return 0;
    }
    /**
     * Parses the first field with this id as a nested message, or returns an empty list; a varint
     * field has start and end of 0 and so also parses as empty.
     */
    static java.util.List<Field> child(byte[] data, java.util.List<Field> values, int id) throws IOException {
        for (Field value : values) if (value.id == id) return fields(data, value.start, value.end);
        return java.util.Collections.emptyList();
    }
    /**
     * Fields longer than 256 bytes are skipped, so a later, shorter field with the same id can be
     * returned instead.
     */
    static String text(byte[] data, java.util.List<Field> values, int id) {
        for (Field value : values) if (value.id == id && value.end - value.start <= 256)
            return new String(data, value.start, value.end - value.start, StandardCharsets.UTF_8);
        return "";
    }
    /**
     * Keeps only the base name after the last slash or backslash and exposes it only in the form
     * libNAME.so; "/data/app/x/lib/arm64/libmain.so" gives "libmain.so",
     * "/system/framework/boot.oat" gives "[managed code]", and an empty path gives "[code image]".
     */
    static String frameImage(String path) {
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        if (name.matches("lib[A-Za-z0-9_.-]{1,96}\\.so")) return name;
        if (name.endsWith(".apk")) return "[APK image]"; if (name.endsWith(".dex") || name.endsWith(".oat") ||
            name.endsWith(".odex") || name.endsWith(".vdex")) return "[managed code]";
        return name.equals("[anon:dalvik-jit-code-cache]") || name.equals("memfd:jit-cache (deleted)") ?
            "[JIT code]" : "[code image]";
    }
    /**
     * Runs only when signal field 8 is 1. It then scans root fields with id 17 for the first range
     * [field 1, field 2) that holds the address from field 9, compared unsigned so high addresses
     * sort correctly, and prints that entry's name and its r/w/x flags from fields 4, 5 and 6.
     */
    static void faultMapping(byte[] data, java.util.List<Field> all, java.util.List<Field> signal,
                             java.util.List<Field> frame0, StringBuilder output) throws IOException {
        if (number(signal, 8) != 1) return; long address = number(signal, 9);
        for (Field candidate : all) {
            if (candidate.id != 17) continue; java.util.List<Field> map = fields(data, candidate.start, candidate.end);
            if (Long.compareUnsigned(address, number(map, 1)) >= 0 &&
                Long.compareUnsigned(address, number(map, 2)) < 0) {
                output.append("\nFault mapping: ").append(frameImage(text(data, map, 7))).append(' ')
                    .append(number(map, 4) == 1 ? 'r' : '-')
                    .append(number(map, 5) == 1 ? 'w' : '-')
                    .append(number(map, 6) == 1 ? 'x' : '-'); break;
            }
        }
        // The check uses field 2 of the first frame and is skipped for a zero address.
        if (address != 0 && address == number(frame0, 2)) output.append("\nFault address matches crashing instruction address.");
    }
    /**
     * Reads the signal message (root field 10) and the crashing thread id (root field 6). It then
     * finds the first root field 16 whose field 1 equals that id and lists up to 32 frames, taken
     * from the field 4 entries of that thread's field 2 message.
     */
    static String tombstone(byte[] data) throws IOException {
        if (data.length > TRACE_LIMIT) throw new IOException();
        java.util.List<Field> root = fields(data, 0, data.length);
        java.util.List<Field> signal = child(data, root, 10);
        long threadId = number(root, 6);
        StringBuilder output = new StringBuilder("Native signal: ").append(number(signal, 1))
            .append("; signal code: ").append(number(signal, 3));
        long machine = number(root, 1);
        // Machine values 0 to 3 index the ABI table; any other value adds no ABI line.
        if (machine >= 0 && machine < 4) output.append("\nProcess ABI: ")
            .append(new String[]{"armeabi-v7a", "arm64-v8a", "x86", "x86_64"}[(int) machine]);
        int frames = 0;
        for (Field threadField : root) {
            if (threadField.id != 16) continue; java.util.List<Field> thread = fields(data, threadField.start, threadField.end);
            if (number(thread, 1) != threadId) continue;
            for (Field frameField : child(data, thread, 2)) {
                if (frameField.id != 4) continue; java.util.List<Field> frame = fields(data, frameField.start, frameField.end);
                // The mapping check runs once, before the first frame line, using that frame.
                if (frames == 0) faultMapping(data, root, signal, frame, output);
                String image = frameImage(text(data, frame, 6));
                output.append("\n#").append(frames++).append(" pc +0x").append(Long.toHexString(number(frame, 1)))
                    .append(' ').append(image); long offset = number(frame, 7);
                // File offsets are shown only for APK or .so images.
                if (offset > 0 && (image.equals("[APK image]") || image.endsWith(".so")))
                    output.append(" [file offset 0x").append(Long.toHexString(offset)).append(']');
                String buildId = text(data, frame, 8);
                // A build id is kept only when it is 8 to 128 hex digits; Locale.US keeps the
                // lowercasing independent of the device locale.
                if (buildId.matches("[A-Fa-f0-9]{8,128}")) output.append(" [build ")
                    .append(buildId.toLowerCase(Locale.US)).append(']');
                if (frames >= 32) break;
            }
            // Only the first thread with a matching id is used.
            break;
        }
        // Also reached when no thread matches the id.
        if (frames == 0) output.append("\nCrashing-thread frames unavailable.");
        return limit(output.toString(), DETAIL);
    }
    static class Field { int id, start, end; long value; }
    /**
     * A pid of 0 means no PID has been recorded yet; bind only overwrites it with a positive
     * value.
     */
    static class Session {
        String id; long time; int pid; boolean ready;
        Session(String id, long time, int pid, boolean ready) { this.id = id; this.time = time; this.pid = pid; this.ready = ready; }
    }
    /**
     * session and association stay UNKNOWN until associate or add fills them in.
     */
    static class Event {
        String key, kind, detail, session = UNKNOWN, association = UNKNOWN;
        long time; int pid, reason, status;
        Event(String key, long time, int pid, int reason, int status, String kind, String detail) {
            this.key = key; this.time = time; this.pid = pid; this.reason = reason; this.status = status;
            this.kind = kind; this.detail = limit(detail, DETAIL);
        }
    }
    static class Data {
        final ArrayList<Session> sessions = new ArrayList<>();
        final ArrayList<Event> events = new ArrayList<>();
        Session session(String id) {
            for (Session session : sessions) if (session.id.equals(id)) return session; return null;
        }
        /**
         * Invalid ids are ignored. For a known id, only a positive PID replaces the stored one,
         * ready can be set but never cleared, and the start time is kept; then the list is ordered
         * by time and trimmed to the 16 newest.
         */
        void bind(String id, long time, int pid, boolean ready) {
            if (!id.matches("[a-f0-9]{32}")) return; Session session = session(id);
            if (session == null) sessions.add(new Session(id, time, pid, ready));
            else {
                if (pid > 0) session.pid = pid; session.ready |= ready;
            }
            java.util.Collections.sort(sessions, new java.util.Comparator<Session>() {
                @Override public int compare(Session left, Session right) { return Long.compare(left.time, right.time); }
            });
            while (sessions.size() > SESSIONS) sessions.remove(0);
        }
        /**
         * A context of exactly HEADER plus 32 hex characters is the only route considered, even if
         * it matches no stored session. Otherwise sessions are scanned newest first, and one
         * claims the event if the PIDs match and the event falls between that session's start and
         * the next session's start. For sessions at t=100 (pid 7) and t=200 (pid 9), a pid-7 event
         * at 150 matches the first, but one at 250 matches neither.
         */
        void associate(Event event, byte[] securityContext) {
            String context = securityContext == null ? "" : new String(securityContext, StandardCharsets.US_ASCII);
            if (context.matches("GTPSCRASH1\\|[a-f0-9]{32}")) {
                Session session = session(context.substring(HEADER.length()));
                if (session != null && session.pid == event.pid && event.time >= session.time) {
                    event.session = session.id; event.association = "Android session token";
                }
                return;
            }
            for (int i = sessions.size() - 1; i >= 0; i--) {
                Session session = sessions.get(i);
                long next = i + 1 < sessions.size() ? sessions.get(i + 1).time : Long.MAX_VALUE;
                if (session.pid > 0 && session.pid == event.pid && event.time >= session.time && event.time < next) {
                    event.session = session.id; event.association = "recorded PID and session time"; return;
                }
            }
        }
        void add(Event event) {
            // Replace an event with the same key, keeping the longer detail and any known session.
            for (int i = 0; i < events.size(); i++) {
                if (!events.get(i).key.equals(event.key)) continue;
                Event previous = events.remove(i);
                // A previous 300-character detail replaces a new 120-character one, so merging
                // never loses detail.
                if (previous.detail.length() > event.detail.length()) event.detail = previous.detail;
                // A session already known on the incoming event is kept over the previous event's
                // session.
                if (event.session.equals(UNKNOWN)) {
                    event.session = previous.session; event.association = previous.association;
                }
                break;
            }
            events.add(event);
            // After the sort, only the 8 newest events survive, so an event older than all 8
            // stored ones is dropped right away.
            java.util.Collections.sort(events, new java.util.Comparator<Event>() {
                @Override public int compare(Event left, Event right) { return Long.compare(left.time, right.time); }
            });
            while (events.size() > EVENTS) events.remove(0);
        }
    }
}

/*
 * Checks the typed value format and the way it travels: values written by TypedDataWriter are
 * raw-deflated and xored with a one-byte key, then read back through XorInflaterInputStream and
 * TypedDataReader in the order they were written. Other cases feed plain bytes straight to a
 * reader. A value with the wrong type tag must be refused with a message naming both tags, and a
 * value cut off by the end of input must end in EOFException. Reads that could block run through
 * failureOf, which gives each read its own thread and a ten-second limit. A last case decodes with
 * the wrong key and expects an IOException before the stream ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypedDataTest {

    /** Writes as ApiServerTask does: xor over a raw deflate stream. */
    static byte[] encode(byte key, byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Deflater(9, true) is the highest level with nowrap set, so the stream is raw deflate
        // with no zlib header or checksum. The deflater writes into XorOutputStream, so the key is
        // applied to the compressed bytes, not to the plain ones.
        DeflaterOutputStream deflater = new DeflaterOutputStream(new XorOutputStream(out, key), new Deflater(9, true));
        deflater.write(plain);
        // finish writes the final deflate block into the xor stream; the bytes in out are complete
        // only after it.
        deflater.finish();
        deflater.close();
        return out.toByteArray();
    }

    @Test
    public void valuesSurviveTheXorDeflateRoundTrip() throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        TypedDataWriter writer = new TypedDataWriter(plain);
        writer.writeInt(101);
        writer.writeByte((byte) 0x21);
        writer.writeString("org.app");
        writer.writeBytes(new byte[] {1, 2, 3});
        writer.writeString("");
        // Three elements are written, one of them null; the reads below show what comes back for
        // each.
        writer.writeArray(new Object[] {new byte[] {9}, null, "x"});

        byte key = (byte) 0x5a;
        byte[] wire = encode(key, plain.toByteArray());
        // The reader must use the same key: xor undoes itself, so xoring with 0x5a again restores
        // the deflate stream before it is inflated.
        TypedDataReader reader = new TypedDataReader(new XorInflaterInputStream(new ByteArrayInputStream(wire), key));
        assertEquals(101, reader.readIntValue());
        assertEquals(0x21, reader.readByteValue());
        assertEquals("org.app", reader.readStringValue());
        assertArrayEquals(new byte[] {1, 2, 3}, reader.readBytesValue());
        // The empty string written above reads back as null, not as an empty string.
        assertNull(reader.readStringValue());
        // No typed array read is used here: the raw type byte and the count come from the reader's
        // input field, then each element is read by itself. The count is 2 for the three elements
        // written, and only the byte array and the string follow, so the null element leaves
        // nothing on the stream.
        assertEquals(TypedDataWriter.TYPE_OBJECT_ARRAY, reader.input.read());
        assertEquals(2, reader.input.readShort());
        assertArrayEquals(new byte[] {9}, reader.readBytesValue());
        assertEquals("x", reader.readStringValue());
        // -1 shows that nothing was written after the array's last element.
        assertEquals(-1, reader.input.read());
    }

    @Test
    public void aWrongTypeByteIsRefused() throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Only a string value is written, so the first byte the reader sees is the string's type
        // tag.
        new TypedDataWriter(plain).writeString("not an int");
        TypedDataReader reader = new TypedDataReader(new ByteArrayInputStream(plain.toByteArray()));
        IOException e = assertThrows(IOException.class, reader::readIntValue);
        // The message names the tag that was found, 5 for a string, and the tag an int needs, 3.
        assertEquals("Invalid type 5, expected 3", e.getMessage());
    }

    /** What the read throws; it runs on a thread of its own, so that a read that never ends fails the test. */
    private static Throwable failureOf(Callable<Object> read) throws Exception {
        // A timeout in get leaves this method as a TimeoutException and fails the test; the daemon
        // flag keeps a thread stuck in a read from holding the JVM open.
        FutureTask<Object> task = new FutureTask<Object>(read);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        try {
            task.get(10, TimeUnit.SECONDS);
            // A read that ends normally gives null here, which fails the callers' instanceof
            // checks.
            return null;
        } catch (ExecutionException e) {
            // What the read threw comes wrapped in ExecutionException; its cause is what the tests
            // check.
            return e.getCause();
        }
    }

    @Test
    public void aValueCutShortByTheEndOfTheStreamIsRefused() throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        TypedDataWriter writer = new TypedDataWriter(plain);
        writer.writeString("org.app");
        writer.writeBytes(new byte[] {1, 2, 3});
        byte[] whole = plain.toByteArray();
        // Five bytes stop inside the string, because "org.app" alone needs seven bytes after its
        // type tag.
        byte[] cutString = java.util.Arrays.copyOf(whole, 5);
        // Dropping only the last byte leaves the string whole and the byte array one byte short,
        // so the first read succeeds and the second reaches the end.
        byte[] cutBytes = java.util.Arrays.copyOf(whole, whole.length - 1);
        assertTrue(failureOf(() -> new TypedDataReader(new ByteArrayInputStream(cutString)).readStringValue()) instanceof EOFException);
        TypedDataReader reader = new TypedDataReader(new ByteArrayInputStream(cutBytes));
        assertEquals("org.app", reader.readStringValue());
        assertTrue(failureOf(reader::readBytesValue) instanceof EOFException);
    }

    @Test
    public void aWrongKeyDoesNotInflate() throws IOException {
        byte[] wire = encode((byte) 1, "some text that deflates".getBytes());
        // Xoring with 2 where 1 was used flips the same bits in every byte, so the inflater is
        // given a corrupt stream. The test expects its IOException before the loop reaches the
        // end.
        XorInflaterInputStream in = new XorInflaterInputStream(new ByteArrayInputStream(wire), (byte) 2);
        assertThrows(IOException.class, () -> {
            while (in.read() != -1) {
            }
        });
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypedDataTest {

    /** Writes as ApiServerTask does: xor over a raw deflate stream. */
    private static byte[] encode(byte key, byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(new XorOutputStream(out, key), new Deflater(9, true));
        deflater.write(plain);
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
        writer.writeArray(new Object[] {new byte[] {9}, "x"});

        byte key = (byte) 0x5a;
        byte[] wire = encode(key, plain.toByteArray());
        TypedDataReader reader = new TypedDataReader(new XorInflaterInputStream(new ByteArrayInputStream(wire), key));
        assertEquals(101, reader.readIntValue());
        assertEquals(0x21, reader.readByteValue());
        assertEquals("org.app", reader.readStringValue());
        assertArrayEquals(new byte[] {1, 2, 3}, reader.readBytesValue());
        assertNull(reader.readStringValue());
        assertEquals(TypedDataWriter.TYPE_OBJECT_ARRAY, reader.input.read());
        assertEquals(2, reader.input.readShort());
        assertArrayEquals(new byte[] {9}, reader.readBytesValue());
        assertEquals("x", reader.readStringValue());
        assertEquals(-1, reader.input.read());
    }

    @Test
    public void aWrongTypeByteIsRefused() throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        new TypedDataWriter(plain).writeString("not an int");
        TypedDataReader reader = new TypedDataReader(new ByteArrayInputStream(plain.toByteArray()));
        IOException e = assertThrows(IOException.class, reader::readIntValue);
        assertEquals("Invalid type 5, expected 3", e.getMessage());
    }

    @Test
    public void aWrongKeyDoesNotInflate() throws IOException {
        byte[] wire = encode((byte) 1, "some text that deflates".getBytes());
        XorInflaterInputStream in = new XorInflaterInputStream(new ByteArrayInputStream(wire), (byte) 2);
        assertThrows(IOException.class, () -> {
            while (in.read() != -1) {
            }
        });
    }
}

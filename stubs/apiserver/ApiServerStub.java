package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

/**
 * STAND-IN for the library's API server, which can't be had: a small working replacement written
 * from the library's own requests, for the tests and the example. It listens on 127.0.0.1.
 *
 * POST any path: the xor + raw deflate request of ApiServerTask; each method is answered in request
 * order from what was sent and from the files offered in a folder:
 *   100 register: a new hex client id, kept with the registration;
 *   101 check: each reported record against catalog.properties in the folder
 *       (app.file, app.versionCode, app.versionName, app.title, app.description,
 *        app.notify = notification|dialog, app.image, app.play; file.NAME = version),
 *       MD5 and size computed from the offered files;
 *   104 stats: keeps the key/value records, answers their count.
 * GET /files/NAME serves an offered file with its Content-Length.
 */
public final class ApiServerStub {
    private final HttpServer server;
    private final File folder;
    /** client id -> the register request's strings */
    public final Map<String, List<String>> registrations = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
    /** every statistics record received, in order */
    public final Map<String, String> statistics = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** ids of the methods of each request, in order */
    public final List<List<Integer>> requests = Collections.synchronizedList(new ArrayList<List<Integer>>());
    private final SecureRandom random = new SecureRandom();

    public ApiServerStub(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public String fileUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] answer;
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().startsWith("/files/")) {
                File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                answer = Files.readAllBytes(file.toPath());
            } else if ("POST".equals(exchange.getRequestMethod())) {
                answer = answer(exchange.getRequestBody().readAllBytes());
            } else {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private byte[] answer(byte[] body) throws IOException {
        if (body.length < 2 || body[0] != 1) {
            throw new IOException("not a request");
        }
        final byte key = body[1];
        byte[] packed = new byte[body.length - 2];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = (byte) (body[i + 2] ^ key);
        }
        Typed in = new Typed(new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(packed), new Inflater(true))));
        readHeader(in);
        int count = in.readByte();

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        writeInt(out, 0);
        writeByte(out, (byte) count);
        List<Integer> ids = new ArrayList<Integer>();
        for (int m = 0; m < count; m++) {
            int id = in.readInt();
            ids.add(id);
            writeInt(out, id);
            if (id == 100) {
                answerRegister(in, out);
            } else if (id == 101) {
                answerCheck(in, out);
            } else if (id == 104) {
                answerStats(in, out);
            } else {
                throw new IOException("unknown method " + id);
            }
        }
        requests.add(ids);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(1);
        DeflaterOutputStream deflater = new DeflaterOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
                wire.write(b ^ key);
            }
        }, new Deflater(9, true));
        deflater.write(plain.toByteArray());
        deflater.finish();
        deflater.close();
        return wire.toByteArray();
    }

    /** The header of ApiServerTask.getRequestEntity, read and checked for its types. */
    private static void readHeader(Typed in) throws IOException {
        in.readByte();      // header version
        in.readLong();      // time
        in.readBytes();     // client id
        in.readShort();     // product id
        in.readString();    // channel
        in.readInt();       // version code
        in.readString();    // app version
        in.readString();    // manufacturer
        in.readString();    // model
        in.readByte();      // sdk
        in.readString();    // release
        in.readByte();      // connection
        in.readString();    // last ip
        in.readShort();
        in.readShort();
        in.readInt();       // transfer rate
        in.readString();
        in.readString();
        in.readByte();      // roaming
        in.readString();
        in.readString();    // locale
        in.readString();    // currency
        in.readByte();      // flags
        in.readBytes();     // signature hash
    }

    private void answerRegister(Typed in, DataOutputStream out) throws IOException {
        List<String> strings = in.readStringArray();
        byte[] id = new byte[8];
        random.nextBytes(id);
        String clientId = HexFormat.of().formatHex(id);
        registrations.put(clientId, strings);
        writeString(out, clientId);
    }

    private void answerCheck(Typed in, DataOutputStream out) throws IOException {
        List<byte[]> records = in.readByteArrays();
        Properties catalog = new Properties();
        File catalogFile = new File(folder, "catalog.properties");
        if (catalogFile.isFile()) {
            try (InputStream c = new FileInputStream(catalogFile)) {
                catalog.load(c);
            }
        }
        out.write(8);
        out.writeShort(records.size());
        for (int i = 0; i < records.size(); i++) {
            Typed record = new Typed(new DataInputStream(new ByteArrayInputStream(records.get(i))));
            String name = record.readString();
            int version = record.readInt();
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            DataOutputStream itemOut = new DataOutputStream(item);
            writeString(itemOut, name);
            if (i == 0) {
                answerApp(catalog, version, itemOut);
            } else {
                answerFile(catalog, name, version, itemOut);
            }
            out.write(6);
            out.writeShort(item.size());
            out.write(item.toByteArray());
        }
    }

    private void answerApp(Properties catalog, int versionCode, DataOutputStream out) throws IOException {
        File apk = new File(folder, catalog.getProperty("app.file", "-"));
        int offered = Integer.parseInt(catalog.getProperty("app.versionCode", "0"));
        if (!apk.isFile() || offered <= versionCode) {
            writeByte(out, (byte) 0);
            return;
        }
        byte type = (byte) (1 | ("dialog".equals(catalog.getProperty("app.notify")) ? 0x10 : 0x20));
        if (Boolean.parseBoolean(catalog.getProperty("app.play"))) {
            type |= 0x40;
        }
        writeByte(out, type);
        writeFile(out, apk);
        writeString(out, catalog.getProperty("app.versionName"));
        writeString(out, catalog.getProperty("app.description"));
        writeString(out, catalog.getProperty("app.title"));
        String image = catalog.getProperty("app.image");
        writeString(out, image != null ? fileUrl(image) : null);
        writeString(out, image != null ? fileUrl(image) : null);
    }

    private void answerFile(Properties catalog, String name, int version, DataOutputStream out) throws IOException {
        File file = new File(folder, new File(name).getName());
        String offered = catalog.getProperty("file." + name);
        if (offered == null || !file.isFile() || Integer.parseInt(offered) <= version) {
            writeByte(out, (byte) 0);
            return;
        }
        writeByte(out, (byte) 1);
        writeFile(out, file);
        writeString(out, offered);
    }

    /** url, MD5, size and merged MD5 of an offered file */
    private void writeFile(DataOutputStream out, File file) throws IOException {
        byte[] md5 = md5(Files.readAllBytes(file.toPath()));
        writeString(out, fileUrl(file.getName()));
        writeBytes(out, md5);
        writeInt(out, (int) file.length());
        writeBytes(out, md5);
    }

    private void answerStats(Typed in, DataOutputStream out) throws IOException {
        List<byte[]> records = in.readByteArrays();
        for (byte[] bytes : records) {
            Typed record = new Typed(new DataInputStream(new ByteArrayInputStream(bytes)));
            statistics.put(record.readString(), record.readString());
        }
        writeInt(out, records.size());
    }

    // -- the typed values of the library's TypedDataWriter

    private static void writeByte(DataOutputStream out, byte b) throws IOException {
        out.write(1);
        out.write(b);
    }

    private static void writeInt(DataOutputStream out, int i) throws IOException {
        out.write(3);
        out.writeInt(i);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes("UTF-8"), 5);
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        writeBytes(out, b, 6);
    }

    private static void writeBytes(DataOutputStream out, byte[] b, int type) throws IOException {
        out.write(type);
        out.writeShort(b == null ? 0 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    private static final class Typed {
        final DataInputStream in;

        Typed(DataInputStream in) {
            this.in = in;
        }

        private void expect(int type) throws IOException {
            int t = in.read();
            if (t != type) {
                throw new IOException("type " + t + ", expected " + type);
            }
        }

        byte readByte() throws IOException {
            expect(1);
            return in.readByte();
        }

        short readShort() throws IOException {
            expect(2);
            return in.readShort();
        }

        int readInt() throws IOException {
            expect(3);
            return in.readInt();
        }

        long readLong() throws IOException {
            expect(4);
            return in.readLong();
        }

        private byte[] body() throws IOException {
            byte[] b = new byte[Math.max(0, in.readShort())];
            in.readFully(b);
            return b;
        }

        String readString() throws IOException {
            expect(5);
            byte[] b = body();
            return b.length == 0 ? null : new String(b, "UTF-8");
        }

        byte[] readBytes() throws IOException {
            expect(6);
            return body();
        }

        List<String> readStringArray() throws IOException {
            expect(7);
            List<String> strings = new ArrayList<String>();
            for (int n = in.readShort(), i = 0; i < n; i++) {
                strings.add(new String(body(), "UTF-8"));
            }
            return strings;
        }

        /** An object array; only its byte[] elements are kept. */
        List<byte[]> readByteArrays() throws IOException {
            expect(8);
            List<byte[]> list = new ArrayList<byte[]>();
            for (int n = in.readShort(), i = 0; i < n; i++) {
                int type = in.read();
                if (type == 6) {
                    list.add(body());
                } else if (type == 5 || type == 7) {
                    int count = type == 7 ? in.readShort() : 1;
                    for (int j = 0; j < count; j++) {
                        body();
                    }
                } else {
                    in.skipBytes(type == 1 ? 1 : type == 2 ? 2 : type == 3 ? 4 : 8);
                }
            }
            return list;
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in server for the Android app's tests: the portal REST API, the sign-in service and the
// socket.io notify server on one loopback port, over a data folder.
// Usage: java stubserver.StubServer PORT DATA_DIR [SEED_DIR]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public final class StubServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final ScheduledExecutorService background;
    private final Notify notify;

    private StubServer(int port, File dataDir, File seedDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        if (seedDir != null && seedDir.isDirectory() && isEmpty(dataDir)) seed(seedDir, dataDir);
        Store store = new Store(dataDir);
        SignIn signIn = new SignIn(store);
        notify = new Notify(signIn, store);
        ThreadFactory daemons = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        };
        background = Executors.newSingleThreadScheduledExecutor(daemons);
        pool = Executors.newCachedThreadPool(daemons);
        final Jobs jobs = new Jobs(store, notify, background);
        final Portal portal = new Portal(store, signIn, notify, jobs);
        final SignIn sso = signIn;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Http h = new Http(ex);
                try {
                    if (counted(h)) {
                        h.error(503, "Service unavailable."); // a switch for tests: see failNext
                    } else if (h.rawPath.equals("/generate_204")) {
                        h.empty(204); // the phone's internet check (the device stand-in routes it here)
                    } else if (!notify.handle(h) && !sso.handle(h) && !WebViews.handle(h) && !portal.handle(h)) h.error(404, "Not found.");
                } catch (IllegalArgumentException e) {
                    h.error(400, String.valueOf(e.getMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                    h.error(500, String.valueOf(e));
                } finally {
                    ex.close();
                }
            }
        });
        background.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                notify.sweep();
            }
        }, 10, 10, TimeUnit.SECONDS);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); an empty dataDir gets the seed. */
    public static StubServer start(int port, File dataDir) throws IOException {
        String seed = System.getProperty("stubserver.seed");
        return new StubServer(port, dataDir, new File(seed != null ? seed : "stubs/server/seed"));
    }

    public int port() { return server.getAddress().getPort(); }

    private final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private final java.util.Map<String, Integer> failures = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    /** Notes the request; true when a failNext switch takes it. */
    private synchronized boolean counted(Http h) {
        requests.add(h.method + " " + h.rawPath);
        for (String part : failures.keySet()) {
            if (!h.rawPath.contains(part)) continue;
            int left = failures.get(part);
            if (left <= 1) failures.remove(part); else failures.put(part, left - 1);
            return true;
        }
        return false;
    }

    /** For tests: the next n requests whose path contains part are answered 503, as a server that is briefly down. */
    public synchronized void failNext(String part, int n) { failures.put(part, n); }

    /** For tests: how many requests of this method whose path contains part the server has had. */
    public int requests(String method, String part) {
        int n = 0;
        for (String r : requests) if (r.startsWith(method + " ") && r.contains(part)) n++;
        return n;
    }

    /** Ends every notify (socket.io) session, as a dropped connection does; clients must connect again. */
    public void dropNotifySessions() { notify.stop(); }

    /** Stops serving and ends every thread the server started. */
    public void stop() {
        notify.stop();
        server.stop(1);
        background.shutdownNow();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubserver.StubServer PORT DATA_DIR [SEED_DIR]");
            System.exit(2);
        }
        File seed = args.length > 2 ? new File(args[2]) : new File(System.getProperty("stubserver.seed", "stubs/server/seed"));
        final StubServer s = new StubServer(Integer.parseInt(args[0]), new File(args[1]), seed);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.stop();
            }
        });
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/ data " + new File(args[1]).getAbsolutePath());
    }

    private static boolean isEmpty(File dir) {
        String[] names = dir.list();
        return names == null || names.length == 0;
    }

    /** Copies the seed into the data folder and draws the pictures that seed/images.txt lists (a .jpg is a 360° photo). */
    private static void seed(File seedDir, File dataDir) throws IOException {
        dataDir.mkdirs();
        Store tmp = new Store(dataDir);
        tmp.copyTree(new File(seedDir, "files"), tmp.files);
        File state = new File(seedDir, "state.json");
        if (state.isFile()) tmp.copyTree(state, new File(dataDir, "state.json"));
        File list = new File(seedDir, "images.txt");
        if (!list.isFile()) return;
        List<String> lines = Files.readAllLines(list.toPath(), StandardCharsets.UTF_8);
        int k = 0;
        for (String line : lines) {
            String path = line.trim();
            if (path.isEmpty() || path.startsWith("#")) continue;
            File f = new File(tmp.files, path);
            f.getParentFile().mkdirs();
            if (path.endsWith(".jpg")) {
                Files.write(f.toPath(), panorama());
            } else {
                ImageIO.write(picture(k++, f.getName()), "png", f);
            }
        }
    }

    /**
     * A 360° photo: an equirectangular JPEG (twice as wide as high) of plain colour bands, carrying the
     * GPano XMP packet (ProjectionType "equirectangular") in an APP1 segment after the start marker.
     */
    static byte[] panorama() throws IOException {
        int w = 512;
        int h = 256;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color[] bands = {new Color(110, 160, 225), new Color(205, 225, 245), new Color(95, 150, 85), new Color(125, 95, 65)};
        for (int i = 0; i < bands.length; i++) {
            g.setColor(bands[i]);
            g.fillRect(0, i * h / bands.length, w, h / bands.length);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" "
                + "xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"/>"
                + "</rdf:RDF></x:xmpmeta>")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes, 0, 2); // SOI
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
        out.write(xmp);
        out.write(bytes, 2, bytes.length - 2);
        return out.toByteArray();
    }

    /** A small picture of a box on a floor, seen from a direction that depends on index. */
    static BufferedImage picture(int index, String label) {
        int w = 320;
        int h = 240;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(150, 190, 230), 0, h / 2f, new Color(225, 235, 245)));
        g.fillRect(0, 0, w, h / 2);
        g.setPaint(new GradientPaint(0, h / 2f, new Color(170, 140, 110), 0, h, new Color(110, 85, 60)));
        g.fillRect(0, h / 2, w, h / 2);
        double angle = index * Math.PI / 6;
        int cx = w / 2;
        int cy = h / 2 + 30;
        int[] xs = new int[4];
        int[] ys = new int[4];
        for (int c = 0; c < 4; c++) {
            double a = angle + c * Math.PI / 2;
            xs[c] = cx + (int) (70 * Math.cos(a));
            ys[c] = cy + (int) (25 * Math.sin(a));
        }
        g.setStroke(new BasicStroke(2f));
        for (int c = 0; c < 4; c++) {
            int d = (c + 1) % 4;
            if (ys[c] + ys[d] < 2 * cy) continue; // faces on the far side are hidden by the top
            int[] fx = {xs[c], xs[d], xs[d], xs[c]};
            int[] fy = {ys[c] - 60, ys[d] - 60, ys[d], ys[c]};
            g.setColor(new Color(170 + 10 * c, 50, 45));
            g.fillPolygon(fx, fy, 4);
            g.setColor(Color.DARK_GRAY);
            g.drawPolygon(fx, fy, 4);
        }
        g.setColor(new Color(235, 90, 70));
        g.fillPolygon(new int[]{xs[0], xs[1], xs[2], xs[3]}, new int[]{ys[0] - 60, ys[1] - 60, ys[2] - 60, ys[3] - 60}, 4);
        g.setColor(Color.DARK_GRAY);
        g.drawPolygon(new int[]{xs[0], xs[1], xs[2], xs[3]}, new int[]{ys[0] - 60, ys[1] - 60, ys[2] - 60, ys[3] - 60}, 4);
        g.setColor(Color.BLACK);
        g.drawString(label, 8, h - 10);
        g.dispose();
        return img;
    }
}

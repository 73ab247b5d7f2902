/*
 * Exercises QYImageView2 as the SDK uses it, with images served by a loopback HttpServer or
 * written to temporary files. setUp starts a fresh server for each test, and its handler counts
 * every hit in requests and answers according to the path. Views come from view(), which attaches
 * one listener that appends "success" or "failure <code>" to events, so each test can assert the
 * exact order and number of callbacks. assertShows checks the drawable's intrinsic size and the
 * view's aspect ratio, and await idles the main looper until asynchronous loads report.
 */
package com.norvabex.sspsdk.component.imageview2;

import static com.cocos.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.norvabex.sspsdk.internal.BlurUtils;
import com.norvabex.sspsdk.internal.HashUtils;
import com.norvabex.sspsdk.internal.ImageLoadListener;
import com.norvabex.sspsdk.internal.MemoryCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The image view as the SDK uses it: URLs from a loopback server, files, blur and a rounded border. */
@RunWith(RobolectricTestRunner.class)
public class QYImageView2Test {
    /** A 2x1 GIF89a of two frames, so that ImageDecoder sees an animation. */
    private static final byte[] GIF = HexFormat.of().parseHex("474946383961" + "02000100800000" + "000000ffffff"
            + "21f904000a000000" + "2c000000000200010000" + "0202040a00"
            + "21f904000a000000" + "2c000000000200010000" + "02024c0a00" + "3b");
    /**
     * This counter is static, so the number keeps rising across tests. Appending it to each URL
     * gives every load a URL that no earlier test has cached.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
    /**
     * Events are compared as whole lists, so a missing, extra or repeated callback fails the test.
     */
    private final ImageLoadListener listener = new ImageLoadListener() {
        @Override public void success() { events.add("success"); }
        @Override public void failure(int code) { events.add("failure " + code); }
    };
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The /slow handler waits on this latch for up to 10 s. tearDown opens it so that a request
     * still being held does not outlive the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Handlers run on this pool rather than on the server's own dispatcher thread. That way a held
     * /slow request cannot stall an /img request sent after it.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private Activity activity;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two responses differ in size (4x2 and 6x2), so assertShows can tell which one a view
        // ended up showing.
        byte[] wide = png(4, 2), slow = png(6, 2);
        // Port 0 takes any free port, which is read back below into base. A backlog of 0 leaves
        // the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> { // /slow waits for release; /missing answers 404
            requests.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            byte[] body = path.equals("/missing") ? null : path.equals("/slow") ? slow : wide;
            // A length of -1 sends the 404 with no body. Otherwise the exact byte count is
            // declared before the body is written.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        // stop(0) closes at once without waiting for open exchanges, and shutdownNow interrupts
        // any handler still running.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    @Test
    public void loadUrlShowsThePngAndASecondViewTakesItFromTheMemoryCache() throws Exception {
        String url = base + "/img?" + ids.incrementAndGet();
        QYImageView2 view = view();
        view.loadUrl(url);
        await(() -> !events.isEmpty());
        assertShows(view, 4, 2);
        assertEquals(List.of("success"), events);

        QYImageView2 second = view();
        second.loadUrl(url);
        // A single idle, with no await, is enough here because the second view must be served from
        // memory. The request count of 1 checked below proves that no second fetch happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(second, 4, 2);
        assertEquals(List.of("success", "success"), events);
        assertEquals(1, requests.get());
    }

    @Test
    public void emptyUrlHttpErrorMissingOrEmptyFileFail() throws Exception {
        String empty = file(new byte[0]);
        QYImageView2 view = view();
        // Each load must report failure 0: an empty URL, a 404, a path that does not exist, and a
        // file of zero bytes. The first two go through loadUrl and the rest through loadFile.
        String[] loads = {"", base + "/missing?" + ids.incrementAndGet(), "/no/such/file.png", empty};
        for (int i = 0; i < loads.length; i++) {
            if (i < 2) view.loadUrl(loads[i]); else view.loadFile(loads[i]);
            // The count is copied into an effectively final local for the lambda. Waiting for
            // exactly n events ties each step to its own load.
            int n = i + 1;
            await(() -> events.size() == n);
            assertEquals("failure 0", events.get(i));
        }
    }

    @Test
    public void aLoadThatEndsAfterTheViewMovedOnDoesNotReplaceTheNewerImage() throws Exception {
        String stale = base + "/slow?" + ids.incrementAndGet();
        QYImageView2 view = view();
        view.loadUrl(stale);
        // The second load starts only after the server is holding the first request, so the stale
        // fetch is in flight when the view moves on.
        await(() -> requests.get() == 1); // the stale fetch is held at the server
        view.loadUrl(base + "/img?" + ids.incrementAndGet());
        await(() -> !events.isEmpty());
        release.countDown();
        // Finding the stale bitmap in MemoryCache, under the hash of its URL, shows that its fetch
        // has finished. The idle after it delivers anything that load posted, so the 4x2 check and
        // the single success prove the late 6x2 result neither replaced the image nor reached the
        // listener.
        await(() -> MemoryCache.getInstance(activity).cache.get(HashUtils.hash(stale)) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(view, 4, 2);
        assertEquals(List.of("success"), events);
    }

    @Test
    public void loadFileShowsAPngAndAGif() throws Exception {
        QYImageView2 view = view();
        view.loadFile(file(png(4, 2)));
        await(() -> events.size() == 1);
        assertShows(view, 4, 2);
        // Under the default graphics mode the GIF arrives as a still 2x1 BitmapDrawable. Both
        // images have a ratio of 2, so only their sizes tell them apart.
        view.loadFile(file(GIF));
        await(() -> events.size() == 2);
        assertShows(view, 2, 1);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(List.of("success", "success"), events);
    }

    /**
     * NATIVE graphics lets ImageDecoder produce an AnimatedImageDrawable. The previous test gets a
     * BitmapDrawable in default mode, where the cast below would fail.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGifDecodedNativelyIsStartedAsAnAnimation() throws Exception {
        QYImageView2 view = view();
        view.loadFile(file(GIF));
        await(() -> !events.isEmpty());
        assertShows(view, 2, 1);
        assertTrue(((AnimatedImageDrawable) view.getDrawable()).isRunning());
    }

    @Test
    public void enableBlurSetsARenderEffectAndRefreshBorderRoundsTheOutlineBy10dp() {
        RenderEffect[] effect = new RenderEffect[1];
        // The override records the effect instead of applying it, so the test can see that
        // enableBlur passed one.
        QYImageView2 view = new QYImageView2(activity) {
            @Override public void setRenderEffect(RenderEffect e) { effect[0] = e; }
        };
        view.enableBlur();
        assertNotNull(effect[0]);

        // Layout gives the view a 100x50 size before refreshBorder sets up its outline.
        view.layout(0, 0, 100, 50);
        view.refreshBorder();
        Outline outline = new Outline();
        view.getOutlineProvider().getOutline(view, outline);
        assertTrue(view.getClipToOutline());
        // The radius is in pixels: 10 dp times the density, e.g. 10 at density 1 or 20 at density
        // 2, checked to within half a pixel.
        assertEquals(10 * activity.getResources().getDisplayMetrics().density, outline.getRadius(), 0.5f);
    }

    @Test
    public void blurUtilsSmoothsASharpEdgeAndKeepsTheSource() {
        Bitmap source = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        // Columns 0-4 stay black and columns 5-9 turn white, so pixel (4,1) sits right at the
        // edge. A radius-2 blur must mix white into it, giving a red value strictly between 0 and
        // 255.
        for (int x = 5; x < 10; x++) for (int y = 0; y < 4; y++) source.setPixel(x, y, Color.WHITE);
        int red = Color.red(BlurUtils.blur(activity, source, 2).getPixel(4, 1));
        assertTrue("red " + red, red > 0 && red < 255);
        // The source pixel is still black, which shows that blur wrote its result to a different
        // bitmap.
        assertEquals(Color.BLACK, source.getPixel(4, 1));
    }

    private QYImageView2 view() {
        QYImageView2 view = new QYImageView2(activity);
        view.setLoadListener(listener);
        return view;
    }

    private static void assertShows(QYImageView2 view, int width, int height) {
        Drawable d = view.getDrawable();
        assertNotNull(d);
        assertEquals(width + "x" + height, d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight());
        // The expected ratio is width over height, e.g. 4/2 = 2.0. The 0.001 tolerance absorbs
        // float rounding.
        assertEquals(width / (float) height, view.getAspectRatio(), 0.001f);
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh ARGB_8888 bitmap is fully transparent. PNG is lossless, so the quality of 100
        // does not change the bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String file(byte[] data) throws Exception {
        // Each call writes a new file in the rule's folder, which is removed after the test.
        return Files.write(tmp.newFile().toPath(), data).toString();
    }
}

/*
 * 后端替身：代替应用的服务端（HttpPostRequest / GetTokenSingleton 等所连的 api.*.example、www.*.example）。
 * JDK 自带的 com.sun.net.httpserver，内存数据；HTTPS 听 127.0.0.1:443，HTTP 听 127.0.0.1:80（http:// 的地址）。
 * 域名靠 hosts 文件（stubs/hosts，-Djdk.net.hosts.file）指到本机；证书取自 PKCS12 密钥库：
 * 系统属性 test.keystore / test.keystore.password，缺省 target/test-tls.p12 / changeit。
 * 测试里 BackendServer.start()；单独运行用 main()。
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    /**
     * 正在运行的服务的停止动作，放在系统属性表里：Robolectric 每个沙箱各装一份本类，
     * 另一沙箱里的那份还占着端口时，先把它停掉再开。
     */
    private static final String RUNNING_KEY = "server.BackendServer.stop";

    private static HttpsServer sHttps;
    private static HttpServer sHttp;
    private static ExecutorService sExecutor;
    private static Store sStore;
    private static final Runnable STOP = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private BackendServer() {
    }

    /** 起服务（已在运行则什么也不做）：HTTPS 127.0.0.1:443，HTTP 127.0.0.1:80。 */
    public static synchronized void start() {
        if (sHttps != null) {
            return;
        }
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        try {
            if (sStore == null) {
                sStore = new Store();
            }
            sExecutor = Executors.newFixedThreadPool(8, new ThreadFactory() {
                private int mCount;

                @Override
                public synchronized Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-server-" + (++mCount));
                    t.setDaemon(true);
                    return t;
                }
            });
            HttpHandler router = new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    serve(ex);
                }
            };
            sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            sHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            sHttps.createContext("/", router);
            sHttps.setExecutor(sExecutor);
            sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
            sHttp.createContext("/", router);
            sHttp.setExecutor(sExecutor);
            sHttps.start();
            sHttp.start();
            System.getProperties().put(RUNNING_KEY, STOP);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("backend server could not start on 127.0.0.1:443/80", e);
        }
    }

    /** 停服务，数据留着（再 start 时还在）。 */
    public static synchronized void stop() {
        if (sHttps != null) {
            sHttps.stop(0);
            sHttps = null;
        }
        if (sHttp != null) {
            sHttp.stop(0);
            sHttp = null;
        }
        if (sExecutor != null) {
            sExecutor.shutdownNow();
            sExecutor = null;
        }
        if (System.getProperties().get(RUNNING_KEY) == STOP) {
            System.getProperties().remove(RUNNING_KEY);
        }
    }

    /** 清空全部数据（账号、令牌、验证码、记录、日志），供测试之间用；服务照常运行。 */
    public static synchronized void reset() {
        store().clear();
    }

    /** 服务的内存数据，测试可读（账号、短信验证码、记录、应用日志）。 */
    public static synchronized Store store() {
        if (sStore == null) {
            sStore = new Store();
        }
        return sStore;
    }

    /** 单独运行（README 命令 3）：起服务，一直运行到进程被结束。 */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[server] backend replacement listening on https://127.0.0.1:443 and http://127.0.0.1:80");
        System.out.println("[server] SMS codes are printed here and readable at GET /test/smscode?mobile=<mobile>");
        Object lock = new Object();
        synchronized (lock) {
            lock.wait();
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("test.keystore", "target/test-tls.p12");
        char[] password = System.getProperty("test.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ---------------------------------------------------------------- 分派

    private static void serve(HttpExchange ex) {
        Req.Reply reply;
        try {
            Req req = Req.read(ex);
            reply = route(req, store());
        } catch (Throwable t) {
            System.out.println("[server] error on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + t);
            t.printStackTrace(System.out);
            reply = Req.Reply.fail(500, "server error: " + t);
        }
        try {
            ex.getResponseHeaders().add("Content-Type", reply.mContentType);
            ex.sendResponseHeaders(reply.mStatus, reply.mBody.length == 0 ? -1 : reply.mBody.length);
            OutputStream os = ex.getResponseBody();
            os.write(reply.mBody);
            os.close();
        } catch (Exception e) {
            System.out.println("[server] could not answer " + ex.getRequestURI() + ": " + e);
        } finally {
            ex.close();
        }
    }

    private static Req.Reply route(Req req, Store store) {
        String path = req.mPath.toLowerCase();
        // 不要令牌的地址（请求可能带着过期的令牌头：应用共用一个客户端）
        if (path.startsWith("/api/auth/") || path.startsWith("/api/account/") || path.equals("/api/sys/applog")
                || path.startsWith("/test/")) {
            return WebApi.handle(req, store, path);
        }
        if (path.equals("/api/nuzad/restserver")) {
            if (!authorize(req, store)) {
                return unauthorized(req);
            }
            return RestMethods.call(req, store);
        }
        if (path.startsWith("/api/nuzad/") || path.startsWith("/api/app/")) {
            if (!authorize(req, store)) {
                return unauthorized(req);
            }
            return WebApi.handleNuzad(req, store, path);
        }
        if (path.equals(FhrAudio.PATH)) {
            return authorize(req, store) ? FhrAudio.detect(req) : unauthorized(req);
        }
        return WebApi.handleOther(req, store, path);
    }

    /** 核对 "Authorization: bearer <令牌>"：要是本服务发出且未过期的访问令牌。 */
    private static boolean authorize(Req req, Store store) {
        req.mAccount = store.checkAccess(req.mBearer);
        return req.mAccount != null;
    }

    private static Req.Reply unauthorized(Req req) {
        System.out.println("[server] 401 " + req.mPath + " (token " + (req.mBearer == null ? "missing" : "unknown or expired") + ")");
        return new Req.Reply(401, "application/json; charset=utf-8",
                "{\"ResultType\":0,\"Message\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8));
    }
}

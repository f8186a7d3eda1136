/*
 * Sends HTTP GET, POST and PUT requests through one pooled Apache HttpClient and returns the
 * response body as a String, or null when there is no body or the call fails. init builds the
 * connection pool and client into static fields, so every instance shares them; it must run before
 * any request, and it registers a JVM shutdown hook that closes the client. The public doPost and
 * doPut overloads apply caller headers and a Content-Type chosen by postType, then delegate to
 * doPost(HttpPost) or doPut(HttpPut), which attach the body and execute. GET and PUT failures are
 * reported by mail through MailService; POST failures are only printed.
 */
package com.ralrodor.sender.service.impl;

import com.ralrodor.sender.dto.output.EmailDTO;
import com.ralrodor.sender.service.HttpService;
import com.ralrodor.sender.service.MailService;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultHttpResponseParserFactory;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.impl.io.DefaultHttpRequestWriterFactory;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class HttpServiceImpl implements HttpService {
    private static final Logger log = LoggerFactory.getLogger(HttpServiceImpl.class);
    /**
     * The only postType values that get a Content-Type header; any other value is logged as an
     * error and the request is sent without one being added here.
     */
    public static final int JSON = 0;
    public static final int FORM = 1;

    // 连接池配置
    static PoolingHttpClientConnectionManager manager = null;
    /**
     * init replaces this static client each time a bean is built, and the shutdown hook reads the
     * field when it runs, so it closes whichever client is current.
     */
    static CloseableHttpClient httpClient = null;
    // 重试次数
    public static int retryCnt = 3;
    // maxConnect：设置最大连接数
    public static int maxConn = 300;
    // maxRouteConnect：设置路由最大连接数
    public static int maxRoute = 200;
    // connectTimeOut：连接超时时长（建立连接时长太长时自动断开，尽量设置短些）
    public static int connTimeOut = (int)TimeUnit.SECONDS.toMillis(3);
    // waitTimeOut：等待
    public static int waitTimeOut = (int)TimeUnit.SECONDS.toMillis(5);

    /**
     * Used to report failed GET and PUT calls by mail.
     */
    @Autowired
    private MailService mailService;

    @PostConstruct
    public void init() {
        // Plain sockets serve http; https uses the JVM's default SSL settings taken from system
        // properties.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", SSLConnectionSocketFactory.getSystemSocketFactory())
                .build();
        // ManagedHttpClientConnection 接口用于http客户端连接， 进行管理，比如状态转换等等
        HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connectionFactory = new ManagedHttpClientConnectionFactory(
                DefaultHttpRequestWriterFactory.INSTANCE, DefaultHttpResponseParserFactory.INSTANCE);
        DnsResolver dnsResolver = SystemDefaultDnsResolver.INSTANCE;
        manager = new PoolingHttpClientConnectionManager(
                socketFactoryRegistry, connectionFactory, dnsResolver);
        SocketConfig defaultSocketConfig = SocketConfig.custom()
                .setTcpNoDelay(true)
                .build();
        // TCP_NODELAY turns off Nagle's algorithm, so small requests are written without waiting
        // to be batched.
        manager.setDefaultSocketConfig(defaultSocketConfig);
        // 设置最大连接数
        manager.setMaxTotal(maxConn);
        // 设置路由连接数
        manager.setDefaultMaxPerRoute(maxRoute);
        // A pooled connection idle for more than 5000 ms is checked before reuse, which catches
        // sockets the server has already closed.
        manager.setValidateAfterInactivity(5000);
        // 默认请求配置
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                // 连接超时时长
                .setConnectTimeout(connTimeOut)
                .setSocketTimeout(waitTimeOut)
                // 从连接池中取连接的超时时间
                .setConnectionRequestTimeout(2000)
                .build();
        // Because the manager is marked shared, closing this client does not shut the pool down. A
        // background thread evicts connections idle over 60 s and expired ones, and each
        // connection lives at most 60 s. The retry handler repeats a request up to retryCnt (3)
        // times on retriable I/O errors, even after it was fully sent. Timeouts resolve to 3000 ms
        // to connect, 5000 ms between reads, and 2000 ms to lease a connection from the pool.
        httpClient = HttpClients.custom()
                .setConnectionManager(manager)
                .setConnectionManagerShared(true)
                // 空闲超时时间
                .evictIdleConnections(60, TimeUnit.SECONDS)
                // 释放过期连接
                .evictExpiredConnections()
                // 连接生存时间
                .setConnectionTimeToLive(60, TimeUnit.SECONDS)
                // 默认请求配置
                .setDefaultRequestConfig(defaultRequestConfig)
                // 连接重用策略
                .setConnectionReuseStrategy(DefaultConnectionReuseStrategy.INSTANCE)
                // 长连接策略
                .setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE)
                // 重试handler
                .setRetryHandler(new DefaultHttpRequestRetryHandler(retryCnt, true))
                .build();
        // JVM停止或重启时，关闭连接池释放掉连接
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    if (null != httpClient) {
                        httpClient.close();
                    }
                } catch (IOException e) {
                    log.error("error when close httpClient:{}", e);
                }
            }
        });
    }

    /**
     * 发送post请求
     * @param postType post请求的方式，json或from
     * @param body 包体
     * @param url url地址
     * @return 返回包体
     */
    @Override
    public String doPost(int postType, String body, String url) {
        // A null header map is fine, because CollectionUtils.isEmpty treats null as empty and the
        // header loop is skipped.
        return doPost(postType, body, url, null);
    }
    @Override
    public String doPost(int postType, String body, String url, Map<String,String> headers) {
        HttpPost post = new HttpPost(url);
        // Caller headers are set first and Content-Type is then added with addHeader, so a
        // caller-supplied Content-Type is not replaced and both are sent.
        if(! CollectionUtils.isEmpty(headers)) {
            for(Map.Entry<String,String> bean : headers.entrySet()) {
                post.setHeader(bean.getKey(),bean.getValue());
            }
        }
        switch (postType) {
            case JSON:
                post.addHeader("Content-Type", "application/json;charset=UTF-8");
                break;
            case FORM:
                post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                break;
            // An unknown postType only logs with a stack trace; the request is still built and
            // sent.
            default:
                log.error("unknown contentType {}", new Exception("unknown contentType"));
        }
        return doPost(post, body);
    }

    @Override
    public String doPut(int postType, String body, String url) {
        return doPut(postType, body, url,null);
    }

    @Override
    public String doPut(int postType, String body, String url, Map<String, String> headers) {
        HttpPut put = new HttpPut(url);
        if(!CollectionUtils.isEmpty(headers)) {
            for(Map.Entry<String, String> bean : headers.entrySet()) {
                put.setHeader(bean.getKey(), bean.getValue());
            }
        }
        switch (postType) {
            case JSON:
                put.addHeader("Content-Type", "application/json;charset=UTF-8");
                break;
            case FORM:
                put.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                break;
            default:
                log.error("unknown contentType {}", new Exception("unknown contentType"));
        }
        // Applies headers and postType in the same order and with the same handling as doPost;
        // only the HTTP method and the failure reporting differ.
        return doPut(put, body);
    }

    public String doPut(HttpPut put, String body) {
        // The entity is always typed as UTF-8 JSON, but HttpClient only uses an entity's type when
        // the request carries no Content-Type header, so for FORM the header added earlier wins
        // and the body must already be encoded text such as a=1&b=2. A null body is rejected by
        // StringEntity with IllegalArgumentException before any request is made.
        StringEntity stringEntity = new StringEntity(body, ContentType.APPLICATION_JSON);
        put.setEntity(stringEntity);
        // Returns the body for any status, 4xx and 5xx included, which are only logged; a missing
        // entity yields null. Executing with a handler consumes the entity, which returns the
        // connection to the pool.
        ResponseHandler<String> responseHandler = response -> {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String res = null;
            if (entity != null) {
                res = EntityUtils.toString(entity);
            }
            log.info("statusCode = {} and result = {}", statusCode, res);
            return res;
        };
        String resp = null;
        try {
            // On IOException a plain mail with the URI and the error message is sent and null is
            // returned; the release in finally runs on both paths.
            resp = httpClient.execute(put, responseHandler);
        } catch (IOException e) {
            mailService.sendSimpleMail(new EmailDTO(put.getURI() + " Err is " + e.getMessage()));
            e.printStackTrace();
        } finally {
            put.releaseConnection();
        }

        return resp;
    }

    /**
     * Public but not part of HttpService; the caller is expected to have set headers already, as
     * the four-argument doPost does.
     */
    public String doPost(HttpPost httpPost, String body) {
        StringEntity stringEntity = new StringEntity(body,ContentType.APPLICATION_JSON);
        httpPost.setEntity(stringEntity);

        // 自定义处理响应结果
        ResponseHandler<String> responseHandler = response -> {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String res = null;
            if (entity != null) {
                res = EntityUtils.toString(entity);
            }
            log.info("statusCode = {} and result = {}",statusCode, res);
            return res;
        };
        String resp = null;
        try {
            // Unlike doPut and doGet, a failed POST sends no mail; the stack trace is printed and
            // null returned.
            resp = httpClient.execute(httpPost, responseHandler);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpPost.releaseConnection();
        }
        return resp;
    }

    @Override
    public String doGet(String url,Map paramObj) {
        return doGet(url, paramObj,null);
    }

    @Override
    public String doGet(String url, Map paramObj, Map<String, String> headers) {
        // Parameters are appended straight after url with no separator, so url must already end
        // with '?'; for example "/list?" with {b=2, a=1} becomes "/list?a=1&b=2". Values are not
        // URL-encoded.
        if (!CollectionUtils.isEmpty(paramObj)) {
            try {
                String param = rawKey(paramObj);
                url = url + param;
            }catch (Exception e){
                // A non-String key or value makes rawKey throw ClassCastException; it is logged
                // here and the request goes out with the url unchanged.
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }

        HttpGet get = new HttpGet(url);
        // A JSON Content-Type is sent even though the GET has no body; caller headers applied next
        // can replace it, because setHeader overwrites headers with the same name.
        get.addHeader("Content-Type", "application/json;charset=UTF-8");
        if(!CollectionUtils.isEmpty(headers)) {
            for(Map.Entry<String,String> bean : headers.entrySet()) {
                get.setHeader(bean.getKey(),bean.getValue());
            }
        }

        HttpResponse response;
        int code = 0;
        String resp;
        try {
            // Without a response handler the entity is read by EntityUtils.toString, which
            // consumes it; releaseConnection in finally frees the connection even on error.
            response=httpClient.execute(get);
            // code stays 0 when execute throws, so the error log then reports code 0.
            code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            resp = entity != null ? EntityUtils.toString(entity):null;
        } catch (IOException e) {
            log.error("doGet fail url:{} and err {} code {}", url, e.getMessage(), code);
            // 调用接口失败, 发送异常邮件
            mailService.sendSimpleMail(new EmailDTO(url + " Err is " + e.getMessage()));
            return null;
        } finally {
            get.releaseConnection();
        }
        return resp;
    }

    @Override
    public String rawKey(Map paramsMap)
    {
        // Null or empty input returns null rather than an empty string.
        if (CollectionUtils.isEmpty(paramsMap)) {
            return null;
        }
        // The TreeSet sorts keys alphabetically, so a given map always produces the same string
        // whatever its iteration order.
        Set<String> tree = new TreeSet<>();
        tree.addAll(paramsMap.keySet());
        StringBuilder sb = new StringBuilder();

        for (String str : tree) {
            // A null value is appended as the text "null"; every pair is followed by '&'.
            sb.append(str).append("=").append((String)paramsMap.get(str)).append("&");
        }
        String paramStr = sb.toString();
        // Drops the trailing '&': {b=2, a=1} gives "a=1&b=2".
        return paramStr.substring(0,paramStr.length()-1);
    }
}

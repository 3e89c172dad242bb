/*
 * One class serving three roles chosen by constructor, with kind recording which one. Kind 0 is
 * the singleton error logger: it formats a timestamped line, writes it to Logcat, queues it and
 * submits a task to a single worker thread. Kind 1 holds three strings and certificate lists and
 * describes them in toString. Kind 2 is the text callback for an SMS code request: the first of
 * onResult or onError stores a result in a shared AtomicReference, and both release a
 * CountDownLatch. Each method casts the generic fields to the types its own constructor stored, so
 * a method is only usable on an instance of the matching kind.
 */
package app.crash;

import app.api.TextCallback;
import app.diagnostics.SortComparator;
import app.dispatch.ActionDispatcher;
import app.login.LoginService;
import app.login.SmsCodeResult;
import app.util.LogUtil;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ErrorLogger implements TextCallback {
    public static ErrorLogger instance;

    /**
     * Field meanings depend on kind. In kind 0, guard is the app context, slot and holder are date
     * formats, queue holds pending lines and extra is the executor. In kind 1 they hold the
     * strings, a joined key and certificate lists. In kind 2 they hold login callback state.
     */
    public final Object extra;

    public final Object queue;
    public final Object guard;
    public final Serializable slot;
    public final Serializable holder;
    public final int kind;

    public ErrorLogger(Context context) {
        this.kind =0;
        this.guard=context.getApplicationContext();

        // SimpleDateFormat is not thread-safe. log may be called from any thread, so
        // formatLogLine synchronizes on this instance.
        this.slot = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        this.holder = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        this.queue =new ConcurrentLinkedQueue<String>();
        // One worker thread, so submitted tasks run one at a time in submission order.
        this.extra =Executors.newSingleThreadExecutor();

        // 确保日志目录存在
        File logDir = new File(context.getFilesDir(), "error_logs");
        // Creates error_logs under the files directory up front; a failed mkdirs is not reported.
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        logDir.getAbsolutePath();
    }

    /**
     * Synchronized lazy singleton; the first caller's context is used and later ones are ignored.
     */
    public static synchronized ErrorLogger getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorLogger(context);
        }
        return instance;
    }

    // 辅助方法，格式化日志行
    public String formatLogLine(int level, String message) {
        String time;
        // The lock is the formatter object in slot, so concurrent callers format one at a time.
        // The result reads "[yyyy-MM-dd HH:mm:ss.SSS] [level name] message" plus a newline, with
        // the name from LogUtil.levelName.
        synchronized (slot) {
            time = ((SimpleDateFormat)slot).format(new Date());
        }
        return "["+ time+"]" +
                " "+"["+ LogUtil.levelName(level) +"] "+
                message + "\n";
    }

    public void log(int level, String message) {
        // Every call writes to Logcat at error priority whatever the level, queues the line, then
        // hands a new ActionDispatcher over this logger to the worker. Queuing first means the
        // line is already present when that task runs.
        String logLine = formatLogLine(level, message);

        // 同时输出到Logcat
        Log.e("ErrorLogger", "错误 [" + LogUtil.levelName(level) + "]: " + message);


        // 关键：先放入队列
        ((ConcurrentLinkedQueue<String>)queue).offer(logLine);

        ActionDispatcher dispatcher =new ActionDispatcher(8,this);
        ((ExecutorService)extra).execute(dispatcher);

    }

    @Override
    public String toString() {
        // Only kind 1 gets a custom form: the three strings, then each certificate list in
        // brackets with every byte array Base64-encoded in quotes. Other kinds use Object's form.
        switch (kind) {
            case 1:
                String string = "FontRequest {"
                        + "mProviderAuthority: " + guard
                        + ", mProviderPackage: " + slot
                        + ", mQuery: " + holder
                        + ", mCertificates:";

                List<List<byte[]>> certificates = (List<List<byte[]>>) extra;

                for (int i = 0; i < certificates.size(); i++) {
                    string += " [";
                    List<byte[]> set = certificates.get(i);
                    for (int j = 0; j < set.size(); j++) {
                        string += " \"";
                        byte[] array = set.get(j);
                        string += Base64.encodeToString(array, Base64.DEFAULT);
                        string += "\"";
                    }
                    string += " ]";
                }
                string += "}";
                string += "mCertificatesArray: " + 0;
                return string;
            default:
                return super.toString();
        }
    }

    /**
     * Kind 2: the service formats errors, the flag admits the first callback, the two references
     * receive the result and any exception, and the latch wakes the waiter.
     */
    public ErrorLogger(LoginService loginService, AtomicBoolean atomicBoolean, AtomicReference<SmsCodeResult> atomicReference, AtomicReference<Throwable> atomicReferenceThrowable, CountDownLatch countDownLatch) {
        this.kind =2;
        this.queue =loginService;
        this.guard=atomicBoolean;
        this.slot = atomicReference;
        this.holder =atomicReferenceThrowable;
        this.extra = countDownLatch;
    }

    /**
     * body, providerPackage and certs must be non-null; query may be null and then appears as
     * "null" in the joined key, so ("a", "b", null) gives "a-b-null".
     */
    public ErrorLogger(String body, String providerPackage, String query, List certs) {
        this.kind =1;
        if (body == null) {
            throw new NullPointerException();
        }
        this.guard=body;
        if (providerPackage == null) {
            throw new NullPointerException();
        }
        this.slot = providerPackage;
        this.holder =query;
        if (certs == null) {
            throw new NullPointerException();
        }
        this.extra =certs;
        this.queue =guard+"-"+slot+"-"+ holder;
    }

    /**
     * Keeps at most four entries that pass LogFileFilter(1). Once there are five or more, they are
     * sorted with SortComparator(2) and all but the last four deleted; with 6 files, indices 0 and
     * 1 go. A null listing, as for a missing directory, does nothing.
     */
    public static void rotateLogFiles(File logDir) {
        try {
            File[] files = logDir.listFiles(new LogFileFilter(1));
            if (files != null && files.length >= 5) {
                // 保留最新的4个，删除最旧的
                Arrays.sort(files, new SortComparator(2));
                for (int i = 0; i < files.length - 4; i++) {
                    if (files[i].delete()) {
                        files[i].getName();
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("ErrorLogger", "轮转日志文件失败", e);
        }
    }

    @Override
    public void onError(String errorMessage) {
        try {
            // 防止重复回调
            if (!((AtomicBoolean) guard).compareAndSet(false, true)) {
                android.util.Log.w("LoginService", "验证码发送失败回调重复，忽略");
                return;
            }

            android.util.Log.w("LoginService", "验证码发送失败: " + errorMessage);

            String formattedMessage = LoginService.formatErrorMessage((LoginService) queue, errorMessage, "发送验证码失败");
            ((AtomicReference) slot).set(SmsCodeResult.failure(formattedMessage));
        } finally {
            // 释放锁
            ((CountDownLatch) extra).countDown();
        }
    }

    @Override
    public void onResult(String code) {
        // If building or storing the success result throws, the exception goes into holder and a
        // failure result replaces it; the latch is counted down in every case.
        AtomicReference<SmsCodeResult> result = (AtomicReference<SmsCodeResult>) slot;
        CountDownLatch latch = (CountDownLatch) extra;

        try {
            // 防止重复回调
            if (!((AtomicBoolean) guard).compareAndSet(false, true)) {
                android.util.Log.w("LoginService", "验证码发送成功回调重复，忽略");
                return;
            }

            // The server's text is both the message shown and the data; true builds the success variant.
            SmsCodeResult successResult = new SmsCodeResult(code, code, true);
            result.set(successResult);

        } catch (Exception e) {
            android.util.Log.e("LoginService", "处理验证码发送成功结果失败", e);

            // 记录异常
            @SuppressWarnings("unchecked")
            AtomicReference<Throwable> exceptionHolder = (AtomicReference<Throwable>) holder;
            exceptionHolder.set(e);

            // 设置失败结果
            result.set(SmsCodeResult.failure("验证码发送成功，但处理结果失败"));
        } finally {
            // 释放锁
            latch.countDown();
        }
    }
}

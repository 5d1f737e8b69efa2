/*
 * Drives FlutterChannelHandler directly, as the host would, choosing its behaviour by an integer
 * kind and an owner object. Incoming messages go through onMessage with a ChannelCall that
 * captures the reply. Replies from the other side go through onReply and land on the owner or on a
 * shared error sink. The cases check value replies, error lists and channel errors raised when a
 * reply has the wrong shape.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import completion.DeferredResult;
import deferred.DeferredSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import keyevents.KeyEventReplyHandler;
import messaging.ChannelCall;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import results.PigeonErrorSender;
import webview.InstanceManagerHost;
import webview.PigeonApiDelegate;
import webview.PigeonCallback;
import webview.PigeonError;
import webview.PigeonHostApi;
import webview.PigeonProxyRegistrar;
import webview.PigeonSetCallback;
import webview.SslErrorType;

/** The webview bridge, the reply handlers and asListenableFuture, with owners as the host hands them in. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Replies are lists: one element holding the value on success, or code, message and details on
     * failure, so callers can index into the result.
     */
    private static List<?> send(int kind, Object owner, Object message) {
        ChannelCall reply = new ChannelCall("message");
        new FlutterChannelHandler(kind, owner).onMessage(message, reply);
        return (List<?>) reply.reply;
    }

    @Test
    public void instanceManagerKeepsCreatedInstancesAndRefusesAUsedIdentifier() {
        PigeonApiDelegate manager = new PigeonApiDelegate();
        PigeonProxyRegistrar registrar = new PigeonProxyRegistrar(new PigeonProxyRegistrar.HostApi(manager));
        // Kind 12 with identifier 7 answers with a single null and stores a PigeonCallback bound
        // to this same registrar under key 7.
        assertEquals(Collections.singletonList(null), send(12, registrar, Arrays.asList(7L)));
        assertSame(registrar, ((PigeonCallback) manager.instances.get(7L)).registrar);

        // Reusing identifier 7 leaves the stored instance alone and answers with an error list
        // whose code is the exception's simple class name and whose message names the identifier.
        List<?> error = send(12, registrar, Arrays.asList(7L));
        assertEquals(3, error.size());
        assertEquals("IllegalArgumentException", error.get(0));
        assertTrue(((String) error.get(1)).contains("7"));

        send(17, registrar, Arrays.asList(8L, "name"));
        assertEquals("name", ((PigeonSetCallback) manager.instances.get(8L)).name);
    }

    @Test
    public void sslErrorTypesMapToNativeErrors() {
        // Only the date flag is set on this error, so asking about DATE_INVALID gives true and
        // asking about NOT_YET_VALID gives false.
        SslError dateInvalid = new SslError(SslError.SSL_DATE_INVALID, (SslCertificate) null, "https://example.org");
        assertEquals(Arrays.asList(true), send(0, "host", Arrays.asList(dateInvalid, SslErrorType.DATE_INVALID)));
        assertEquals(Arrays.asList(false), send(0, "host", Arrays.asList(dateInvalid, SslErrorType.NOT_YET_VALID)));

        // UNKNOWN has no platform counterpart, so asking about it yields an
        // IllegalArgumentException error list rather than false.
        List<?> unknown = send(0, "host", Arrays.asList(dateInvalid, SslErrorType.UNKNOWN));
        assertEquals("IllegalArgumentException", unknown.get(0));
        assertTrue(((String) unknown.get(1)).contains("UNKNOWN doesn't represent a native value."));

        // A PigeonError thrown inside hasError keeps its own code, message and details in the
        // reply, unlike the exception above, which is reported under its class name.
        SslError failing = new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://example.org") {
            @Override
            public boolean hasError(int error) {
                throw new PigeonError("code", "message", "details");
            }
        };
        assertEquals(Arrays.asList("code", "message", "details"),
                send(0, "host", Arrays.asList(failing, SslErrorType.EXPIRED)));
    }

    @Test
    public void keyEventReplyTellsTheResponderWhetherDartHandledTheKey() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        KeyEventReplyHandler responder = handled::add;
        // The inner kind 0 handler wraps the responder, and the outer kind 3 handler passes each
        // reply on to it.
        FlutterChannelHandler reply = new FlutterChannelHandler(3, new FlutterChannelHandler(0, responder));
        // Only a reply whose handled key is true counts as handled; a null reply and one without
        // that key both give false.
        reply.onReply(new JSONObject().put("handled", true));
        reply.onReply(null);
        reply.onReply(new JSONObject().put("other", 1));
        assertEquals(Arrays.asList(true, false, false), handled);
    }

    @Test
    public void removeStrongReferenceFailuresReachTheErrorSender() {
        // SENT is a static list shared across tests, so it is emptied first for the count of two
        // to hold.
        PigeonErrorSender.SENT.clear();
        FlutterChannelHandler reply = new FlutterChannelHandler(5, new InstanceManagerHost(4L));
        // A three-element list becomes one PigeonError with those fields, while any other shape,
        // here a string, becomes a channel-error naming removeStrongReference.
        reply.onReply(Arrays.asList("code", "message", "details"));
        reply.onReply("not a list");
        assertEquals(2, PigeonErrorSender.SENT.size());
        PigeonError error = PigeonErrorSender.SENT.get(0);
        assertEquals(Arrays.asList("code", "message", "details"), Arrays.asList(error.code, error.getMessage(), error.details));
        PigeonError channel = PigeonErrorSender.SENT.get(1);
        assertEquals("channel-error", channel.code);
        assertTrue(channel.getMessage().contains("PigeonInternalInstanceManager.removeStrongReference"));
    }

    @Test
    public void newInstanceFailuresReachTheDelegateNamingTheirChannel() {
        // Each pair couples a handler kind with the channel name its connection error must
        // contain.
        Object[][] kinds = {{6, "AndroidMessage"}, {22, "SslError"}, {28, "WebResourceResponse"}, {99, "WebSettings"}};
        for (Object[] kind : kinds) {
            List<PigeonError> errors = new ArrayList<>();
            FlutterChannelHandler reply = new FlutterChannelHandler((Integer) kind[0], new PigeonHostApi(errors::add));
            reply.onReply(Arrays.asList((Object) null));
            assertTrue(errors.isEmpty());
            // Null details pass through as null, and a null reply counts as a broken connection,
            // reported as channel-error.
            reply.onReply(Arrays.asList("code", "message", null));
            reply.onReply(null);
            assertEquals(2, errors.size());
            assertEquals("code", errors.get(0).code);
            assertNull(errors.get(0).details);
            assertEquals("channel-error", errors.get(1).code);
            assertEquals("Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android."
                    + kind[1] + ".pigeon_newInstance'.", errors.get(1).getMessage());
        }
    }

    @Test
    public void asListenableFuturePassesTheDeferredOutcomeOn() throws Exception {
        DeferredSource value = new DeferredSource();
        DeferredResult valueResult = new DeferredResult();
        // The call returns a fixed name string, and the result completes only when the source
        // does, so it is still pending here.
        assertEquals("Deferred.asListenableFuture", new FlutterChannelHandler(0, value).asListenableFuture(valueResult));
        assertFalse(valueResult.isDone());
        value.complete("answer");
        assertEquals("answer", valueResult.get());

        DeferredSource failure = new DeferredSource();
        DeferredResult failureResult = new DeferredResult();
        new FlutterChannelHandler(0, failure).asListenableFuture(failureResult);
        IllegalStateException cause = new IllegalStateException("failed");
        // The same cause object must reach the caller, wrapped by get in an ExecutionException.
        failure.completeExceptionally(cause);
        try {
            failureResult.get();
            throw new AssertionError("the failure was not passed on");
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }
    }
}

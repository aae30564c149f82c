/*
 * Robolectric tests that use each helper as a caller would, and check only what the caller sees.
 * They cover reading a SafeParcel back, an in-process binder call from proxy to stub,
 * pending-intent flags, theme resource lookups, alert dialogs with their callbacks, and a coloured
 * toast. The dialog test shows three dialogs in turn on one Activity, and showAndGet idles the
 * main looper so that work posted by show has run before anything is checked.
 */
package app.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import app.parcel.TimedSettings;
import app.parcel.TimedSettingsCreator;

import com.evledor.mobile.android.util.AppStateException;
import com.evledor.mobile.android.util.BetterToast;
import com.evledor.tracker.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import ipc.BinderStub;
import ipc.PendingIntentFlags;
import ipc.RemoteProxy;
import resources.ThemeResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The helper classes, each used as a caller would use it. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Interface descriptor shared by the stub and the matching proxy; a proxy built with any other
     * descriptor is refused.
     */
    private static final String IFACE = "test.Adder";

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void timedSettingsReadBackFromSafeParcel() {
        Parcel p = Parcel.obtain();
        // The returned header position is what finishObjectHeader needs to back-fill the object's
        // total length.
        int start = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeInt(p, 1, 7);
        // Field id 9 sits between the known fields, so the read-back below shows the creator skips
        // ids it does not know instead of failing.
        SafeParcelWriter.writeString(p, 9, "unknown field", false);
        SafeParcelWriter.writeInt(p, 2, 42);
        SafeParcelWriter.writeLong(p, 3, 1000L);
        SafeParcelWriter.writeLong(p, 4, 2000L);
        SafeParcelWriter.finishObjectHeader(p, start);
        // Rewinds to the header; without this the creator would start reading at the end of the
        // written data.
        p.setDataPosition(0);

        TimedSettings ts = (TimedSettings) new TimedSettingsCreator().createFromParcel(p);
        // The four fields are primitives already copied into ts, so the parcel can go back to the
        // pool before the asserts.
        p.recycle();
        assertEquals(7, ts.t0);
        assertEquals(42, ts.pktNum);
        assertEquals(1000L, ts.atEpochMs);
        assertEquals(2000L, ts.minEpochMs);
    }

    /**
     * Server side of an in-process binder: it sums the two ints in the request and writes the sum
     * after the no-exception header.
     */
    static class AdderStub extends BinderStub {
        AdderStub() {
            super(IFACE);
        }

        @Override
        protected boolean onCustomTransact(int flagCall, Parcel request, Parcel reply, int flags) {
            // The proxy's add reads the sum right after transact, so transact must already have
            // consumed this header.
            reply.writeNoException();
            // Reads the operands in the order add wrote them: 2 and 3 give 5.
            reply.writeInt(request.readInt() + request.readInt());
            return true;
        }
    }

    static class AdderProxy extends RemoteProxy {
        AdderProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        /**
         * Writes a then b into a request from newRequestParcel, sends it under the first call
         * code, reads back the int sum and recycles the reply itself.
         */
        int add(int a, int b) throws RemoteException {
            Parcel request = newRequestParcel();
            request.writeInt(a);
            request.writeInt(b);
            Parcel reply = transact(IBinder.FIRST_CALL_TRANSACTION, request);
            int sum = reply.readInt();
            reply.recycle();
            return sum;
        }
    }

    @Test
    public void remoteProxyTransactsWithBinderStub() throws Exception {
        AdderStub stub = new AdderStub();
        assertEquals(5, new AdderProxy(stub, IFACE).add(2, 3));
        // The same stub reached under another descriptor throws SecurityException, so the stub
        // checks the interface token in the request.
        assertThrows(SecurityException.class, () -> new AdderProxy(stub, "other.Iface").add(2, 3));
    }

    @Test
    public void pendingIntentFlagsMutableOnSdk35() {
        // On this SDK the helper's mutable flag is exactly the platform FLAG_MUTABLE.
        assertEquals(PendingIntent.FLAG_MUTABLE, PendingIntentFlags.MUTABLE_FLAG);
        Intent intent = new Intent(ctx, Activity.class);
        PendingIntent pi = PendingIntentFlags.getActivityPendingIntent(ctx, 3, intent, PendingIntentFlags.MUTABLE_FLAG);
        // The shadow records that an activity PendingIntent was made and which intent it saved,
        // and that intent must name the component that was passed in.
        assertTrue(shadowOf(pi).isActivityIntent());
        assertEquals(intent.getComponent(), shadowOf(pi).getSavedIntent().getComponent());
    }

    @Test
    public void themeResourcesResolveAppResources() {
        // The colour check compares the default colour of the helper's state list with the colour
        // the context returns directly.
        assertNotNull(ThemeResources.getDrawable(ctx, R.drawable.layout_roundedrect_background));
        assertEquals(ctx.getColor(R.color.trk_tracking_text_on),
                     ThemeResources.getColorStateList(ctx, R.color.trk_tracking_text_on).getDefaultColor());
    }

    @Test
    public void alertRunnableShowsDialogAndCallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // calls[0] counts OK callbacks and calls[1] counts cancel callbacks; an array lets the
        // lambdas change them.
        int[] calls = new int[2];
        DialogCallback ok = () -> calls[0]++;
        DialogCallback cancel = () -> calls[1]++;

        AlertDialog dialog = showAndGet(activity, ok, cancel);
        // The click's handling runs on the main looper, so idle runs it before the counts are
        // checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {1, 0}, calls);
        assertFalse(dialog.isShowing());

        dialog = showAndGet(activity, ok, cancel);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {1, 1}, calls);
        assertFalse(dialog.isShowing());

        dialog = showAndGet(activity, ok, cancel);
        // Dismissing from outside closes the dialog without calling either callback, so the counts
        // stay {1, 1}.
        AlertRunnable.dismissCurrentDialog();
        assertFalse(dialog.isShowing());
        assertArrayEquals(new int[] {1, 1}, calls);
    }

    /**
     * Shows a dialog, idles the main looper so that any work show posted has run, then returns the
     * newest AlertDialog after checking that it is visible and carries the message.
     */
    private static AlertDialog showAndGet(Activity activity, DialogCallback ok, DialogCallback cancel) {
        AlertRunnable.show(activity, "Title", "Message", ok, cancel);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void betterToastShowsRedTextAndRefusesNullContext() {
        // makeBetterText returns a Toast, and show must be called before ShadowToast reports it as
        // the latest one.
        BetterToast.makeBetterText(ctx, "Hello", Toast.LENGTH_SHORT).show();
        TextView view = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        Spanned text = (Spanned) view.getText();
        assertEquals("Hello", text.toString());
        // The first ForegroundColorSpan must be red and cover the whole text, from 0 to 5 for
        // "Hello".
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(text.length(), text.getSpanEnd(spans[0]));

        // A null context makes makeBetterText throw AppStateException.
        assertThrows(AppStateException.class, () -> BetterToast.makeBetterText(null, "x", Toast.LENGTH_SHORT));
    }
}

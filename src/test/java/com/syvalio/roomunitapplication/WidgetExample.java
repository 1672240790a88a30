package com.syvalio.roomunitapplication;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvalio.roomunitapplication.remeha.MainActivity;
import com.syvalio.roomunitapplication.widget.WidgetBroadcastReceiver;
import com.syvalio.roomunitapplication.widget.WidgetProvider;
import com.syvalio.stub.RoomUnitStub;
import com.syvalio.stub.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

/**
 * The README's example: the app on Robolectric as its host, with the stand-ins; the host places
 * one widget, delivers its update and a "+" tap, and prints what the widget and the room unit show.
 * Run it with: mvn -q test -Dtest=WidgetExample
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WidgetExample {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    private int widget;

    /**
     * Finds a view of the placed widget by its resource name; widget must already hold the id from
     * createWidget, and getIdentifier returns 0 for an unknown name.
     */
    private View view(String name) {
        return shadowOf(appWidgetManager).getViewFor(widget)
                .findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }

    private String shown() {
        return ((TextView) view("txt_temp")).getText().toString();
    }

    @Test
    public void run() throws Exception {
        RoomUnitHost host = new RoomUnitHost(context);
        StandIns standIns = RoomUnitHost.startStandIns();
        System.out.println("stand-ins: remote node " + standIns.uri() + ", room unit " + RoomUnitHost.DEVICE_UUID);
        host.storeSettings(standIns.uri(), true);
        Robolectric.buildActivity(MainActivity.class).setup();

        widget = shadowOf(appWidgetManager).createWidget(WidgetProvider.class,
                context.getResources().getIdentifier("widget_layout", "layout", context.getPackageName()));
        context.sendBroadcast(new Intent(context, WidgetBroadcastReceiver.class).setAction("ru.widget.update.action"));
        // serveUntil runs the started services and the looper until the text contains "→", and
        // fails after 30 s.
        host.serveUntil("the room unit's temperatures", () -> shown().contains("→"));
        System.out.println("widget before the tap: " + shown());

        view("btn_plus").performClick();
        host.serve();
        System.out.println("widget after the tap: " + shown());

        // Advances the main looper clock by one second, so work posted with a delay of up to a
        // second runs before the setpoint is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The condition treats 20.0 as the setpoint before the tap.
        host.serveUntil("the new setpoint", () -> standIns.roomUnit.getTemperature(RoomUnitStub.SETPOINT) != 20.0);
        System.out.println("room unit setpoint: " + standIns.roomUnit.getTemperature(RoomUnitStub.SETPOINT) + "°C");

        // The host goes first, so the app's services and websocket client are shut down while the
        // server is still up.
        host.stop();
        standIns.stop();
    }
}

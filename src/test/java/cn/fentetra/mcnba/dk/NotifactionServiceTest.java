/*
 * Robolectric tests that run NotifactionService against a local MessageServer, whose URL each test
 * writes into the "Mcnba" preferences under "server" before starting the service. Every test must
 * call serve and start, because tearDown uses both server and controller. The service's worker
 * thread runs outside the main looper, so checks poll with await, and interrupting xThread wakes
 * it from its sleep so the next fetch comes at once.
 */
package cn.fentetra.mcnba.dk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class NotifactionServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MessageServer server;
	private ServiceController<NotifactionService> controller;

	@After
	public void tearDown() {
		// bRunning is cleared before the interrupt, so the woken thread finds it false rather than
		// going on polling a stopped server.
		controller.get().bRunning = false;
		controller.get().xThread.interrupt();
		server.stop();
	}

	@Test
	public void launchShowsEachMessageAndTapOpensTheGame() throws Exception {
		serve("first message", "second message");
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("35712");
		Robolectric.buildActivity(BasketBall.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifactionService.class.getName(), started.getComponent().getClassName());
		start(started);
		await(() -> "first message".equals(text()));
		// The posted form body carries the device id set above.
		assertEquals("devicetoken=35712&platform=baidu", server.posted.get(0));
		// Without this interrupt the second message would wait for the thread's full sleep.
		controller.get().xThread.interrupt();
		await(() -> "second message".equals(text()));
		notification().contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(BasketBall.class.getName(), opened.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
	}

	@Test
	public void unreachableServerOrEmptyReplyGivesNoNotificationAndPollingGoesOn() throws Exception {
		// Starting and then stopping a server leaves a stored URL that refuses connections, so the
		// first fetch fails.
		serve();
		server.stop();
		start(new Intent(app, NotifactionService.class));
		awaitSleep();
		// The new server has no messages and answers with an empty body; its URL is stored before
		// the interrupt so the next fetch reaches it.
		serve();
		controller.get().xThread.interrupt();
		await(() -> server.posted.size() == 1);
		awaitSleep();
		assertNull(notification());
	}

	@Test
	public void secondStartKeepsTheThreadAndOnlyTheStopCommandStops() throws Exception {
		serve();
		start(new Intent(app, NotifactionService.class));
		Thread thread = controller.get().xThread;
		controller.startCommand(0, 2);
		assertSame(thread, controller.get().xThread);
		// Any cmd other than 1233456 leaves the service running.
		command(7);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		command(1233456);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		thread.interrupt();
		thread.join(10000);
		assertFalse(thread.isAlive());
		controller.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	private void serve(String... messages) throws Exception {
		server = new MessageServer(messages);
		// commit is synchronous, so the URL is stored before the service is created.
		app.getSharedPreferences("Mcnba", 0).edit().putString("server", server.url()).commit();
	}

	private void start(Intent intent) {
		controller = Robolectric.buildService(NotifactionService.class, intent).create().startCommand(0, 1);
	}

	private void command(int cmd) {
		app.sendBroadcast(new Intent("cn.fentetra.mcnba.dk.NotifactionService").putExtra("cmd", cmd));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.app_name);
	}

	private String text() {
		return notification() == null ? null : notification().extras.getString(Notification.EXTRA_TEXT);
	}

	private void awaitSleep() throws InterruptedException {
		await(() -> controller.get().xThread.getState() == Thread.State.TIMED_WAITING);
	}

	/**
	 * Up to 200 checks 50 ms apart, about ten seconds; the final assert turns a timeout into a
	 * test failure.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}

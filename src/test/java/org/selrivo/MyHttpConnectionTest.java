package org.selrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MyHttpConnectionTest {
	private static HttpServer server;
	private final List<Bundle> replies = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Keeps getData(), the Bundle holding state, type, content and relIdx, rather than the
			// Message.
			replies.add(msg.getData());
		}
	};
	private MyGlobal app;

	@BeforeClass
	public static void startServer() throws Exception {
		// HttpServer.create throws if port 8080 is already bound, which fails the whole class.
		server = ChatServer.start();
	}

	@AfterClass
	public static void stopServer() {
		// Delay 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}

	@Before
	public void logIn() {
		// The cast throws ClassCastException unless Robolectric's application is a MyGlobal.
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		app.user.setUserIdx(1234);
		app.user.setUserToken("token-1");
	}

	private Bundle reply() throws InterruptedException {
		// Waits up to about 10 s (1000 rounds of 10 ms): idle() runs what is queued on the paused
		// main looper, and the sleep gives other threads time to queue the reply.
		for (int i = 0; i < 1000 && replies.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A second message, for example a failure after a success, fails here instead of leaking
		// into the next call.
		assertEquals(1, replies.size());
		// Removing leaves the list empty for the next reply() in the same test.
		return replies.remove(0);
	}

	private static RequestParams params(String name, String value) {
		RequestParams params = new RequestParams();
		params.put(name, value);
		return params;
	}

	/**
	 * The uploadMsgFile test expects fileType=2 and isGroup=0 back, matching param3 and param4.
	 */
	private Bundle upload(int type, String param1, String param2) throws Exception {
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = param1;
		con.param2 = param2;
		con.param3 = "2";
		con.param4 = "0";
		con.post(app, type, null, handler);
		return reply();
	}

	@Test
	public void addressBuilders() {
		String res = MyHttpConnection.server_resource_url;
		// Midnight in the system zone, computed with java.time to compare against the ts the URL
		// builders append.
		long ts = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// User 1234 is expected under group234, and with the boolean false the ts value is empty.
		assertEquals(res + "uploads/user/group234/user1234/photo.png?ts=", MyHttpConnection.getPortraitURL(1234, 0, false, 50, 50));
		// Second argument 1 expects the group layout, uploads/group5/group5.png.
		assertEquals(res + "uploads/group5/group5.png?ts=" + ts, MyHttpConnection.getPortraitURL(5, 1, true, 50, 50));
		assertEquals(res + "uploads/user/group234/user1234/photo_raw.png?ts=" + ts, MyHttpConnection.getLargePortraitURL(1234, 0, true, 0, 0));
		assertEquals(res + "a/b.jpg", MyHttpConnection.getPhotoURL("a/b.jpg", 100, 100));
		// Zero width and height expect _raw inserted before the extension.
		assertEquals(res + "a/b_raw.jpg", MyHttpConnection.getPhotoURL("a/b.jpg", 0, 0));
		// A path without an extension expects an empty string.
		assertEquals("", MyHttpConnection.getRawImagePath("noext"));
		assertEquals(res + "v/clip.jpg", MyHttpConnection.getVideoThumbnailURL("v/clip.mp4", 0, 0));
		assertEquals("/sd/clip.jpg", MyHttpConnection.getLocalVideoThumbnail("/sd/clip.mp4"));
		// Type 1 expects the API base URL followed by the endpoint name.
		assertEquals(MyHttpConnection.server_api_url + "loginUser", MyHttpConnection.getAbsoluteUrl(1, "loginUser"));
	}

	@Test
	public void postWithoutContextOrFileIsAContentError() throws Exception {
		// A null context is expected to report NET_RESULT_ERROR_CONTENT through the handler
		// instead of throwing.
		new MyHttpConnection().post(null, MyHttpConnection.loginUser, null, handler);
		assertEquals(MyHttpConnection.NET_RESULT_ERROR_CONTENT, reply().getInt("state"));
		Bundle b = upload(MyHttpConnection.uploadUserImage, "/no/such/file.png", "");
		assertEquals(MyHttpConnection.NET_RESULT_ERROR_CONTENT, b.getInt("state"));
	}

	@Test
	public void postLoginUser() throws Exception {
		RequestParams params = params("phone", "13800000000");
		params.put("password", "secret");
		new MyHttpConnection().post(app, MyHttpConnection.loginUser, params, handler);
		Bundle b = reply();
		assertEquals(MyHttpConnection.NET_RESULT_OK, b.getInt("state"));
		assertEquals(1, b.getInt("type"));
		String content = b.getString("content");
		// Passing content as the message prints the whole echoed body on failure.
		assertTrue(content, content.startsWith("loginUser\n"));
		// Fields are checked with contains because their order in the body isn't fixed.
		assertTrue(content, content.contains("phone=13800000000") && content.contains("password=secret"));
	}

	@Test
	public void postTagsReplyWithRelIdx() throws Exception {
		// The trailing argument is expected back unchanged under relIdx.
		new MyHttpConnection().post(app, MyHttpConnection.sendMsgFriend, params("msg", "hi"), handler, "77");
		assertEquals("77", reply().getString("relIdx"));
	}

	@Test
	public void uploads() throws Exception {
		File file = File.createTempFile("upload", ".png");
		// 321 bytes, so file=<321 bytes> shows that the whole file went out as a multipart file
		// part.
		Files.write(file.toPath(), new byte[321]);
		// commit() writes synchronously, so the value is stored before the upload; it is expected
		// back as installId.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wsy_getui_cid", "cid-9").commit();

		String content = upload(MyHttpConnection.uploadUserImage, file.getPath(), "").getString("content");
		assertTrue(content, content.startsWith("uploadUserImage\n"));
		assertTrue(content, content.contains("file=<321 bytes>") && content.contains("userToken=token-1") && content.contains("installId=cid-9"));

		content = upload(MyHttpConnection.uploadMsgFile, file.getPath(), "pic.png").getString("content");
		assertTrue(content, content.startsWith("uploadMsgFile\n"));
		// actionIndex is expected to equal the user index set in logIn.
		assertTrue(content, content.contains("fileName=pic.png") && content.contains("fileType=2") && content.contains("isGroup=0") && content.contains("actionIndex=1234"));

		content = upload(MyHttpConnection.uploadGroupIcon, file.getPath(), "55").getString("content");
		assertTrue(content, content.startsWith("uploadGroupIcon\n") && content.contains("groupIdx=55"));
	}

	@Test
	public void typesSharingAnEndpoint() throws Exception {
		// With null params ChatServer's reply is only the endpoint name, so equality checks which
		// path each type hits.
		int[] types = {MyHttpConnection.addGroupUser, MyHttpConnection.delGroupUser, MyHttpConnection.logoutUser2, MyHttpConnection.getNewsInfo2};
		String[] endpoints = {"addDelGroupUser", "addDelGroupUser", "logoutUser", "getNewsInfo"};
		for (int i = 0; i < types.length; i++) {
			new MyHttpConnection().post(app, types[i], null, handler);
			assertEquals(endpoints[i], reply().getString("content"));
		}
	}

	@Test
	public void getAndGetWithHeader() throws Exception {
		new MyHttpConnection().get(app, MyHttpConnection.checkVersion, params("version", "1.4"), handler);
		Bundle b = reply();
		assertEquals(MyHttpConnection.NET_RESULT_OK, b.getInt("state"));
		// GET params are expected in the query string, which ChatServer's addForm parses.
		assertEquals("checkVersion\nversion=1.4", b.getString("content"));

		Header[] headers = {new BasicHeader("X-Device", "phone")};
		new MyHttpConnection().getWithHeader(app, MyHttpConnection.getHelpList, null, handler, headers);
		// The JDK HttpServer normalizes header names to an uppercase first letter followed by
		// lowercase, so X-Device comes back as X-device.
		assertEquals("getHelpList\nX-device: phone", reply().getString("content"));
	}

	@Test
	public void serverNotThereIsAServerError() throws Exception {
		// With the server stopped, the connection fails and NET_RESULT_ERROR_SERVER is expected.
		server.stop(0);
		try {
			new MyHttpConnection().post(app, MyHttpConnection.loginUser, null, handler);
			assertEquals(MyHttpConnection.NET_RESULT_ERROR_SERVER, reply().getInt("state"));
		} finally {
			// Restarting in finally leaves a running server for later tests and for stopServer,
			// even if the assertion fails.
			server = ChatServer.start();
		}
	}
}

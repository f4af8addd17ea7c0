package org.selrivo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calling screen's part, run by Robolectric as the host: logs in and uploads a user image, printing
 * each reply. Start the server first (README); run with `mvn -q test -Dtest=LoginExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
	private int replies = 0;

	@Test
	public void run() throws Exception {
		MyGlobal app = (MyGlobal) RuntimeEnvironment.getApplication();
		app.user.setUserIdx(1001);
		app.user.setUserToken("example-token");
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies++;
				System.out.println(msg.getData());
			}
		};

		RequestParams params = new RequestParams();
		params.put("phone", "13800000000");
		params.put("password", "secret");
		new MyHttpConnection().post(app, MyHttpConnection.loginUser, params, handler);

		File image = File.createTempFile("portrait", ".png");
		Files.write(image.toPath(), new byte[64]);
		MyHttpConnection upload = new MyHttpConnection();
		upload.param1 = image.getPath();
		upload.post(app, MyHttpConnection.uploadUserImage, null, handler);

		for (int i = 0; i < 3000 && replies < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

package ceres.mylib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtil {
	/** An HTTP GET: the body as text, or an IOException when the request fails. */
	public static String getStringWeb(String url, String encoding) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
			}
			return ResUtil.readText(con.getInputStream(), encoding);
		} finally {
			con.disconnect();
		}
	}

	/** Opens the page in the browser. */
	public static void link(String url, Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}

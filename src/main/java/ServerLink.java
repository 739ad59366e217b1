/*
 * Sends one request to the game server: the form-encoded params are posted to the url, and the
 * whole response body comes back as a String. A failed request throws IOException.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ServerLink {

	public static String request(String url, String params) throws IOException {
		HttpConnection con=null;
		InputStream in=null;
		OutputStream out=null;
		try {
			con=(HttpConnection)Connector.open(url);
			con.setRequestMethod(HttpConnection.POST);
			con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			byte[] body=params.getBytes();
			con.setRequestProperty("Content-Length",""+body.length);
			out=con.openOutputStream();
			out.write(body);
			out.flush();
			if (con.getResponseCode()!=HttpConnection.HTTP_OK) {
				throw new IOException("HTTP "+con.getResponseCode());
			}
			/*read the whole body */
			in=con.openInputStream();
			ByteArrayOutputStream data=new ByteArrayOutputStream();
			int c;
			while ((c=in.read())!=-1) {
				data.write(c);
			}
			return new String(data.toByteArray());
		}
		finally {
			if (out!=null) out.close();
			if (in!=null) in.close();
			if (con!=null) con.close();
		}
	}
}

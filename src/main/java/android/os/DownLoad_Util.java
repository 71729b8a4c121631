/*
 * Fetches a URL with HTTP GET and copies the response body into savePath through an 8 KB buffer.
 * Nothing is returned or thrown: IOExceptions are printed, and a non-200 status simply ends the
 * call.
 */
package android.os;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 서버의 파일을 HTTP GET 으로 받아 savePath 에 저장
 *
 */
public class DownLoad_Util {
    /**
     * Connect limit of 10 s and per-read limit of 30 s, in milliseconds; a stalled read fails
     * after 30 s, but the download as a whole has no time limit.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    // 200 이 아니거나 연결이 실패하면 파일을 만들지 않음 (중간에 끊기면 받은 만큼만 남음)
    public static void downloadFile(String url, String savePath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(savePath);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
            } finally {
                os.close();
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // Runs on every exit, including the non-200 return and caught IOExceptions.
                conn.disconnect();
            }
        }
    }
}

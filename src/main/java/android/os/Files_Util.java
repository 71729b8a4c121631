package android.os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 파일 삭제, 이어쓰기, 이름 변경, byte 배열의 hex 변환
 *
 */
public class Files_Util {

    /**
     * File.delete reports failure or absence by returning false, without throwing.
     */
    public static boolean deleteFile(File file) {
        return file.delete();
    }

    // contents 를 파일 끝에 이어서 기록
    public static void writeFile(File file, String contents) {
        Writer writer = null;
        try {
            // true opens the file in append mode, so each call adds to the end; a missing file is
            // created.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(contents);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 소문자 hex, byte 하나에 두 글자 (예: {0x0a, (byte) 0xff} -> "0aff")
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns a negative byte such as (byte) 0xff (-1) into 255, so it prints as
            // "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static boolean reNameFile(File from, File to) {
        return from.renameTo(to);
    }
}

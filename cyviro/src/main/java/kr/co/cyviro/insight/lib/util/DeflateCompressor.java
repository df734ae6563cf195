/*
 * URL-encodes a string as UTF-8 and deflates the encoded bytes at the highest compression level,
 * returning the compressed bytes, or null if any step throws.
 */
package kr.co.cyviro.insight.lib.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.zip.Deflater;

public class DeflateCompressor {

    /**
     * 원본 데이터를 deflate compress 한뒤 byte 로 반환한다
     * 입력 문자열의 encode 형식은 UTF-8 이다.
     * @param dataStr 입력 문자열
     * @return deflate compressed byte array
     */
    public static byte[] compress(String dataStr) {
        byte[] ret = null;

        try {
            // URL encoding first reduces the text to ASCII characters, so the byte conversion
            // below does not depend on the default charset; for example "a b" becomes "a+b".
            String encodeStr = URLEncoder.encode(dataStr, "utf-8");
            byte[] input = encodeStr.getBytes();
            Deflater deflater = new Deflater();
            deflater.setLevel(Deflater.BEST_COMPRESSION);
            deflater.setInput(input);
            deflater.finish();

            // Output is drained in 1024-byte chunks until the deflater reports the end of the
            // stream; the output buffer starts at the input length.
            byte[] tempBytes = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(input.length);
            while(!deflater.finished()) {
                int length = deflater.deflate(tempBytes);
                Log.d("BS_COMPRESS_BEFORE_BYTE", tempBytes.toString());
                byteArrayOutputStream.write(tempBytes, 0, length);
            }

            byteArrayOutputStream.close();
            deflater.end();
            Log.d("BS_BYTE_COMPRESSED", byteArrayOutputStream.toByteArray()+"");
            ret = byteArrayOutputStream.toByteArray();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

}
